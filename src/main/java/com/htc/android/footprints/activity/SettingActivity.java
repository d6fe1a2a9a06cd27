/*
 * Shows the settings screen with three check boxes and a serial-number reset entry, keeping
 * SettingInfo's in-memory flags and the private SharedPreferences file in step. onCreate loads the
 * preference layout and sets each box from SettingInfo; onPreferenceTreeClick then copies a
 * changed box into both SettingInfo and the preferences file. Turning address retrieval on while
 * the first-check flag is set is held back behind a confirmation dialog built in onCreateDialog,
 * whose OK, Cancel and Back paths either store the choice or untick the box again.
 */
package com.htc.android.footprints.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.htc.android.footprints.R;
import com.htc.android.footprints.utils.FootprintConstant;
import com.htc.android.footprints.utils.SettingInfo;
import com.htc.preference.HtcCheckBoxPreference;
import com.htc.preference.HtcPreference;
import com.htc.preference.HtcPreferenceActivity;
import com.htc.preference.HtcPreferenceScreen;
import com.htc.widget.HtcAlertDialog;

public class SettingActivity extends HtcPreferenceActivity {

    /**
     * Dialog IDs passed to showDialog and matched by the switch in onCreateDialog.
     */
    private static final int FIRST_CHECK_RETRIEVE_ADDRESS_DIALOG = 0;
    private static final int CHECK_RETRIEVE_ADDRESS_DIALOG = 1;
    private static final int RESET_SERIAL_NUMBER_DIALOG = 2;

    /**
     * mSetting holds the flags in memory and mSettingDb persists them; each change below writes
     * both so they stay equal.
     */
    private SettingInfo mSetting;
    private SharedPreferences mSettingDb;

    private HtcCheckBoxPreference mRetrieveAddress;
    private HtcCheckBoxPreference mShowLocationDisabledAlert;
    private HtcCheckBoxPreference mShowConnectionFailedAlert;

    private HtcPreference mResetSerialNumber;

