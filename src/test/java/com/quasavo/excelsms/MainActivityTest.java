/*
 * Drives MainActivity under Robolectric through its tab host. One test opens all four tabs,
 * checking each tab's activity class and indicator title. It then follows the settings tab's
 * upgrade path to show that a typed licence key is refused with a toast and the pro flag stays
 * off. The other test writes a two-recipient xls sheet into the default export folder and picks it
 * through the import tab's dialogs. It then sends the sheet, answering each captured SMS with a
 * RESULT_OK sent intent until the list shows the final tally. start builds the launcher; openTab
 * turns a tab spec's intent into a running tab activity.
 */
package com.quasavo.excelsms;

import static com.quasavo.excelsms.TestPhone.idle;
import static com.quasavo.excelsms.TestPhone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceScreen;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    // MainActivity hands each tab its intent; Robolectric's TabHost only keeps the specs, so the
    // tab's activity is started here from that intent.
    private static <T extends Activity> T openTab(MainActivity main, int index, Class<T> cls) {
        // The current tab must be switched first, because getCurrentTabSpec reads the spec at the
        // selected index.
        main.mTabHost.setCurrentTab(index);
        Intent intent = shadowOf(shadowOf(main.mTabHost).getCurrentTabSpec()).getContentAsIntent();
        // Checks that the tab's intent names the expected class before building it, so a reordered
        // tab list fails here rather than building the wrong screen from a mismatched intent.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // setup runs the full create-start-resume sequence, so the tab's views and listeners exist
        // when the test clicks them.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static MainActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // The intent names MainActivity explicitly, and idle is called afterwards so work posted
        // during setup has run before any tab is read.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return main;
    }

    @Test
    public void opensWithFourTabsAndRefusesTypedKey() {
        MainActivity main = start();
        Class<?>[] classes = {ImportSMSActivity.class, SendSMSFromContactsActivity.class,
                ScheduleListActivity.class, AppPreferencesActivity.class};
        String[] titles = {main.getString(R.string.tab_files), main.getString(R.string.tab_contacts),
                main.getString(R.string.title_schedule_message), main.getString(R.string.tab_setting)};
        Activity tab = null;
        // After the loop, tab holds the last opened activity, the settings tab at index 3, which
        // the licence steps below use.
        for (int i = 0; i < classes.length; i++) {
            // asSubclass narrows Class<?> to a Class of some Activity subtype so openTab's bound
            // holds; it throws ClassCastException for an entry that is not an Activity.
            tab = openTab(main, i, classes[i].asSubclass(Activity.class));
            android.view.View indicator = shadowOf(shadowOf(main.mTabHost).getCurrentTabSpec()).getIndicatorAsView();
            assertEquals(titles[i], ((TextView) indicator.findViewById(R.id.tabtitle)).getText().toString());
        }

        // Settings tab: "Upgrade to Pro" -> licence key -> a typed key is refused
        AppPreferencesActivity prefs = (AppPreferencesActivity) tab;
        PreferenceScreen screen = prefs.getPreferenceScreen();
        // Tapping the root screen at the adapter position stands for touching the preference;
        // indexOf supplies that position.
        screen.onItemClick(null, null, indexOf(screen, "pref_key_upgrade_to_pro"), 0);
        ListView options = (ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        // The first option of the upgrade dialog opens the key-entry dialog, which idle lets
        // appear before getLatestDialog reads it.
        shadowOf(options).performItemClick(0);
        idle();
        AlertDialog keyDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) keyDialog.findViewById(R.id.CodeValue)).setText("ABCD-1234-EFGH");
        keyDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A refused key shows the invalid_licensekey text as the latest toast, and the static
        // MyApp.upgradedToPro must remain false.
        assertEquals(prefs.getString(R.string.invalid_licensekey), ShadowToast.getTextOfLatestToast());
        assertFalse(MyApp.upgradedToPro);
    }

    /**
     * Scans the root adapter in order and returns the first position whose Preference has the
     * given key, or -1 if none has it; every item is assumed to be a Preference.
     */
    private static int indexOf(PreferenceScreen screen, String key) {
        android.widget.ListAdapter a = screen.getRootAdapter();
        for (int i = 0; i < a.getCount(); i++)
            if (key.equals(((android.preference.Preference) a.getItem(i)).getKey())) return i;
        return -1;
    }

    @Test
    public void importTabLoadsAndSendsFile() throws Exception {
        // SEND_SMS is granted and the radio is set up before the tab opens, and the transmission
        // speed is stored as 0f first so the send that follows reads it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        TestPhone.radio();
        AppSharedPrefs.setSMSTransmissionSpeed(RuntimeEnvironment.getApplication(), 0f);
        ImportSMSActivity imp = openTab(start(), 0, ImportSMSActivity.class);
        File folder = new File(AppSharedPrefs.getDefaultExportFolder(imp));
        try (HSSFWorkbook book = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(new File(folder, "list.xls"))) {
            Sheet sheet = book.createSheet();
            // Row 0 holds the template, row 1 "To", row 2 the column headers, and rows 3-4 two
            // recipients; substituting the Name column gives the texts "Hi Ann" and "Hi Bob"
            // expected below.
            String[][] rows = {{"Message", "Hi {Name}"}, {"To"}, {"Mobile", "Name"}, {"5551001", "Ann"}, {"5551002", "Bob"}};
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) row.createCell(c).setCellValue(rows[r][c]);
            }
            book.write(out);
        }

        // Item 1 (position 0 is the header): choose the file -> from the export folder -> list.xls
        ListView list = imp.findViewById(R.id.listview);
        shadowOf(list).performItemClick(1);
        idle();
        AlertDialog source = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the source dialog, confirmed with the positive button, opens a second dialog
        // that lists the folder's files.
        shadowOf((ListView) shadowOf(source).getView()).performItemClick(1);
        source.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ListView files = (ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        // The scan walks the file list until an item's "title" is list.xls, because the folder may
        // hold other files in any order.
        int i = 0;
        while (!"list.xls".equals(((Map<?, ?>) files.getItemAtPosition(i)).get("title"))) i++;
        shadowOf(files).performItemClick(i);
        // The header row is position 0, so row 1's detail reports the chosen file and its
        // recipient count once loading ends.
        waitFor(() -> "list.xls, 2 recipients".equals(detail(list, 1)));

        // Item 5: send; the radio reports each SMS sent
        shadowOf(list).performItemClick(5);
        // Item 5 starts sending. Each message is then read from the SmsManager shadow, which holds
        // only the most recent sent text.
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        String[][] expected = {{"5551001", "Hi Ann"}, {"5551002", "Hi Bob"}};
        for (String[] e : expected) {
            waitFor(() -> sms.getLastSentTextMessageParams() != null);
            ShadowSmsManager.TextSmsParams p = sms.getLastSentTextMessageParams();
            assertEquals(e[0], p.getDestinationAddress());
            assertEquals(e[1], p.getText());
            // The capture is cleared before the sent result is reported, so the next wait sees
            // only the message that result lets through.
            sms.clearLastSentTextMessageParams();
            p.getSentIntent().send(imp, Activity.RESULT_OK, null);
        }
        // The expected tally is the result string formatted with 2 and then two zeros.
        String done = String.format(imp.getString(R.string.sent_sms_result_message), 2, 0, 0);
        // The wait also needs a new AccessSemaphore to report canAccess, so the test ends only
        // after the send lock is let go.
        waitFor(() -> done.equals(detail(list, 5)) && new AccessSemaphore().canAccess());
    }

    /**
     * String.valueOf turns a missing "detail" entry into "null" instead of throwing inside a
     * waitFor condition.
     */
    private static String detail(ListView list, int item) {
        return String.valueOf(((Map<?, ?>) list.getItemAtPosition(item)).get("detail"));
    }
}
