package com.htc.android.footprints;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * The phone's zoom buttons, which a touch on the map shows in a popup window of their own: the
 * host keeps Robolectric's buttons (a test clicks them) and shows no window for them.
 */
@Implements(ZoomButtonsController.class)
public class PhoneZoomButtons extends ShadowZoomButtonsController {

    @Implementation
    protected void setVisible(boolean visible) {
    }
}