    /**
     * Shared cancel handler for both retrieve-address dialogs: by the time a dialog is shown the
     * box is already ticked, so closing it without OK must untick it.
     */
    private final DialogInterface.OnCancelListener mRevertRetrieveAddress = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            mRetrieveAddress.setChecked(false);
        }
    };

    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.setting);
        addPreferencesFromResource(R.xml.setting);
        mSetting = SettingInfo.getInstance(this);

        HtcPreferenceScreen preferenceScreen = getPreferenceScreen();
        // The keys written below are the same strings as the preference keys looked up here.
        mSettingDb = getSharedPreferences(FootprintConstant.PREF_NAME, MODE_PRIVATE);
        // The casts expect the XML to declare these keys as check boxes; a key missing from the
        // XML gives null, and setChecked below then throws.
        mRetrieveAddress = (HtcCheckBoxPreference) preferenceScreen.findPreference("pref_retrieve_address");
        mShowLocationDisabledAlert = (HtcCheckBoxPreference) preferenceScreen.findPreference("pref_show_location_disabled_alert");
        mShowConnectionFailedAlert = (HtcCheckBoxPreference) preferenceScreen.findPreference("pref_show_connection_failed_alert");
        mResetSerialNumber = preferenceScreen.findPreference("pref_serial_number");
        // The boxes start from SettingInfo's values, not from each preference's own stored state.
        mRetrieveAddress.setChecked(mSetting.retrieveAddress);
        mShowLocationDisabledAlert.setChecked(mSetting.showLocationDisabledAlert);
        mShowConnectionFailedAlert.setChecked(mSetting.showConnectionFailedAlert);
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returning false keeps the search key from opening search on this screen.
     */
    public boolean onSearchRequested() {
        return false;
    }

    /**
     * isChecked is read as the box's new state after the click. Each branch sets the SettingInfo
     * field and commits the same value under the preference's key; returning false lets default
     * click handling go on.
     */
    public boolean onPreferenceTreeClick(HtcPreferenceScreen preferenceScreen,
            HtcPreference preference) {
        if( preference == mRetrieveAddress ) {
            boolean checked = mRetrieveAddress.isChecked();
            // Example: ticking the box while the first-check flag is set saves nothing yet and
            // lets the dialog decide; unticking, or ticking once the flag is cleared, saves at
            // once.
            if(mSetting.isFirstCheckRetrieveAddress() && checked)
            {
                showDialog(FIRST_CHECK_RETRIEVE_ADDRESS_DIALOG);
            } else {
                mSetting.retrieveAddress = checked;
                // commit writes to the file synchronously before returning.
                mSettingDb.edit().putBoolean("pref_retrieve_address",checked).commit();
            }
        }
        else if( preference == mShowLocationDisabledAlert ) {
            mSetting.showLocationDisabledAlert = mShowLocationDisabledAlert.isChecked();
            mSettingDb.edit().putBoolean("pref_show_location_disabled_alert", mSetting.showLocationDisabledAlert).commit();
        }
        else if( preference == mShowConnectionFailedAlert ) {
            mSetting.showConnectionFailedAlert = mShowConnectionFailedAlert.isChecked();
            mSettingDb.edit().putBoolean("pref_show_connection_failed_alert", mSetting.showConnectionFailedAlert).commit();
        }
        else if( preference == mResetSerialNumber ) {
            // The reset itself waits for OK in the dialog.
            showDialog(RESET_SERIAL_NUMBER_DIALOG);
        }

        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog calls this only the first time an ID is shown and reuses that dialog
        // afterwards, so these listeners are attached once per ID.
        Dialog dialog = null;
        switch (id) {
            case FIRST_CHECK_RETRIEVE_ADDRESS_DIALOG: {
                dialog = new HtcAlertDialog.Builder(this)
                        .setTitle(R.string.text_title_address_retrieve)
                        .setIcon(R.drawable.ic_dialog_menu_generic)
                        .setMessage(R.string.text_message_address_retrieve)
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // OK both turns retrieval on and clears the first-check flag, so
                                // later ticks of the box skip this dialog and save directly.
                                mSetting.retrieveAddress = true;
                                mSetting.setFirstCheckRetrieveAddress(false);
                                mSettingDb.edit().putBoolean("pref_retrieve_address",true).commit();
                                dialog.dismiss();
                            }
                        }
                        )
                        .setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel unticks the box without writing, so the stored value
                                // stays as it was.
                                mRetrieveAddress.setChecked(false);
                                dialog.dismiss();
                            }
                        })
                        .create();
                // Back closes the dialog as Cancel does.
                dialog.setOnCancelListener(mRevertRetrieveAddress);
                break;
            }
            case CHECK_RETRIEVE_ADDRESS_DIALOG: {
                dialog = new HtcAlertDialog.Builder(this)
                        .setTitle(R.string.text_title_address_retrieve)
                        .setIcon(R.drawable.ic_dialog_menu_generic)
                        .setMessage(R.string.text_message_address_retrieve)
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Same as the first dialog's OK, except the first-check flag is
                                // left as it is.
                                mSetting.retrieveAddress = true;
                                mSettingDb.edit().putBoolean("pref_retrieve_address",true).commit();
                                dialog.dismiss();
                            }
                        }
                        )
                        .setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mRetrieveAddress.setChecked(false);
                                dialog.dismiss();
                            }
                        })
                        .create();
                dialog.setOnCancelListener(mRevertRetrieveAddress);
                break;
            }
            case RESET_SERIAL_NUMBER_DIALOG: {
                dialog = new HtcAlertDialog.Builder(this)
                        .setTitle(R.string.text_show_reset_serial_number)
                        .setIcon(R.drawable.ic_dialog_menu_generic)
                        .setMessage(R.string.text_reset_serial_number)
                        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Only OK resets; Cancel has a null listener and just closes the
                                // dialog.
                                mSetting.resetSerialNumber();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.text_cancel, null)
                        .create();
                break;
            }
        }
        // IDs not matched above fall through to the superclass implementation.
        if (dialog == null)
            dialog = super.onCreateDialog(id);
        return dialog;
    }
}
