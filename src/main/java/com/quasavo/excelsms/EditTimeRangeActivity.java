/*
 * Lets the user limit when SMS may be sent: a master check box, seven weekday check boxes and two
 * time windows chosen from four spinners that share the R.array.startat list. onCreate loads every
 * control from AppSharedPrefs, links the master check box to onClickTimeRangeEnabled so the other
 * controls are greyed out while it is off, and wires up Cancel and Save. Save checks the choices,
 * reports problems through alertMessage, and writes values back to AppSharedPrefs only when they
 * pass. Cancel, or a save that goes through, ends the activity with finish().
 */
package com.quasavo.excelsms;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

public class EditTimeRangeActivity extends BaseActivity {

    public static final String TAG = "EditTimeRangeActivity";

    /**
     * Assigned by findViewById in onCreate and then read by onClickTimeRangeEnabled and the Save
     * listener, so neither may run before onCreate has set them.
     */
    CheckBox mEnableTimerange;
    CheckBox mEnableMonday;
    CheckBox mEnableTuesday;
    CheckBox mEnableWednesday;
    CheckBox mEnableThursday;
    CheckBox mEnableFriday;
    CheckBox mEnableSaturday;
    CheckBox mEnableSunday;
    /**
     * These spinners hold positions in R.array.startat, and positions are what is loaded, saved
     * and compared, not clock times.
     */
    Spinner mTimeRangeStart1;
    Spinner mTimeRangeEnd1;
    Spinner mTimeRangeStart2;
    Spinner mTimeRangeEnd2;

    /**
     * Shows a modal message with one button, labelled R.string.yes, whose listener does nothing,
     * so pressing it simply closes the dialog.
     */
    public void alertMessage(String message) {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        };

        AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogTheme)).create();
        alertDialog.setMessage(message);
        alertDialog.setButton(getString(R.string.yes), onClickListener);
        // Back and taps outside the dialog are both ignored, which leaves the button as the only
        // way to close it.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Enables or disables the day boxes and spinners to match the master check box. Checked states
     * and selections are left alone, so values survive while the controls are disabled.
     */
    void onClickTimeRangeEnabled() {
        boolean enabled = mEnableTimerange.isChecked();
        mEnableMonday.setEnabled(enabled);
        mEnableTuesday.setEnabled(enabled);
        mEnableWednesday.setEnabled(enabled);
        mEnableThursday.setEnabled(enabled);
        mEnableFriday.setEnabled(enabled);
        mEnableSaturday.setEnabled(enabled);
        mEnableSunday.setEnabled(enabled);
        mTimeRangeStart1.setEnabled(enabled);
        mTimeRangeEnd1.setEnabled(enabled);
        mTimeRangeStart2.setEnabled(enabled);
        mTimeRangeEnd2.setEnabled(enabled);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set up a Layout for this Activity
        setContentView(R.layout.activity_edittimerange);

        super.onCreate(savedInstanceState);

        // Show Top Title
        getSupportActionBar().setTitle(getString(R.string.title_sendsms_timerange));

        // Enable Up Button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mEnableTimerange = (CheckBox) findViewById(R.id.checkbox_enable_timerange);
        mEnableMonday = (CheckBox) findViewById(R.id.checkbox_monday);
        mEnableTuesday = (CheckBox) findViewById(R.id.checkbox_tuesday);
        mEnableWednesday = (CheckBox) findViewById(R.id.checkbox_wednesday);
        mEnableThursday = (CheckBox) findViewById(R.id.checkbox_thursday);
        mEnableFriday = (CheckBox) findViewById(R.id.checkbox_friday);
        mEnableSaturday = (CheckBox) findViewById(R.id.checkbox_saturday);
        mEnableSunday = (CheckBox) findViewById(R.id.checkbox_sunday);
        mTimeRangeStart1 = (Spinner) findViewById(R.id.spinner_time_range_start_1);
        mTimeRangeEnd1 = (Spinner) findViewById(R.id.spinner_time_range_end_1);
        mTimeRangeStart2 = (Spinner) findViewById(R.id.spinner_time_range_start_2);
        mTimeRangeEnd2 = (Spinner) findViewById(R.id.spinner_time_range_end_2);

        // The checked state is set before the listener is attached, so no callback fires for the
        // stored value; the explicit call at the end of onCreate covers the initial enabled state
        // instead.
        mEnableTimerange.setChecked(AppSharedPrefs.getEnableSendSMSTimeRange(EditTimeRangeActivity.this));
        mEnableTimerange.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onClickTimeRangeEnabled();
            }
        });

        mEnableMonday.setChecked(AppSharedPrefs.getEnableSendSMSMonday(EditTimeRangeActivity.this));
        mEnableTuesday.setChecked(AppSharedPrefs.getEnableSendSMSTuesday(EditTimeRangeActivity.this));
        mEnableWednesday.setChecked(AppSharedPrefs.getEnableSendSMSWednesday(EditTimeRangeActivity.this));
        mEnableThursday.setChecked(AppSharedPrefs.getEnableSendSMSThursday(EditTimeRangeActivity.this));
        mEnableFriday.setChecked(AppSharedPrefs.getEnableSendSMSFriday(EditTimeRangeActivity.this));
        mEnableSaturday.setChecked(AppSharedPrefs.getEnableSendSMSSaturday(EditTimeRangeActivity.this));
        mEnableSunday.setChecked(AppSharedPrefs.getEnableSendSMSSunday(EditTimeRangeActivity.this));

        ArrayAdapter<CharSequence> adapterTimeRangeStart1 = ArrayAdapter.createFromResource(this, R.array.startat, android.R.layout.simple_spinner_item);
        adapterTimeRangeStart1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mTimeRangeStart1.setAdapter(adapterTimeRangeStart1);
        int sendSMSTimeRangeStart1 = AppSharedPrefs.getTimeRangeStart1(EditTimeRangeActivity.this);
        // The stored int is used directly as a list position, so it has to fall within the size of
        // R.array.startat.
        mTimeRangeStart1.setSelection(sendSMSTimeRangeStart1);

        ArrayAdapter<CharSequence> adapterTimeRangeEnd1 = ArrayAdapter.createFromResource(this, R.array.startat, android.R.layout.simple_spinner_item);
        adapterTimeRangeEnd1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mTimeRangeEnd1.setAdapter(adapterTimeRangeEnd1);
        int sendSMSTimeRangeEnd1 = AppSharedPrefs.getTimeRangeEnd1(EditTimeRangeActivity.this);
        mTimeRangeEnd1.setSelection(sendSMSTimeRangeEnd1);

        ArrayAdapter<CharSequence> adapterTimeRangeStart2 = ArrayAdapter.createFromResource(this, R.array.startat, android.R.layout.simple_spinner_item);
        adapterTimeRangeStart2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mTimeRangeStart2.setAdapter(adapterTimeRangeStart2);
        int sendSMSTimeRangeStart2 = AppSharedPrefs.getTimeRangeStart2(EditTimeRangeActivity.this);
        mTimeRangeStart2.setSelection(sendSMSTimeRangeStart2);

        ArrayAdapter<CharSequence> adapterTimeRangeEnd2 = ArrayAdapter.createFromResource(this, R.array.startat, android.R.layout.simple_spinner_item);
        adapterTimeRangeEnd2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mTimeRangeEnd2.setAdapter(adapterTimeRangeEnd2);
        int sendSMSTimeRangeEnd2 = AppSharedPrefs.getTimeRangeEnd2(EditTimeRangeActivity.this);
        mTimeRangeEnd2.setSelection(sendSMSTimeRangeEnd2);

        // Cancel Button
        Button cancelButton = (Button) findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is written to AppSharedPrefs before Save succeeds, so closing here
                // discards every edit.
                finish();
            }
        });

        // Save Button
        Button saveButton = (Button) findViewById(R.id.save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean enableTimeRange = mEnableTimerange.isChecked();
                boolean enableMonday = mEnableMonday.isChecked();
                boolean enableTuesday = mEnableTuesday.isChecked();
                boolean enableWednesday = mEnableWednesday.isChecked();
                boolean enableThursday = mEnableThursday.isChecked();
                boolean enableFriday = mEnableFriday.isChecked();
                boolean enableSaturday = mEnableSaturday.isChecked();
                boolean enableSunday = mEnableSunday.isChecked();

                // With the range switched off, only the flag (false) is saved. The day boxes and
                // times are neither checked nor saved, so earlier stored values stay as they were.
                if (!enableTimeRange) {
                    AppSharedPrefs.setEnableSendSMSTimeRange(EditTimeRangeActivity.this, enableTimeRange);

                    // Terminate this Activity
                    finish();
                } else if (!enableMonday && !enableTuesday && !enableWednesday && !enableThursday && !enableFriday && !enableSaturday && !enableSunday) {
                    // Reached when the range is on but no day is ticked. Nothing is saved and the
                    // activity stays open so the user can correct it.
                    alertMessage(getString(R.string.invalid_time_range_days));
                } else {
                    int timeRangeStart1 = mTimeRangeStart1.getSelectedItemPosition();
                    int timeRangeEnd1 = mTimeRangeEnd1.getSelectedItemPosition();
                    int timeRangeStart2 = mTimeRangeStart2.getSelectedItemPosition();
                    int timeRangeEnd2 = mTimeRangeEnd2.getSelectedItemPosition();

                    // Requires start1 < end1 < start2 < end2 in list order: the windows must not
                    // overlap or touch, and the first must come earlier. For example, positions 2,
                    // 5, 5, 8 are rejected because end1 equals start2, while 2, 5, 6, 8 are
                    // accepted.
                    if (timeRangeStart1 >= timeRangeEnd1 || timeRangeStart2 >= timeRangeEnd2 || timeRangeEnd1 >= timeRangeStart2) {
                        alertMessage(getString(R.string.invalid_time_range));
                    } else {
                        // All twelve values are written only here, after both checks have passed.
                        AppSharedPrefs.setEnableSendSMSTimeRange(EditTimeRangeActivity.this, enableTimeRange);
                        AppSharedPrefs.setEnableSendSMSMonday(EditTimeRangeActivity.this, enableMonday);
                        AppSharedPrefs.setEnableSendSMSTuesday(EditTimeRangeActivity.this, enableTuesday);
                        AppSharedPrefs.setEnableSendSMSWednesday(EditTimeRangeActivity.this, enableWednesday);
                        AppSharedPrefs.setEnableSendSMSThursday(EditTimeRangeActivity.this, enableThursday);
                        AppSharedPrefs.setEnableSendSMSFriday(EditTimeRangeActivity.this, enableFriday);
                        AppSharedPrefs.setEnableSendSMSSaturday(EditTimeRangeActivity.this, enableSaturday);
                        AppSharedPrefs.setEnableSendSMSSunday(EditTimeRangeActivity.this, enableSunday);

                        AppSharedPrefs.setTimeRangeStart1(EditTimeRangeActivity.this, timeRangeStart1);
                        AppSharedPrefs.setTimeRangeEnd1(EditTimeRangeActivity.this, timeRangeEnd1);
                        AppSharedPrefs.setTimeRangeStart2(EditTimeRangeActivity.this, timeRangeStart2);
                        AppSharedPrefs.setTimeRangeEnd2(EditTimeRangeActivity.this, timeRangeEnd2);

                        // Terminate this Activity
                        finish();
                    }
                }
            }
        });

        // Applies the loaded master setting to the other controls, because the listener did not
        // fire when setChecked ran above.
        onClickTimeRangeEnabled();
    }

}
