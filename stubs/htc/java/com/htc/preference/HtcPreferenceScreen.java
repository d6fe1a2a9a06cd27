/*
 * Stand-in for the phone vendor's framework class com.htc.preference.HtcPreferenceScreen: the
 * ordered preferences of one settings screen.
 */
package com.htc.preference;

import java.util.ArrayList;

public class HtcPreferenceScreen extends HtcPreference {
    final ArrayList<HtcPreference> mPreferences = new ArrayList<HtcPreference>();

    public HtcPreference findPreference(CharSequence key) {
        for (HtcPreference p : mPreferences) {
            if (p.mKey != null && p.mKey.contentEquals(key)) return p;
        }
        return null;
    }

    public int getPreferenceCount() {
        return mPreferences.size();
    }

    public HtcPreference getPreference(int index) {
        return mPreferences.get(index);
    }
}
