package com.htc.android.footprints;

import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The phone's answer when an activity starts inside another (LocalActivityManager): the app's own
 * activities are not SDK sandbox activities. Robolectric's package manager cannot answer this.
 */
@Implements(SdkSandboxActivityAuthority.class)
public class PhoneSdkSandbox {

    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        return false;
    }
}
