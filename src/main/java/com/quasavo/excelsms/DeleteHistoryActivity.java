/*
 * Shows two check boxes and, after a yes/no confirmation, deletes the chosen kinds of history
 * through ExcelSMSDBHelper. A toast then shows how many schedules were deleted, and the screen
 * closes.
 */
package com.quasavo.excelsms;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import java.util.List;

/**
 * Settings > Delete history: deletes finished schedules (with their send results and stored
 * replies) and, if chosen, the record of sent messages used by the duplicate check. Schedules
 * that are ready, sending or waiting for replies are kept.
 */
public class DeleteHistoryActivity extends BaseActivity {
    static final String TAG = "DeleteHistoryActivity";

    CheckBox mSchedulesCheckBox;
    CheckBox mSentSMSCheckBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_deletehistory);
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(getString(R.string.deletehistory_title));
        // The Up arrow is handled by BaseActivity.onOptionsItemSelected, which treats it as Back.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSchedulesCheckBox = (CheckBox) findViewById(R.id.checkbox_delete_schedules);
        mSentSMSCheckBox = (CheckBox) findViewById(R.id.checkbox_delete_sent_sms);

        Button cancel = (Button) findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button delete = (Button) findViewById(R.id.button_delete_history);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With neither box checked, only a toast is shown; no dialog opens and the
                // database is not touched.
                if (!mSchedulesCheckBox.isChecked() && !mSentSMSCheckBox.isChecked()) {
                    Toast.makeText(DeleteHistoryActivity.this, getString(R.string.deletehistory_nothing_chosen), Toast.LENGTH_SHORT).show();
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(DeleteHistoryActivity.this, R.style.DialogTheme));
                builder.setMessage(getString(R.string.deletehistory_confirm));
                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs on the main thread. The count in the toast covers schedules only,
                        // so it is 0 when only the sent SMS record was deleted.
                        int count = deleteHistory(mSchedulesCheckBox.isChecked(), mSentSMSCheckBox.isChecked());
                        Toast.makeText(DeleteHistoryActivity.this, String.format(getString(R.string.deletehistory_done), count), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
                // A null listener makes No simply close the dialog and leave the screen open.
                builder.setNegativeButton(getString(R.string.no), null);
                builder.create().show();
            }
        });
    }

    /**
     * Returns the number of schedules deleted. Finished means status failed (-1), sent (2, not
     * waiting for replies), replied (4), expired (8) or stopped (9).
     */
    int deleteHistory(boolean schedules, boolean sentSMS) {
        ExcelSMSDBHelper db = ExcelSMSDBHelper.Shared(this);
        int count = 0;
        if (schedules) {
            // Every task is loaded and filtered here, and each match is deleted on its own.
            List<ScheduleObject> tasks = db.fetchAllTasks();
            for (ScheduleObject task : tasks) {
                int status = task.mStatus;
                // A null mGetReplies counts as false. For example, status 2 with mGetReplies true
                // is kept, while status 2 with null or false is deleted.
                boolean waitingForReplies = (status == 2 && task.mGetReplies != null && task.mGetReplies);
                // Any status outside these five values is kept.
                if ((status == -1 || status == 2 || status == 4 || status == 8 || status == 9) && !waitingForReplies) {
                    db.deleteTask(task.mTaskId);
                    count++;
                }
            }
        }
        if (sentSMS) {
            // Deleted in full, independent of the schedules choice, and not added to count.
            db.sentSMS_Delete();
        }
        Log.d(TAG, "deleted schedules=" + count + " sentSMS=" + sentSMS);
        return count;
    }
}
