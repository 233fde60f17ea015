/*
 * Robolectric tests that drive the Import tab of MainNewActivity through a numbered item list:
 * item 1 loads a spreadsheet, 2 edits it, 3 chooses recipients, 4 previews, 5 sends, 6 saves the
 * send report and 7 schedules. Each test writes its spreadsheet into the default export folder
 * with TestPhone.xls, opens the activity, clicks items and then waits for the list's header or
 * "detail" texts to change. Activities that the tab starts are built by hand from the started
 * intents, and their results are fed back with receiveResult. The app keeps databases and loaded
 * groups in statics, so they are reset before and after every test.
 */
package com.quasavo.excelsms;

import static com.quasavo.excelsms.TestPhone.idle;
import static com.quasavo.excelsms.TestPhone.latestDialog;
import static com.quasavo.excelsms.TestPhone.waitFor;
import static com.quasavo.excelsms.TestPhone.xls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.quasavo.excelsms.fragments.ImportSMSFragment;
import com.quasavo.keystore.SAKeyStore;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * The Import tab (ImportSMSFragment in MainNewActivity) end to end, on spreadsheets made here: load,
 * edit, choose, preview, send, save the result, schedule and resume.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportTabTest {
    // Define block, subject, message with {tags} and two recipients (one mobile a number cell).
    static final Object[][] LIST = {
            {"Define"},
            {"", "Shop", "A$1 Shop"},
            {"Subject", "Offer for {Name}"},
            {"Message", "Hi {name}, {Shop} greets {City}"},
            {"To"},
            {"Name", "Mobile", "City"},
            {"Ann", "5550001", "Oslo"},
            {"Bob", 5550002d, "Rome"},
    };

    /**
     * Application context of the current test, taken in setUp.
     */
    Context ctx;
    /**
     * Default export folder from AppSharedPrefs; spreadsheets are written here so item 1 can list
     * them, and copies, part files and result files are expected here too.
     */
    File folder;
    /**
     * Set again by every openTab call, so a test that reopens the tab works on the new activity.
     */
    MainNewActivity activity;
    /**
     * The tab's item list: position 0 is the header with the message count, 1 to 7 are the
     * numbered items, and the last position is the footer note.
     */
    ListView list;

    /**
     * Runs before each test; the order matters, because statics are cleared before permissions,
     * radio and provider are set up for this test's application.
     */
    @Before
    public void setUp() throws Exception {
        // Robolectric creates a fresh application for every test.
        ctx = RuntimeEnvironment.getApplication();
        // Also called here, not only after a test, so that nothing a previous test class left in
        // the statics reaches this one.
        forgetAppStatics();
        // The tab is given the phone-state and SMS permissions it asks for, so no request dialog
        // gets in the way of sending.
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS);
        // A phone that can text: SmsManager.divideMessage asks the phone's SMS service for its SIM.
        TestPhone.radio();
        Robolectric.setupContentProvider(SmsProviderStandIn.class, "sms");
        // Transmission speed is set to 0 for every test.
        AppSharedPrefs.setSMSTransmissionSpeed(ctx, 0f);
        // Resolved after the statics are reset, from the fresh context's preferences.
        folder = new File(AppSharedPrefs.getDefaultExportFolder(ctx));
    }

    /**
     * Also run directly by setUp, so it must work even when nothing has been loaded yet.
     */
    @After
    public void forgetAppStatics() throws Exception {
        // The app keeps its databases (with the context they were opened on) and the loaded
        // messages in statics, which outlive a test's application.
        TestPhone.resetDbs();
        // A new empty list replaces the groups, so the next test starts with nothing loaded.
        MyApp.setGroupMessages(new ArrayList<RawGroupSMSObject>());
    }

    // ---------------------------------------------------------------- 1. load a file

    @Test
    public void loadFromExportFolderListReadsDefinesPreMessagesSubjectMessageAndRecipients() throws Exception {
        // Besides LIST's blocks, this sheet has a PreMessage block, so the test also covers
        // rawPreMessages.
        Object[][] rows = {
                {"Define"}, {"", "Shop", "A$1 Shop"},
                {"PreMessage"}, {"", "1", "Early bird"},
                {"Subject", "Offer for {Name}"}, {"Message", "Hi {name}"}, {"To"},
                {"Name", "Mobile", "City"}, {"Ann", "5550001", "Oslo"}, {"Bob", 5550002d, "Rome"}};
        // Written into the export folder, where item 1's export-folder choice will list it.
        xls(new File(folder, "list.xls"), rows);
        // No launch intent, so the tab opens with nothing loaded.
        openTab(null);

        // Two messages expected, one for each recipient row.
        loadFromList("list.xls", 2);

        // Item 1's detail gives the file name and its recipient count.
        assertEquals("list.xls, 2 recipients", detail(1));
        RawGroupSMSObject g = MyApp.getGroupMessages().get(0);
        // Headers come from the row after "To" and keep their spelling.
        assertEquals("[Name, Mobile, City]", g.columnHeaders.toString());
        assertEquals("Offer for {Name}", g.rawSubject);
        // The message is kept raw: {name} is not resolved at load time.
        assertEquals("Hi {name}", g.rawMessage);
        assertEquals("Shop", g.rawDefines.get(0).label);
        assertEquals("A$1 Shop", g.rawDefines.get(0).value);
        assertEquals("Early bird", g.rawPreMessages.get(0).value);
        assertEquals("5550001", g.rawContacts.get(0).mobile);
        // Bob's mobile is a numeric cell in the sheet and still loads as the plain digits, with no
        // decimal part.
        assertEquals("5550002", g.rawContacts.get(1).mobile);
        // Field values are indexed like columnHeaders, so index 2 is City.
        assertEquals("Rome", g.rawContacts.get(1).fieldValues.get(2));
    }

    @Test
    public void sharedIntoTheAppIsCopiedToTheExportFolderAndLoaded() throws Exception {
        // FileProvider.getUriForFile only maps files under its configured roots; the test relies
        // on files/Download being one of them.
        File download = new File(ctx.getFilesDir(), "Download");
        download.mkdirs();
        File shared = new File(download, "shared.xlsx");
        xls(shared, LIST);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        // The Uri goes in EXTRA_STREAM as a share would send it, under the provider authority the
        // app uses.
        send.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ctx, "com.quasavo.excelsms.provider", shared));

        // The share intent is the activity's launch intent, so loading starts without any click.
        openTab(send);
        // Waits for two messages, then for any dialog and the AccessSemaphore to be free.
        waitLoaded(2);

        assertEquals("shared.xlsx, 2 recipients", detail(1));
        // The shared file is copied into the export folder under its own name.
        assertTrue(new File(folder, "shared.xlsx").exists());
        assertEquals("Hi {name}, {Shop} greets {City}", MyApp.getGroupMessages().get(0).rawMessage);
    }

    @Test
    public void localFilePickerUriIsCopiedToTheExportFolderAndLoaded() throws Exception {
        File download = new File(ctx.getFilesDir(), "Download");
        download.mkdirs();
        File picked = new File(download, "bakery-orders.xls");
        // This sheet has no Define or Subject block, just a message and three recipients.
        xls(picked, new Object[][]{{"Message", "Hi {Name}"}, {"To"}, {"Name", "Mobile"},
                {"Ann", "5550001"}, {"Bob", "5550002"}, {"Cy", "5550003"}});
        openTab(null);
        // Item 1 opens the source dialog, with a single-choice list and a positive button to
        // confirm.
        clickItem(1);
        AlertDialog source = latestDialog();
        findList(source).performItemClick(null, 1, 0); // "Local file"
        // The choice only takes effect when the positive button is pressed.
        source.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The picker is started for a result; Robolectric only records it, so the test answers in
        // its place.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("application/*", pick.intent.getType());

        // The picker's answer: a content Uri that the provider opens through a file descriptor.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(ctx, "com.quasavo.excelsms.provider", picked)));
        // Three recipients, three messages.
        waitLoaded(3);

        assertEquals("bakery-orders.xls, 3 recipients", detail(1));
        // As with a share, the picked file is copied into the export folder before it is loaded.
        assertTrue(new File(folder, "bakery-orders.xls").exists());
    }

    @Test
    public void wifiUploadLoadsTheCsvAndStopsTheServer() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is faked so the Wi-Fi source can be used.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        openTab(null);
        clickItem(1);
        AlertDialog source = latestDialog();
        findList(source).performItemClick(null, 2, 0); // "over Wi-Fi"
        source.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog wifi = latestDialog();
        // The dialog shows the address with port 8081, the port upload() posts to.
        assertTrue(shadowOf(wifi).getMessage().toString().contains(":8081"));

        // The message cell is quoted because it holds a comma, and the quotes must not appear in
        // rawMessage.
        String csv = "Define,,\n,Shop,A$1 Shop\nSubject,Offer for {Name},\nMessage,\"Hi {name}, see you\",\nTo,,\nName,Mobile,City\nAnn,5550001,Oslo\nBob,5550002,Rome\n";
        // upload() blocks until the server answers, so the page is checked before the tab is
        // waited on.
        String page = upload("wifi.csv", csv);

        // The page text is the wifi_upload_ok string filled with the device model.
        assertTrue(page, page.contains(String.format(ctx.getString(R.string.wifi_upload_ok), android.os.Build.MODEL)));
        waitLoaded(2);
        assertEquals("wifi.csv, 2 recipients", detail(1));
        RawGroupSMSObject g = MyApp.getGroupMessages().get(0);
        assertEquals("Hi {name}, see you", g.rawMessage);
        assertEquals("Offer for {Name}", g.rawSubject);
        assertEquals("A$1 Shop", g.rawDefines.get(0).value);
        assertEquals("5550002", g.rawContacts.get(1).mobile);
        // Once a file has arrived the Wi-Fi dialog is closed.
        assertFalse(wifi.isShowing());
        // The second upload must fail with an IOException because nothing listens on the port any
        // more; the AssertionError from fail is not caught, so it escapes if the upload succeeds.
        try {
            upload("again.csv", csv);
            fail("the server still runs after the first upload");
        } catch (java.io.IOException expected) {
        }
    }

    @Test
    public void aCsvWithTwoMessageBlocksLoadsEachGroupWithItsOwnMessage() throws Exception {
        // Raw CSV with no To rows: each "Message" line opens a new group whose next line is its
        // header row.
        java.nio.file.Files.write(new File(folder, "two.csv").toPath(), ("Message,Hi {Name}\nName,Mobile\nAnn,5550001\n"
                + "Message,Bye {Name}\nName,Mobile\nBob,5550002\nCy,5550003\n").getBytes());
        openTab(null);

        // 1 recipient in the first group plus 2 in the second gives 3 messages.
        loadFromList("two.csv", 3);

        assertEquals("two.csv, 3 recipients", detail(1));
        List<RawGroupSMSObject> groups = MyApp.getGroupMessages();
        assertEquals(2, groups.size());
        assertEquals("Hi {Name}", groups.get(0).rawMessage);
        assertEquals(1, groups.get(0).rawContacts.size());
        assertEquals("Bye {Name}", groups.get(1).rawMessage);
        // Group 1's second contact is Cy, so the groups keep their own recipients in file order.
        assertEquals("5550003", groups.get(1).rawContacts.get(1).mobile);
    }

    @Test
    public void aFileWithoutMobileColumnOrWithNothingInItIsRefused() throws Exception {
        // The header row has Phone but no Mobile column.
        xls(new File(folder, "nomobile.xls"), new Object[][]{{"Message", "Hi"}, {"To"}, {"Name", "Phone"}, {"Ann", "5550001"}});
        // A sheet with no rows at all.
        xls(new File(folder, "empty.xls"), new Object[][]{});
        openTab(null);

        // -1 makes loadFromList skip the wait, since a refused file never updates the header.
        loadFromList("nomobile.xls", -1);
        // The expected toast is error_not_found_mobile filled with 2.
        waitToast(String.format(ctx.getString(R.string.error_not_found_mobile), 2));
        loadFromList("empty.xls", -1);
        // The empty file's toast names the file.
        waitToast(String.format(ctx.getString(R.string.error_file_is_empty), "empty.xls"));
    }

    // ---------------------------------------------------------------- 2. edit, choose, save as xls

    @Test
    public void editedMessageSubjectAndRecipientAreSavedAsANewXls() throws Exception {
        // Written and loaded like the first load test; the edits below are made in the activities
        // the tab starts.
        xls(new File(folder, "list.xls"), LIST);
        openTab(null);
        loadFromList("list.xls", 2);

        // Item 2 starts EditGroupMessagesActivity for a result.
        clickItem(2);
        ShadowActivity.IntentForResult toEdit = shadowOf(activity).getNextStartedActivityForResult();
        // Robolectric does not launch started activities, so the editor is built from the recorded
        // intent and set up by hand; the same pattern is used for every child editor below.
        ActivityController<EditGroupMessagesActivity> ec = Robolectric.buildActivity(EditGroupMessagesActivity.class, toEdit.intent).setup();
        EditGroupMessagesActivity edit = ec.get();
        ExpandableListView groups = edit.findViewById(R.id.listview);
        // The editor shows six groups; the test uses group 2 for the subject, 3 for the body and 5
        // for the recipients.
        assertEquals(6, groups.getExpandableListAdapter().getGroupCount());

        // Message body: add the {City} tag through the tag list.
        clickChild(groups, 3, 0);
        ShadowActivity.IntentForResult toBody = shadowOf(edit).getNextStartedActivityForResult();
        EditCustomMessageActivity body = Robolectric.buildActivity(EditCustomMessageActivity.class, toBody.intent).setup().get();
        EditText bodyText = body.findViewById(R.id.EditMessageBody);
        bodyText.setText("Dear {Name} from ");
        // Cursor at the end, so the chosen tag goes after "from ".
        bodyText.setSelection(bodyText.length());
        body.findViewById(R.id.ButtonAddATag).performClick();
        idle();
        findList(latestDialog()).performItemClick(null, 2, 0); // Name, Mobile, City
        body.findViewById(R.id.ButtonDone).performClick();
        // The body editor's own result code and intent are handed back to the group editor, as the
        // system would.
        shadowOf(edit).receiveResult(toBody.intent, shadowOf(body).getResultCode(), shadowOf(body).getResultIntent());

        // Subject through the multi-line editor.
        clickChild(groups, 2, 0);
        ShadowActivity.IntentForResult toSubject = shadowOf(edit).getNextStartedActivityForResult();
        EditMultilineTextActivity subject = Robolectric.buildActivity(EditMultilineTextActivity.class, toSubject.intent).setup().get();
        ((EditText) subject.findViewById(R.id.EditTextBody)).setText("News");
        subject.findViewById(R.id.ButtonDone).performClick();
        shadowOf(edit).receiveResult(toSubject.intent, shadowOf(subject).getResultCode(), shadowOf(subject).getResultIntent());

        // Recipient Ann: rename her in the recipient dialog.
        groups.expandGroup(5);
        clickChild(groups, 5, 0);
        AlertDialog recipient = latestDialog();
        // Position 0 of the recipient dialog edits the Name field in a text editor.
        findList(recipient).performItemClick(null, 0, 0); // Name
        ShadowActivity.IntentForResult toField = shadowOf(edit).getNextStartedActivityForResult();
        EditMultilineTextActivity field = Robolectric.buildActivity(EditMultilineTextActivity.class, toField.intent).setup().get();
        ((EditText) field.findViewById(R.id.EditTextBody)).setText("Anna");
        field.findViewById(R.id.ButtonDone).performClick();
        shadowOf(edit).receiveResult(toField.intent, shadowOf(field).getResultCode(), shadowOf(field).getResultIntent());
        // The recipient dialog's positive button keeps the changed field.
        recipient.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        edit.finish();
        // The tab only gets RESULT_OK with no data; it recounts from the shared groups.
        shadowOf(activity).receiveResult(toEdit.intent, Activity.RESULT_OK, null);

        // The tab recounts and offers to save; save as edited.xls.
        waitFor(() -> latestDialog() != null && latestDialog().isShowing()
                && ctx.getString(R.string.groupmessages_save_ornot).equals(String.valueOf(shadowOf(latestDialog()).getMessage())));
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog name = latestDialog();
        ((EditText) name.findViewById(R.id.EditFileName)).setText("edited");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> detail(1).startsWith("edited.xls"));

        // Read back with cells(), which drops trailing empty cells, so whole rows can be compared
        // with List.of.
        List<List<String>> saved = cells(new File(folder, "edited.xls"));
        assertTrue(saved.toString(), saved.contains(List.of("Subject", "News")));
        assertTrue(saved.toString(), saved.contains(List.of("Message", "Dear {Name} from {City}")));
        // Ann's row now carries the new name and keeps her mobile and city.
        assertTrue(saved.toString(), saved.contains(List.of("Anna", "5550001", "Oslo")));
    }

    @Test
    public void chosenRecipientsAreCountedAndOnlyTheyAreScheduledInAPartFile() throws Exception {
        xls(new File(folder, "list.xls"), LIST);
        openTab(null);
        loadFromList("list.xls", 2);

        // Item 3 starts ChooseGroupRecipientsActivity for a result.
        clickItem(3);
        ShadowActivity.IntentForResult toChoose = shadowOf(activity).getNextStartedActivityForResult();
        ChooseGroupRecipientsActivity choose = Robolectric.buildActivity(ChooseGroupRecipientsActivity.class, toChoose.intent).setup().get();
        ExpandableListView groups = choose.findViewById(R.id.listview);
        // Child 1 of group 1 is Bob, as the next line checks by his mobile number.
        View bob = groups.getExpandableListAdapter().getChildView(1, 1, true, null, groups);
        assertEquals("5550002", ((TextView) bob.findViewById(R.id.mobile)).getText().toString());
        ((CheckBox) bob.findViewById(R.id.selectedCheckBox)).performClick();
        choose.finish();
        // Returned as RESULT_CANCELED, yet item 3's detail still becomes "1/2", so the choice is
        // made on the shared groups rather than carried back in the result.
        shadowOf(activity).receiveResult(toChoose.intent, Activity.RESULT_CANCELED, null);
        waitFor(() -> "1/2".equals(detail(3)));

        // Item 7 with a partial choice writes a part file before the schedule editor is started.
        clickItem(7);
        Intent[] schedule = new Intent[1];
        // Started activities are drained in order and only the EditScheduleActivity intent is
        // kept, since other activities may be started first.
        waitFor(() -> {
            for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (EditScheduleActivity.class.getName().equals(i.getComponent().getClassName())) schedule[0] = i;
            }
            return schedule[0] != null;
        });
        // The source is list_part.xls, the file name with "_part" before the extension, and it
        // counts only the chosen recipient.
        assertEquals("list_part.xls", schedule[0].getStringExtra("sourcefilename"));
        assertEquals(1, schedule[0].getIntExtra("totalmessages", 0));
        String part = cells(new File(folder, "list_part.xls")).toString();
        assertTrue(part, part.contains("5550001"));
        // Bob, who was unticked, is not in the part file.
        assertFalse(part, part.contains("5550002"));
    }

    // ---------------------------------------------------------------- 3. preview (and the tag rules)

    @Test
    public void previewShowsEachRecipientsMessageWithTagsReplaced() throws Exception {
        xls(new File(folder, "list.xls"), LIST);
        openTab(null);
        loadFromList("list.xls", 2);

        // Item 4 shows one recipient's message at a time in a dialog.
        clickItem(4);
        idle();
        AlertDialog preview = latestDialog();
        // {name} matches the Name column in any case, {Shop} the define; '$' in a value stays as is.
        assertEquals("1/2, 1 messages\n5550001\nOffer for Ann\nHi Ann, A$1 Shop greets Oslo\n",
                shadowOf(preview).getMessage().toString());
        // The positive button moves to the next recipient and changes the message of the dialog in
        // place.
        preview.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("2/2, 1 messages\n5550002\nOffer for Bob\nHi Bob, A$1 Shop greets Rome\n",
                shadowOf(preview).getMessage().toString());
        // After the last recipient the same button closes the preview.
        preview.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(preview.isShowing());
    }

    // ---------------------------------------------------------------- 4. send now

    @Test
    public void sendNowSendsThroughThePhoneSkipsBlockedAndDuplicatesAndRecordsResults() throws Exception {
        xls(new File(folder, "list.xls"), new Object[][]{{"Message", "Hi {Name}"}, {"To"}, {"Name", "Mobile"},
                {"Ann", "5550001"}, {"Bob", "5550002"}, {"Cid", "5550003"}});
        openTab(null);
        ExcelSMSDBHelper db = ExcelSMSDBHelper.Shared(ctx);
        // The blocked number has a dash, yet Bob's 5550002 is still blocked, so the match ignores
        // the formatting.
        db.createDNC(new DoNotTextObject(0, "555-0002", "asked"));
        // The same number and body already recorded as sent make Cid a duplicate.
        db.sentSMS_Add("5550003", "Hi Cid");
        loadFromList("list.xls", 3);

        // Item 5 sends now; only Ann's SMS reaches the SmsManager.
        clickItem(5);
        // radio checks Ann's number and text and reports the SMS sent.
        radio("5550001", "Hi Ann");
        // The expected detail is sent_sms_result_message filled with 1, 2 and 0.
        waitFor(() -> String.format(ctx.getString(R.string.sent_sms_result_message), 1, 2, 0).equals(detail(5)));

        List<RawContactObject> c = MyApp.getGroupMessages().get(0).rawContacts;
        // Ann's code is -1, the value of Activity.RESULT_OK that radio reported.
        assertEquals(-1, c.get(0).resultCode);
        assertEquals(98, c.get(1).resultCode);
        assertEquals("Blocked", c.get(1).resultMessage);
        assertEquals(99, c.get(2).resultCode);
        assertEquals("Duplicated", c.get(2).resultMessage);
        assertEquals("0", c.get(0).serviceAccount);
        // Null after radio cleared the params, so no SMS went out for Bob or Cid.
        assertNull(shadowSms().getLastSentTextMessageParams());
        // Only Ann's send gets a row in the send results.
        List<SMSSendResultObject> results = db.fetchAllSendResults(-1);
        assertEquals(1, results.size());
        assertEquals(-1, results.get(0).mResult);
        // Ann's number and body are now in the sent record, so sending her the same text again
        // would be flagged like Cid.
        assertTrue(db.sentSMS_Exist("5550001", "Hi Ann"));
        // The Lite quota counts down by the parts sent, and the footer shows it.
        assertEquals(1, AppSharedPrefs.getTotalSuccessSMS(ctx));
        // The footer is the last list position; 1000 minus the 1 sent leaves 999.
        assertEquals(String.format(ctx.getString(R.string.note_lite_limit_click_here), 999),
                listText(list.getCount() - 1));
        // A copy in the phone's Sent box.
        Cursor sent = ctx.getContentResolver().query(Uri.parse("content://sms/sent"), new String[]{"address", "body"}, null, null, null);
        assertEquals(1, sent.getCount());
        sent.moveToFirst();
        assertEquals("5550001", sent.getString(0));
        assertEquals("Hi Ann", sent.getString(1));
        sent.close();
        // A finished send leaves no state to restore.
        assertFalse(ImportSMSFragment.needRestoreStates(ctx));
    }

    @Test
    public void sendNowStopsBeforeSendingWhenTheLiteQuotaIsSpent() throws Exception {
        xls(new File(folder, "list.xls"), LIST);
        openTab(null);
        AppSharedPrefs.setTotalSuccessSMS(ctx, 999); // 1 of the 1000 left, 2 to send
        loadFromList("list.xls", 2);

        // Item 5 needs 2 sends with 1 left, so it shows the quota dialog instead of sending.
        clickItem(5);
        idle();

        // The dialog shows how many sends are left, here 1.
        assertEquals(String.format(ctx.getString(R.string.note_lite_limit_click_watch_video), 1),
                shadowOf(latestDialog()).getMessage().toString());
        // A short pause and another idle give any background send time to run before the test
        // checks that none did.
        Thread.sleep(300);
        idle();
        assertNull(shadowSms().getLastSentTextMessageParams());
        // Item 5 keeps its starting text because nothing was sent.
        assertEquals(ctx.getString(R.string.detail_send_message), detail(5));
    }

    @Test
    public void sendNowMailsARecipientWithAnAddressThroughSmtp() throws Exception {
        // A local SMTP server on a free port, so the test needs no network.
        GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());
        smtp.start();
        try {
            // The user the app logs in as, with the password it must present.
            smtp.setUser("me@example.com", "me", "secret");
            AppSharedPrefs.setEnableSendMail(ctx, true);
            // Mail account type 3 is the one used with the host, port and security flags set
            // below.
            AppSharedPrefs.setMailAccountType(ctx, 3);
            AppSharedPrefs.setMailAccountHostName(ctx, "127.0.0.1");
            AppSharedPrefs.setMailAccountPort(ctx, smtp.getSmtp().getPort());
            AppSharedPrefs.setMailAccountEnableSSL(ctx, false);
            AppSharedPrefs.setMailAccountEnableTLS(ctx, false);
            AppSharedPrefs.setMailAccountMailAddress(ctx, "me@example.com");
            AppSharedPrefs.setMailAccountUserName(ctx, "me");
            SAKeyStore keyStore = new SAKeyStore();
            keyStore.createNewKeys(ctx, "key_mailpassword");
            // The password is stored encrypted with an SAKeyStore key made under
            // "key_mailpassword", not as plain text.
            AppSharedPrefs.setMailAccountPassword(ctx, keyStore.encryptString("key_mailpassword", "secret", ctx));
            xls(new File(folder, "mail.xls"), new Object[][]{{"Subject", "Offer for {Name}"}, {"Message", "Hi {Name}"}, {"To"},
                    {"Name", "Mobile", "EmailAddress"}, {"Ann", "", "ann@example.com"}});
            openTab(null);
            // 0 messages are expected because no recipient has a mobile to text.
            loadFromList("mail.xls", 0);

            clickItem(5);
            // The detail is filled with 1, 0 and 0 after the mail goes out.
            waitFor(() -> String.format(ctx.getString(R.string.sent_sms_result_message), 1, 0, 0).equals(detail(5)));

            assertEquals(-1, MyApp.getGroupMessages().get(0).rawContacts.get(0).sendEmailResultCode);
            // Waits up to 5 seconds for one mail at the server.
            assertTrue(smtp.waitForIncomingEmail(5000, 1));
            javax.mail.internet.MimeMessage mail = smtp.getReceivedMessages()[0];
            assertEquals("Offer for Ann", mail.getSubject());
            // The body is trimmed because the mail content may end with a line break.
            assertEquals("Hi Ann", String.valueOf(mail.getContent()).trim());
            assertEquals("ann@example.com", mail.getAllRecipients()[0].toString());
            assertNull(shadowSms().getLastSentTextMessageParams());
        } finally {
            // Stopped in finally so the server stops even when an assertion fails.
            smtp.stop();
        }
    }

    // ---------------------------------------------------------------- 5. save the send report

    @Test
    public void sendReportIsSavedAsResultXlsAndReadsBackAsSent() throws Exception {
        // A single recipient, so exactly one SMS is sent and reported.
        xls(new File(folder, "one.xls"), new Object[][]{{"Message", "Hi {Name}"}, {"To"}, {"Name", "Mobile"}, {"Ann", "5550001"}});
        openTab(null);
        loadFromList("one.xls", 1);
        clickItem(5);
        radio("5550001", "Hi Ann");
        waitFor(() -> String.format(ctx.getString(R.string.sent_sms_result_message), 1, 0, 0).equals(detail(5)));

        // Item 6 writes the report beside the source, named with "_result" before the extension.
        clickItem(6);
        waitFor(() -> String.format(ctx.getString(R.string.file_was_saved), "one_result.xls").equals(detail(6)));

        // Loading the report expects 0 messages, since its only recipient carries a sent result.
        loadFromList("one_result.xls", 0);
        RawGroupSMSObject g = MyApp.getGroupMessages().get(0);
        // The report adds result columns to the headers.
        assertTrue(g.columnHeaders.toString(), g.columnHeaders.containsAll(List.of("SendResult", "ResultCode", "SendPlugin", "SendTimeStamp")));
        assertEquals(-1, g.rawContacts.get(0).resultCode);
        // Looked up by header name, since the added columns' places are not fixed.
        assertEquals("OK", g.rawContacts.get(0).fieldValues.get(g.columnHeaders.indexOf("SendResult")));
        assertEquals("0", g.rawContacts.get(0).fieldValues.get(g.columnHeaders.indexOf("SendPlugin")));
    }

    // ---------------------------------------------------------------- 6. schedule

    @Test
    public void scheduleStoresTheTaskAndSetsItsAlarm() throws Exception {
        xls(new File(folder, "list.xls"), LIST);
        openTab(null);
        loadFromList("list.xls", 2);

        // With no choice made, item 7 schedules the original file, not a part file.
        clickItem(7);
        ShadowActivity.IntentForResult toSchedule = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("list.xls", toSchedule.intent.getStringExtra("sourcefilename"));
        EditScheduleActivity schedule = Robolectric.buildActivity(EditScheduleActivity.class, toSchedule.intent).setup().get();
        // Commits the schedule with the editor's defaults.
        schedule.findViewById(R.id.commit).performClick();
        idle();
        // No toast means the commit raised no error.
        assertNull(ShadowToast.getTextOfLatestToast());
        // The positive button on the confirmation dialog stores the task.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(schedule.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(schedule).getResultCode());
        List<ScheduleObject> tasks = ExcelSMSDBHelper.Shared(ctx).fetchAllTasks();
        assertEquals(1, tasks.size());
        assertEquals(new File(folder, "list.xls").getAbsolutePath(), tasks.get(0).mSMSSourceFilePath);
        // The result path is derived from the source name with "_result", in the same folder.
        assertEquals(new File(folder, "list_result.xls").getAbsolutePath(), tasks.get(0).mSMSResultFilePath);
        assertEquals(2, tasks.get(0).mTotalMessages);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // The alarm's PendingIntent is unwrapped to the intent it will broadcast.
        Intent alarm = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("com.quasavo.excelsms.service.sendsms.ALARM", alarm.getAction());
        // The alarm carries the id of the stored task, which links it to the task.
        assertEquals(tasks.get(0).mTaskId, alarm.getLongExtra("taskid", 0));
    }

    // ---------------------------------------------------------------- 7. resume a cut-off send

    @Test
    public void aCutOffSendResumesWithTheRecipientsNotYetSent() throws Exception {
        xls(new File(folder, "list.xls"), LIST);
        openTab(null);
        loadFromList("list.xls", 2);
        // What a send that was cut off after its first recipient leaves: the state file written at
        // its start and the first result in the database.
        ImportSMSFragment tab = (ImportSMSFragment) activity.getFragmentManager().findFragmentById(R.id.content);
        // Writes the state file that a send writes when it starts.
        tab.saveStates();
        // One send result row stands for Ann, so on resume only Bob is still to be sent.
        ExcelSMSDBHelper.Shared(ctx).createSendResult(-1L, 0, 0, -1, "0", "0", "2024-01-01 10:00:00", "", 0);
        // With the state file present, the tab reports that it must restore.
        assertTrue(ImportSMSFragment.needRestoreStates(ctx));
        // The loaded groups are cleared so the reopened tab must rebuild them from the saved
        // state.
        MyApp.setGroupMessages(new ArrayList<RawGroupSMSObject>());

        // Opening the tab again resumes the send without a click.
        openTab(null);
        radio("5550002", "Hi Bob, A$1 Shop greets Rome");
        // Both recipients are counted as sent: Ann from the database row, Bob from this send.
        waitFor(() -> String.format(ctx.getString(R.string.sent_sms_result_message), 2, 0, 0).equals(detail(5)));

        // The restored state names the original file and both recipients.
        assertEquals("list.xls, 2 recipients", detail(1));
        assertNull(shadowSms().getLastSentTextMessageParams());
        // Once the resumed send finishes, there is nothing left to restore.
        assertFalse(ImportSMSFragment.needRestoreStates(ctx));
    }

    // ---------------------------------------------------------------- helpers

    void openTab(Intent intent) {
        // setup() runs create, start and resume; the idle lets the tab's posted work run before
        // the list is looked up.
        activity = Robolectric.buildActivity(MainNewActivity.class, intent).setup().get();
        idle();
        list = activity.findViewById(R.id.listview);
    }

    /** Item n of the tab ("1." is 1; position 0 is the header). */
    void clickItem(int n) {
        // The position and the id are both n, since the tab's numbered items sit at their own
        // positions.
        list.performItemClick(null, n, n);
        idle();
    }

    /** The text of the tab's header (0) or footer note. */
    String listText(int position) {
        // A new row view is made from the adapter with no convertView; the header and footer rows
        // are TextViews.
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    String detail(int n) {
        // Items are maps; String.valueOf returns "null" when an item has no detail yet, so
        // comparisons fail instead of throwing.
        return String.valueOf(((Map<?, ?>) list.getItemAtPosition(n)).get("detail"));
    }

    /** Item 1, the export folder, then the file; waits for the recipients' messages to be counted. */
    void loadFromList(String name, int messages) {
        // Opens item 1, picks the export folder and then the named file.
        TestPhone.chooseFromExportFolder(list, name);
        // A negative count skips the wait, for files that are expected to be refused.
        if (messages >= 0) waitLoaded(messages);
    }

    void waitLoaded(int messages) {
        // All three conditions must hold together: the header shows the count, no dialog is
        // showing, and AccessSemaphore.canAccess returns true.
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // The trailing " messages" keeps, for example, a count of 1 from matching a header
            // that starts with "12 messages".
            return listText(0).startsWith(messages + " messages") && (d == null || !d.isShowing())
                    && new AccessSemaphore().canAccess();
        });
        // One last idle runs whatever the load posted after the wait ended.
        idle();
    }

    void waitToast(String text) {
        // Passes only when the latest toast has exactly this text.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Plays the phone's radio: waits for the SMS to be handed over and reports it sent. */
    void radio(String number, String body) throws Exception {
        // Waits for the app to hand over the SMS.
        waitFor(() -> shadowSms().getLastSentTextMessageParams() != null);
        ShadowSmsManager.TextSmsParams p = shadowSms().getLastSentTextMessageParams();
        assertEquals(number, p.getDestinationAddress());
        assertEquals(body, p.getText());
        // Cleared so the next wait or null check sees only a new SMS.
        shadowSms().clearLastSentTextMessageParams();
        // Fires the sent PendingIntent with RESULT_OK, as the phone does after a successful send.
        p.getSentIntent().send(ctx, Activity.RESULT_OK, null);
    }

    static ShadowSmsManager shadowSms() {
        // The shadow of the default SmsManager, the same one the app sends through.
        return shadowOf(SmsManager.getDefault());
    }

    static void clickChild(ExpandableListView lv, int group, int child) {
        // Group and child are packed, then mapped to a flat list position, which is valid only
        // when the group is expanded.
        int flat = lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        lv.performItemClick(null, flat, 0);
        idle();
    }

    static ListView findList(Dialog d) {
        // Searches the dialog's whole window, where the AlertDialog's list lies inside nested
        // layouts.
        return findList(d.getWindow().getDecorView());
    }

    static ListView findList(View v) {
        // A ListView without an adapter is passed over, so only a populated list is returned.
        if (v instanceof ListView && ((ListView) v).getAdapter() != null) return (ListView) v;
        if (v instanceof ViewGroup) {
            // Depth-first: the first matching ListView found in child order wins.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        // Null when the view tree holds no such list.
        return null;
    }

    /** The non-empty cells of each row, trailing empties dropped. */
    static List<List<String>> cells(File file) throws Exception {
        List<List<String>> rows = new ArrayList<>();
        // DataFormatter gives each cell as it is displayed, so a numeric cell holding 5550001
        // reads "5550001", not as a double.
        DataFormatter fmt = new DataFormatter();
        // Both the stream and the workbook are closed when reading ends, even after an exception.
        try (InputStream in = new FileInputStream(file); Workbook book = WorkbookFactory.create(in)) {
            // Only the first sheet is read.
            for (Row row : book.getSheetAt(0)) {
                List<String> values = new ArrayList<>();
                // A missing cell comes back null and formats as ""; a row with no cells has
                // getLastCellNum of -1, so the loop does not run and the row stays empty.
                for (int c = 0; c < row.getLastCellNum(); c++) values.add(fmt.formatCellValue(row.getCell(c)));
                while (!values.isEmpty() && values.get(values.size() - 1).isEmpty()) values.remove(values.size() - 1);
                rows.add(values);
            }
        }
        return rows;
    }

    /** POSTs a file to the Wi-Fi upload page as the browser's form does. */
    static String upload(String name, String content) throws Exception {
        // Boundary string that separates the parts of the multipart body below.
        String boundary = "----importtab";
        // Port 8081, as shown in the Wi-Fi dialog; when nothing listens there, the connect throws
        // an IOException, which the Wi-Fi test expects after the first upload.
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:8081/upload").openConnection();
        http.setConnectTimeout(5000);
        http.setReadTimeout(10000);
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // One part named "file" with the file name and a text/csv type; headers and parts are
        // separated by CRLF, and the body ends with the closing boundary and its two dashes.
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
                + "\"\r\nContent-Type: text/csv\r\n\r\n" + content + "\r\n--" + boundary + "--\r\n";
        // Writing the body first means getInputStream then sends the request and waits for the
        // answer.
        http.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // The \A delimiter makes the Scanner return the whole response as one token.
        try (Scanner s = new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            // An empty response gives "" instead of throwing NoSuchElementException.
            return s.hasNext() ? s.next() : "";
        }
    }
}
