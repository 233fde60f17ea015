/*
 * Exercises the settings tab of MainNewActivity under Robolectric the way a user reaches each row.
 * Each test calls openSettings to build the activity and find its AppPreferenceFragment. It then
 * finds rows by key in the preference screen's root adapter, clicks them through the screen's own
 * item-click path, answers the dialogs or screens that follow, and checks both the stored
 * preference or database value and the row's summary. openSettings must run before row,
 * click(String) and typeInto, which read the settings field it sets. Calling it again rebuilds the
 * tab, so rows whose presence depends on state (two SIMs, default SMS app, support phone) are
 * decided afresh. Tests that start local SMTP or licence servers stop them in finally blocks, and
 * tearDown resets the static fields tests change.
 */
package com.quasavo.excelsms;

import static com.quasavo.excelsms.TestPhone.idle;
import static com.quasavo.excelsms.TestPhone.latestAlert;
import static com.quasavo.excelsms.TestPhone.startNext;
import static com.quasavo.excelsms.TestPhone.waitFor;
import static com.quasavo.excelsms.TestPhone.xls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.quasavo.excelsms.fragments.AppPreferenceFragment;
import com.quasavo.excelsms.sms_thunder.CheckLicenseActivity;
import com.quasavo.keystore.SAKeyStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/**
 * The Settings tab (tab 4, AppPreferenceFragment over res/xml/prefs.xml): each row as a user reaches it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;
    /**
     * Controller of the most recently built main activity; openSettings replaces it on each call,
     * so pause/resume act on the latest tab.
     */
    private ActivityController<MainNewActivity> main;
    /**
     * Fragment found by the last openSettings; null before it, so row and click(String) fail until
     * the tab has been opened.
     */
    private AppPreferenceFragment settings;

    @Before
    public void setUp() {
        // Used for resources, shared preferences, system services and the shadow that records
        // started activities.
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // These are static, so a value set by one test would outlive it and be seen by the next
        // test in the same class loader.
        MyApp.is_whitelabel_app = false;
        CommonUtil.supportEmail = "";
        CommonUtil.supportPhone = "";
        // Closes the shared helper's database so an open handle is not carried into the next test.
        ExcelSMSDBHelper.Shared(app).close();
    }

    // ---- rows of the tab ----

    @Test
    public void hourlyLimitIsAskedForThenStored() {
        openSettings();
        // typeInto opens the text row's dialog, types 150 and presses OK; the app then asks for
        // confirmation before storing it.
        typeInto("pref_key_sms_outgoing_max_count", "150");
        AlertDialog ask = latestAlert();
        // The question is the message_update_sms_outgoing_limit format filled with the typed
        // number, here 150.
        assertEquals(String.format(app.getString(R.string.message_update_sms_outgoing_limit), 150), shadowOf(ask).getMessage());
        click(ask.getButton(AlertDialog.BUTTON_POSITIVE));
        // Only after the positive answer is the new limit in force and shown as the summary.
        assertEquals(150, CommonUtil.getSMSOutgoingCheckMaxCount(app));
        assertEquals("150", row("pref_key_sms_outgoing_max_count").getSummary());

        // "No" puts the limit in force back
        typeInto("pref_key_sms_outgoing_max_count", "300");
        // Declining 300 must leave 150 in force: the getter, the stored preference and the summary
        // all still read 150.
        click(latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(150, CommonUtil.getSMSOutgoingCheckMaxCount(app));
        assertEquals("150", row("pref_key_sms_outgoing_max_count").getSummary());
        assertEquals(150, AppSharedPrefs.getSMSCheckMaxCount(app));
    }

    @Test
    public void sendSpeedAndColumnTitlesAreStoredAndShown() {
        openSettings();
        typeInto("pref_key_sms_transmission_speed", "2.5");
        // A delta of 0 works because 2.5 is exactly representable as a float and a double.
        assertEquals(2.5, AppSharedPrefs.getSMSTransmissionSpeed(app), 0);
        // The summary is the seconds_per_message format filled with the stored speed.
        assertEquals(String.format(app.getString(R.string.seconds_per_message), 2.5), row("pref_key_sms_transmission_speed").getSummary());

        typeInto("pref_MobileColumnTitle", "Phone");
        typeInto("pref_EmailAddressTitle", "Mail");
        assertEquals("Phone", AppSharedPrefs.getMobileColumnTitle(app));
        assertEquals("Mail", AppSharedPrefs.getEmailAddressColumnTitle(app));
        assertEquals("Phone", row("pref_MobileColumnTitle").getSummary());
    }

    @Test
    public void simSlotRowShowsOnlyWithTwoSimsAndStoresTheChoice() {
        openSettings();
        // With no active subscriptions set up, the SIM slot row is absent and row returns null.
        assertNull(row("pref_key_simslot_option"));

        ShadowSubscriptionManager subs = shadowOf(app.getSystemService(SubscriptionManager.class));
        // Two active subscriptions, in slots 0 and 1, are what make the row appear.
        subs.setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo(),
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).buildSubscriptionInfo());
        // The tab must be rebuilt; the row's presence is decided when the fragment builds its
        // screen.
        openSettings();
        ListPreference sim = (ListPreference) row("pref_key_simslot_option");
        assertNotNull(sim);
        click("pref_key_simslot_option");
        // the list dialog: choose "random"
        int index = sim.findIndexOfValue("random");
        shadowOf(latestAlert()).clickOnItem(index);
        idle();
        assertEquals("random", AppSharedPrefs.getSimSlotOption(app));
        // The summary shows the entry label at that position, not the stored value.
        assertEquals(sim.getEntries()[index], sim.getSummary());
    }

    @Test
    public void saveToSentAndWaitForDeliverySwitches() {
        // Makes another package the default SMS app before the tab is built.
        org.robolectric.shadows.ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        openSettings();
        // Saving to Sent starts on; one click turns it off.
        assertTrue(AppSharedPrefs.getSaveSMSInSent(app));
        click("pref_key_save_sms_in_sent");
        assertFalse(AppSharedPrefs.getSaveSMSInSent(app));
        // switching it off while another app is the default SMS app tells the user why
        assertEquals(app.getString(R.string.message_change_sms), shadowOf(latestAlert()).getMessage());
        // and so it does when no app is the default SMS app
        click("pref_key_save_sms_in_sent");
        // The click just above turned the option back on; with no default SMS package, the next
        // click switches it off again and should give the same message.
        org.robolectric.shadows.ShadowTelephony.ShadowSms.setDefaultSmsPackage(null);
        click("pref_key_save_sms_in_sent");
        assertFalse(AppSharedPrefs.getSaveSMSInSent(app));
        assertEquals(app.getString(R.string.message_change_sms), shadowOf(latestAlert()).getMessage());

        // Waiting for delivery starts off, and one click turns it on.
        assertFalse(AppSharedPrefs.getSentSMSWaitForDelivery(app));
        click("pref_key_sent_sms_wait_delivery");
        assertTrue(AppSharedPrefs.getSentSMSWaitForDelivery(app));
    }

    @Test
    public void defaultSmsAppRowAsksForTheRoleAndGoesOnceDefault() {
        openSettings();
        click("pref_key_set_this_app_as_default_sms");
        // The row starts an activity asking for the default SMS role.
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertNotNull(asked);
        // Either action name is accepted: a role request or a change-default request; the action
        // itself is the failure message.
        assertTrue(asked.getAction(), asked.getAction().contains("REQUEST_ROLE") || asked.getAction().contains("CHANGE_DEFAULT"));

        // Once this package is the default SMS app, the rebuilt tab drops the row.
        org.robolectric.shadows.ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        openSettings();
        assertNull(row("pref_key_set_this_app_as_default_sms"));
    }

    @Test
    public void clearSentSmsListEmptiesTheRecord() {
        ExcelSMSDBHelper db = ExcelSMSDBHelper.Shared(app);
        // Two records, so the summary reads the pref_detail_sent_sms_clear format with 2.
        db.sentSMS_Add("+1 555 0101", "hello");
        db.sentSMS_Add("+1 555 0102", "hello");
        openSettings();
        assertEquals(String.format(app.getString(R.string.pref_detail_sent_sms_clear), 2), row("pref_key_sent_sms_clear").getSummary());
        click("pref_key_sent_sms_clear");
        // Clearing happens only after the confirmation's positive button.
        click(latestAlert().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(0, ExcelSMSDBHelper.Shared(app).sentSMS_TotalCount());
        // The summary is refreshed to 0 on the open tab without rebuilding it.
        assertEquals(String.format(app.getString(R.string.pref_detail_sent_sms_clear), 0), row("pref_key_sent_sms_clear").getSummary());
    }

    @Test
    public void dropboxSignInShowsTheAccountAndSignOutClearsIt() {
        openSettings();
        // The first click, while signed out, starts the sign-in.
        click("pref_key_dropbox_account_name");
        // back from the sign-in screen
        main.pause().resume();
        // The pause/resume just above stands for returning from the sign-in screen. The summary is
        // filled later, so the test waits for it to become non-empty.
        waitFor(() -> row("pref_key_dropbox_account_name").getSummary().length() > 0);
        // Whatever account name was stored must be what the row shows.
        String account = AppSharedPrefs.getDropboxAccountName(app);
        assertEquals(account, row("pref_key_dropbox_account_name").getSummary());

        // Clicking while signed in asks to sign out; the positive answer signs out.
        click("pref_key_dropbox_account_name");
        click(latestAlert().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("", AppSharedPrefs.getDropboxAccountName(app));
        assertEquals("", row("pref_key_dropbox_account_name").getSummary());
        // Beyond the cleared name and summary, the helper itself must report no linked account.
        assertFalse(com.quasavo.excelcontacts.CloudStorageHelper.getCloudStorageHelper(1, app).isLinked());
    }

    @Test
    public void helpScreenOpensFromItsRow() {
        openSettings();
        click("pref_key_help_send_result_code");
        // startNext takes the next started activity, which must be HelpSendResultActivity.
        Activity help = startNext(HelpSendResultActivity.class);
        // The help screen's action bar carries the row's own title.
        assertEquals(app.getString(R.string.pref_title_send_result_code), help.getActionBar().getTitle().toString());
    }

    @Test
    public void supportEmailWritesToSupportAndPhoneIsCopied() {
        // Support contacts are static fields, which the tab reads when it builds its rows.
        CommonUtil.supportEmail = "support@example.com";
        CommonUtil.supportPhone = "+1 555 0100";
        openSettings();
        click("pref_key_app_email");
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The address goes in EXTRA_EMAIL as an array; its first entry must be the support
        // address.
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The mail body names the app.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(MyApp.appNameEn));

        // The phone row copies the number to the clipboard and confirms with a toast instead of
        // starting anything.
        click("pref_key_app_phone");
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("+1 555 0100", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.copy_supportphone), ShadowToast.getTextOfLatestToast());

        // an empty support phone hides its row
        CommonUtil.supportPhone = "";
        // Only a rebuilt tab reflects the now empty phone, so it is opened again after clearing
        // it.
        openSettings();
        assertNull(row("pref_key_app_phone"));
    }

    @Test
    public void exportFolderIsChosenByBrowsing() {
        // Browsing starts at the current default export folder.
        java.io.File start = new java.io.File(AppSharedPrefs.getDefaultExportFolder(app));
        java.io.File out = new java.io.File(start, "out");
        // mkdirs returns true only if it created the folder, so the test needs "out" to be new.
        assertTrue(out.mkdirs());
        openSettings();
        click("pref_key_default_export_folder");
        // Choosing a folder row opens a new dialog for that folder, titled with its absolute path.
        clickRow(latestAlert(), "out");
        AlertDialog inOut = latestAlert();
        assertEquals(out.getAbsolutePath(), shadowOf(inOut).getTitle().toString());
        // The positive button picks the folder the dialog shows, which becomes the stored folder
        // and the summary.
        click(inOut.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(out.getAbsolutePath(), AppSharedPrefs.getDefaultExportFolder(app));
        assertEquals(out.getAbsolutePath(), row("pref_key_default_export_folder").getSummary());
    }

    // ---- the screens behind the rows ----

    @Test
    public void deleteHistoryDeletesFinishedSchedulesAndTheSentRecord() {
        ExcelSMSDBHelper db = ExcelSMSDBHelper.Shared(app);
        // Four schedules. The assertions below show that status 0 and status 2 with replies are
        // kept, while status 2 without replies and status -1 are deleted.
        long ready = task(db, 0, false);
        long sent = task(db, 2, false);
        long waiting = task(db, 2, true);
        long failed = task(db, -1, false);
        db.sentSMS_Add("+1 555 0101", "hello");
        openSettings();
        click("pref_key_delete_history");
        DeleteHistoryActivity screen = (DeleteHistoryActivity) startNext(DeleteHistoryActivity.class);

        // nothing chosen: nothing deleted
        ((CheckBox) screen.findViewById(R.id.checkbox_delete_schedules)).setChecked(false);
        // With the schedules box unchecked and the sent-SMS box untouched, the toast says nothing
        // was chosen; this relies on the sent-SMS box starting unchecked.
        click(screen.findViewById(R.id.button_delete_history));
        assertEquals(app.getString(R.string.deletehistory_nothing_chosen), ShadowToast.getTextOfLatestToast());

        ((CheckBox) screen.findViewById(R.id.checkbox_delete_schedules)).setChecked(true);
        ((CheckBox) screen.findViewById(R.id.checkbox_delete_sent_sms)).setChecked(true);
        click(screen.findViewById(R.id.button_delete_history));
        // Deletion runs only after the confirmation's positive answer.
        click(latestAlert().getButton(AlertDialog.BUTTON_POSITIVE));
        db = ExcelSMSDBHelper.Shared(app);
        assertNotNull(db.fetchTask(ready));
        assertNotNull(db.fetchTask(waiting));
        assertNull(db.fetchTask(sent));
        assertNull(db.fetchTask(failed));
        assertEquals(0, db.sentSMS_TotalCount());
        // The done toast counts schedules: 2, the sent and failed ones, while the sent record is
        // emptied too.
        assertEquals(String.format(app.getString(R.string.deletehistory_done), 2), ShadowToast.getTextOfLatestToast());
        // A finished deletion closes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void timeRangeIsSavedOnlyWhenValid() {
        openSettings();
        click("pref_key_sendsms_timerange");
        EditTimeRangeActivity screen = (EditTimeRangeActivity) startNext(EditTimeRangeActivity.class);
        ((CheckBox) screen.findViewById(R.id.checkbox_enable_timerange)).setChecked(true);
        // Monday to Sunday in order, so days[0] is Monday and days[2] is Wednesday.
        CheckBox[] days = {screen.findViewById(R.id.checkbox_monday), screen.findViewById(R.id.checkbox_tuesday),
                screen.findViewById(R.id.checkbox_wednesday), screen.findViewById(R.id.checkbox_thursday),
                screen.findViewById(R.id.checkbox_friday), screen.findViewById(R.id.checkbox_saturday),
                screen.findViewById(R.id.checkbox_sunday)};
        for (CheckBox day : days)
            day.setChecked(false);
        click(screen.findViewById(R.id.save));
        // Enabling the range with no day checked is refused with its own message.
        assertEquals(app.getString(R.string.invalid_time_range_days), shadowOf(latestAlert()).getMessage());

        days[0].setChecked(true);
        days[2].setChecked(true);
        // Start and end of the first range, then of the second; the stored values below show each
        // position equals the hour.
        int[] spinners = {R.id.spinner_time_range_start_1, R.id.spinner_time_range_end_1,
                R.id.spinner_time_range_start_2, R.id.spinner_time_range_end_2};
        // 9–12 then 12–17: the second range starts where the first ends, and this is refused.
        int[] bad = {9, 12, 12, 17};
        for (int i = 0; i < 4; i++)
            ((Spinner) screen.findViewById(spinners[i])).setSelection(bad[i]);
        click(screen.findViewById(R.id.save));
        assertEquals(app.getString(R.string.invalid_time_range), shadowOf(latestAlert()).getMessage());
        // A refused save stores nothing, so the range stays disabled.
        assertFalse(AppSharedPrefs.getEnableSendSMSTimeRange(app));

        // 9–12 then 13–17 is accepted.
        int[] good = {9, 12, 13, 17};
        for (int i = 0; i < 4; i++)
            ((Spinner) screen.findViewById(spinners[i])).setSelection(good[i]);
        click(screen.findViewById(R.id.save));
        // A valid save closes the screen and stores the switch, the checked days and all four
        // hours.
        assertTrue(screen.isFinishing());
        assertTrue(AppSharedPrefs.getEnableSendSMSTimeRange(app));
        assertTrue(AppSharedPrefs.getEnableSendSMSMonday(app));
        assertFalse(AppSharedPrefs.getEnableSendSMSTuesday(app));
        assertTrue(AppSharedPrefs.getEnableSendSMSWednesday(app));
        assertEquals(9, AppSharedPrefs.getTimeRangeStart1(app));
        assertEquals(12, AppSharedPrefs.getTimeRangeEnd1(app));
        assertEquals(13, AppSharedPrefs.getTimeRangeStart2(app));
        assertEquals(17, AppSharedPrefs.getTimeRangeEnd2(app));
    }

    @Test
    public void mailAccountIsStoredWithItsPasswordEncrypted() throws Exception {
        openSettings();
        click("pref_key_mailaccount");
        EditMailAccountActivity screen = (EditMailAccountActivity) startNext(EditMailAccountActivity.class);
        // All fields filled except the password.
        fillMailAccount(screen, "me@example.com", "127.0.0.1", "3025", "me", "");
        click(screen.findViewById(R.id.save));
        // no password: refused, nothing stored
        assertEquals(app.getString(R.string.empty_username_or_password), shadowOf(latestAlert()).getMessage());
        // The refusal keeps the screen open and stores no user name.
        assertFalse(screen.isFinishing());
        assertEquals("", AppSharedPrefs.getMailAccountUserName(app));
        // a port too large for a number: refused, nothing stored
        fillMailAccount(screen, "me@example.com", "127.0.0.1", "99999999999", "me", "s3cret");
        // The port 99999999999 typed just above exceeds the int maximum of 2147483647, so it
        // cannot be a port; the save is refused and no host is stored.
        click(screen.findViewById(R.id.save));
        assertFalse(screen.isFinishing());
        assertEquals("", AppSharedPrefs.getMailAccountHostName(app));

        fillMailAccount(screen, "me@example.com", "127.0.0.1", "3025", "me", "s3cret");
        click(screen.findViewById(R.id.save));
        assertTrue(screen.isFinishing());
        // Type 3 is the spinner position that fillMailAccount selects.
        assertEquals(3, AppSharedPrefs.getMailAccountType(app));
        assertEquals("127.0.0.1", AppSharedPrefs.getMailAccountHostName(app));
        assertEquals(3025, AppSharedPrefs.getMailAccountPort(app));
        assertEquals("me", AppSharedPrefs.getMailAccountUserName(app));
        String stored = AppSharedPrefs.getMailAccountPassword(app);
        // The stored password must not contain the plain text; decrypting it with the
        // key_mailpassword alias gives it back.
        assertFalse(stored.contains("s3cret"));
        assertEquals("s3cret", new SAKeyStore().decryptString("key_mailpassword", stored, app));

        // the screen opens again with the account, the password decrypted
        EditMailAccountActivity again = Robolectric.buildActivity(EditMailAccountActivity.class).setup().get();
        assertEquals("s3cret", ((EditText) again.findViewById(R.id.edittext_mail_password)).getText().toString());
        assertEquals(3, ((Spinner) again.findViewById(R.id.spinner_mail_type)).getSelectedItemPosition());
    }

    @Test
    public void mailFromTheSavedAccountReachesTheServerAndAWrongPasswordGetsTheCodesError() throws Exception {
        // Port 0 with dynamicPort lets the server take a free local port, read back below.
        GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());
        smtp.start();
        try {
            smtp.setUser("me@example.com", "me", "s3cret");
            String port = String.valueOf(smtp.getSmtp().getPort());
            // Sending from the Import tab needs these permissions granted.
            shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.SEND_SMS);
            // A speed of 0 removes the pause between messages.
            AppSharedPrefs.setSMSTransmissionSpeed(app, 0f);
            java.io.File folder = new java.io.File(AppSharedPrefs.getDefaultExportFolder(app));
            // Workbook rows: subject, message with a {Name} placeholder, a "To" marker, the column
            // titles, and one recipient with no mobile but an email address.
            xls(new java.io.File(folder, "mail.xls"), new Object[][]{{"Subject", "Test"}, {"Message", "Hi {Name}"},
                    {"To"}, {"Name", "Mobile", "EmailAddress"}, {"Ann", "", "ann@example.com"}});
            openSettings();
            // Mail sending must be switched on for the workbook's addresses to be mailed.
            click("pref_key_enable_sendmail");
            assertTrue(AppSharedPrefs.getEnableSendMail(app));

            click("pref_key_mailaccount");
            EditMailAccountActivity screen = (EditMailAccountActivity) startNext(EditMailAccountActivity.class);
            fillMailAccount(screen, "me@example.com", "127.0.0.1", port, "me", "wrong");
            click(screen.findViewById(R.id.save));
            RawContactObject ann = sendFromImportTab("mail.xls");
            // A wrong password gives result code 4 with the server's refusal text, and the server
            // receives nothing.
            assertEquals(4, ann.sendEmailResultCode);
            assertEquals("Username and password are not accepted.", ann.sendEmailResultMessage);
            assertEquals(0, smtp.getReceivedMessages().length);

            click("pref_key_mailaccount");
            screen = (EditMailAccountActivity) startNext(EditMailAccountActivity.class);
            ((EditText) screen.findViewById(R.id.edittext_mail_password)).setText("s3cret");
            // Only the password field was changed just above; the other fields still hold the last
            // saved account.
            click(screen.findViewById(R.id.save));
            ann = sendFromImportTab("mail.xls");
            // The test expects -1 after the corrected password.
            assertEquals(-1, ann.sendEmailResultCode);
            // Waits up to 5000 ms for one message to arrive.
            assertTrue(smtp.waitForIncomingEmail(5000, 1));
            assertEquals("ann@example.com", smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());
            // The placeholder is filled from the row: "Hi {Name}" becomes "Hi Ann".
            assertEquals("Hi Ann", String.valueOf(smtp.getReceivedMessages()[0].getContent()).trim());
        } finally {
            smtp.stop();
        }
    }

    @Test
    public void pluginDownloadGoesToTheAppHostAndOpensTheInstaller() {
        // The download host is read from the app_host preference; onCreate is re-run afterwards so
        // the app picks it up.
        app.getSharedPreferences(AppSharedPrefs.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("app_host", "http://127.0.0.1:18089").commit();
        ((MyApp) app).onCreate();
        openSettings();
        // The summary is the installed_plugin_message format filled with 0 and 100.
        assertEquals(String.format(app.getString(R.string.installed_plugin_message), 0, 100),
                row("pref_key_download_group_sms_plugin").getSummary());
        click("pref_key_download_group_sms_plugin");
        click(latestAlert().getButton(AlertDialog.BUTTON_POSITIVE));
        // After confirming, the plugin is chosen from a list by its app name, here the first
        // plugin.
        clickRow(latestAlert(), app.getString(R.string.plugin_app_name) + " 1");

        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The request's id is kept in preferences, so the completion broadcast can be matched to
        // it.
        long id = AppSharedPrefs.getDownloadId(app);
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        // The URL is the host followed by the plugin's download path.
        assertEquals("http://127.0.0.1:18089/download/excelsms/plugin1-release.apk", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("plugin1-release.apk"));

        // the phone's downloader reports the download done
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The request is marked successful just above; the completion broadcast is sent to this
        // package with that id.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .setPackage(app.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        // On completion the app opens the installer for the saved file through its own content
        // provider authority.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("com.quasavo.excelsms.provider", install.getData().getAuthority());
        assertTrue(install.getData().getPath().endsWith("plugin1-release.apk"));
    }

    @Test
    public void upgradeToProRefusesEveryTypedKey() {
        openSettings();
        click("pref_key_upgrade_to_pro");
        // From the upgrade choices, picks the licence-key entry, which opens the key dialog.
        clickRow(latestAlert(), app.getString(R.string.title_licensekey));
        AlertDialog keyDialog = latestAlert();
        // Empty, dashed and all-digit keys are all refused with a toast, and the dialog stays open
        // after each.
        for (String key : new String[]{"", "ABCD-1234-EFGH", "00000000"}) {
            ((EditText) keyDialog.findViewById(R.id.CodeValue)).setText(key);
            click(keyDialog.getButton(AlertDialog.BUTTON_POSITIVE));
            assertEquals(app.getString(R.string.invalid_licensekey), ShadowToast.getTextOfLatestToast());
            assertTrue(keyDialog.isShowing());
        }
        // Nothing changes: not upgraded, no key stored, and the row keeps its upgrade title.
        assertFalse(MyApp.upgradedToPro);
        assertEquals("", AppSharedPrefs.getLicenseKey(app));
        assertEquals(app.getString(R.string.title_upgrade_to_pro), row("pref_key_upgrade_to_pro").getTitle());
    }

    @Test
    public void whiteLabelLicenceScreenShowsTheServersRefusal() throws Exception {
        // Port 0 asks for a free port; getListeningPort gives the one used.
        LicenseServerStandIn server = new LicenseServerStandIn(0);
        server.start();
        String host = "http://127.0.0.1:" + server.getListeningPort();
        // The licence check goes to this host; onCreate is re-run afterwards so the app reads it.
        app.getSharedPreferences(AppSharedPrefs.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("check_license_host", host).commit();
        ((MyApp) app).onCreate();
        // With the white-label flag set, the upgrade row opens CheckLicenseActivity instead of the
        // key dialog.
        MyApp.is_whitelabel_app = true;
        try {
            openSettings();
            click("pref_key_upgrade_to_pro");
            CheckLicenseActivity screen = (CheckLicenseActivity) startNext(CheckLicenseActivity.class);
            ((EditText) screen.findViewById(R.id.edit_licensekey)).setText("SMS-THUNDER-KEY");
            String refusal = clickForAlert(screen.findViewById(R.id.save));
            // The server's answer to this key is shown as license_expired, and nothing is stored.
            assertEquals(app.getString(R.string.license_expired), refusal);
            assertFalse(MyApp.upgradedToPro);
            assertEquals("", AppSharedPrefs.getSMSThunderLicenseKey(app));

            // the server is down: the connection failure is shown, nothing changes
            server.stop();
            // With the server stopped just above, the same save now fails to connect.
            String down = clickForAlert(screen.findViewById(R.id.save));
            // the code shows the network error's own text (its string is only the fallback for none)
            assertTrue(down, down.contains("ConnectException"));
            assertFalse(MyApp.upgradedToPro);
        } finally {
            server.stop();
        }
    }

    // ---- helpers ----

    private void openSettings() {
        // Each call builds a new activity, so rows reflect the current preferences and platform
        // state.
        main = Robolectric.buildActivity(MainNewActivity.class).setup();
        // radio4 is the settings tab; idle lets its fragment be attached.
        main.get().findViewById(R.id.radio4).performClick();
        idle();
        // Cleared first, so a fragment from an earlier activity can never satisfy the check.
        settings = null;
        for (Fragment f : main.get().getFragmentManager().getFragments()) {
            if (f instanceof AppPreferenceFragment)
                settings = (AppPreferenceFragment) f;
        }
        assertNotNull(settings);
    }

    // The Import tab: item 1 loads the file from the export folder, item 5 sends now; returns the
    // first recipient once the send is over.
    private RawContactObject sendFromImportTab(String name) {
        // Emptied first, so index 0 below is the group loaded from this file.
        MyApp.setGroupMessages(new java.util.ArrayList<RawGroupSMSObject>());
        MainNewActivity tab = Robolectric.buildActivity(MainNewActivity.class).setup().get();
        idle();
        ListView items = tab.findViewById(R.id.listview);
        // Item 1 opens the file choice; its first dialog is confirmed, then the file is picked by
        // name.
        items.performItemClick(null, 1, 1);
        idle();
        click(latestAlert().getButton(AlertDialog.BUTTON_POSITIVE));
        clickRow(latestAlert(), name);
        // Loading is done when a group exists, the semaphore is free and no dialog is still
        // showing.
        waitFor(() -> MyApp.getGroupMessages().size() > 0 && new AccessSemaphore().canAccess()
                && !(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        items.performItemClick(null, 5, 5);
        idle();
        RawContactObject first = MyApp.getGroupMessages().get(0).rawContacts.get(0);
        // A result code of 0 means not finished yet, so the test waits for any other value.
        waitFor(() -> first.sendEmailResultCode != 0 && new AccessSemaphore().canAccess());
        return first;
    }

    private Preference row(String key) {
        // The root adapter lists the screen's rows, categories included; non-Preference items are
        // skipped.
        ListAdapter rows = settings.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            Object item = rows.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey()))
                return (Preference) item;
        }
        // null means the row is hidden, which some tests assert.
        return null;
    }

    private void click(String key) {
        PreferenceScreen screen = settings.getPreferenceScreen();
        ListAdapter rows = screen.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            Object item = rows.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // Same path as a tap on row i; idle lets the resulting dialog or activity start.
                screen.onItemClick(null, null, i, 0);
                idle();
                return;
            }
        }
        // Unlike row, a missing row fails the test.
        fail("no row " + key);
    }

    // Opens a text row's dialog, types the value and presses OK.
    private void typeInto(String key, String value) {
        click(key);
        // The click above has shown the row's dialog, so its EditText and OK button exist.
        EditTextPreference pref = (EditTextPreference) row(key);
        pref.getEditText().setText(value);
        click(((AlertDialog) ((DialogPreference) pref).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
    }

    private static void click(View view) {
        // performClick returns true only when a click listener handled it, so an unwired view
        // fails here.
        assertTrue(view.performClick());
        idle();
    }

    // Clicks the row of a dialog's list whose title (or app name) is the text.
    static void clickRow(Dialog dialog, String text) {
        ListView list = findList(dialog.getWindow().getDecorView());
        assertNotNull(list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Dialog list items are maps; a row matches by its "title" or "appname" entry.
            Map<?, ?> item = (Map<?, ?>) list.getAdapter().getItem(i);
            if (text.equals(item.get("title")) || text.equals(item.get("appname"))) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        fail("no row " + text);
    }

    static ListView findList(View view) {
        // Depth-first search of the view tree; the first ListView found wins, null if none.
        if (view instanceof ListView)
            return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    // Clicks and waits for the message box that answers (the progress spinner is not it).
    private String clickForAlert(View view) {
        view.performClick();
        Dialog spinner = ShadowDialog.getLatestDialog();
        // The first dialog after the click must be the progress spinner.
        assertTrue(spinner instanceof android.app.ProgressDialog);
        // Waits until a different dialog is the latest, then reads it as the answering message
        // box.
        waitFor(() -> ShadowDialog.getLatestDialog() != spinner);
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    /**
     * Selects spinner position 3 for the account type and clears SSL and TLS, matching the plain
     * SMTP server started above.
     */
    private static void fillMailAccount(Activity screen, String address, String host, String port, String user, String password) {
        ((Spinner) screen.findViewById(R.id.spinner_mail_type)).setSelection(3);
        ((EditText) screen.findViewById(R.id.edittext_mail_address)).setText(address);
        ((EditText) screen.findViewById(R.id.edittext_mail_hostname)).setText(host);
        ((EditText) screen.findViewById(R.id.edittext_mail_port)).setText(port);
        ((EditText) screen.findViewById(R.id.edittext_mail_username)).setText(user);
        ((EditText) screen.findViewById(R.id.edittext_mail_password)).setText(password);
        ((CheckBox) screen.findViewById(R.id.checkbox_mail_enable_ssl)).setChecked(false);
        ((CheckBox) screen.findViewById(R.id.checkbox_mail_enable_tls)).setChecked(false);
    }

    private static long task(ExcelSMSDBHelper db, int status, boolean getReplies) {
        ScheduleObject task = new ScheduleObject();
        task.mTaskName = "task " + status;
        // Every schedule points at list.xls in the export folder; start date and time are the same
        // current Date.
        task.mSMSSourceFilePath = new java.io.File(AppSharedPrefs.getDefaultExportFolder(RuntimeEnvironment.getApplication()), "list.xls").getAbsolutePath();
        task.mStatus = status;
        task.mGetReplies = getReplies;
        task.mStartDate = new java.util.Date();
        task.mStartTime = task.mStartDate;
        return db.createTask(task);
    }
}
