package com.quasavo.excelsms;

import static com.quasavo.excelsms.TestPhone.idle;
import static com.quasavo.excelsms.TestPhone.latestDialog;
import static com.quasavo.excelsms.TestPhone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TabHost;
import android.widget.TextView;

import com.quasavo.excelsms.fragments.SendFromContactsFragment;
import com.quasavo.excelsms.sms_thunder.CheckLicenseActivity;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Contacts tab (tab 2 of MainNewActivity) end to end, with the contacts provider stand-in
 * holding the phone's contacts, groups and favourites.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {
    /**
     * Set in setUp and used by the helpers as the Context for the content resolver, preferences
     * and pending-intent sends.
     */
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        // All three permissions are granted here, and
        // sendNowWithTheSmsPermissionDeniedSendsNothing revokes SEND_SMS afterwards for its own
        // case.
        shadowOf(app).grantPermissions("android.permission.READ_CONTACTS", "android.permission.READ_PHONE_STATE",
                "android.permission.SEND_SMS");
        TestPhone.radio();
        // The shadow SmsManager keeps only the last sent SMS, and the send loops treat a non-null
        // value as a new SMS, so a leftover from an earlier test must not be seen.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        Robolectric.setupContentProvider(SmsProviderStandIn.class, "sms");
        // The app keeps its databases and hand-over state in statics; each test starts afresh.
        TestPhone.resetDbs();
        // The selection, message body and its modified flag are static hand-over state, so they
        // are reset here along with the databases.
        MyApp.setSelectedRecipients(new SelectedRecipientsObject());
        MyApp.setMessageBody("");
        MyApp.setMessageBodyModified(false);
    }

    // Puts a contact in the provider the way a phone's contacts app does: a raw contact, its name
    // and its numbers as data rows. Returns the contact id.
    long addContact(String given, String family, boolean starred, String... numbers) {
        ContentValues v = new ContentValues();
        // The starred flag on the raw contact is what places a contact on the Favourites tab in
        // groupsFavouritesSearchAndUnchooseAllPickTheListedNumbers.
        v.put(ContactsContract.RawContacts.STARRED, starred ? 1 : 0);
        // The raw contact's row id is used both as the RAW_CONTACT_ID of every data row and as the
        // id that addGroup and RecipientObject take.
        long id = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, v));
        v = new ContentValues();
        v.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        v.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        v.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, given);
        v.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, family);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
        // Each number becomes its own mobile Phone row. A contact with two numbers therefore shows
        // as two rows in the All-contacts list, which is why two contacts give a count of 3 in the
        // first test.
        for (String number : numbers) {
            v = new ContentValues();
            v.put(ContactsContract.Data.RAW_CONTACT_ID, id);
            v.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            v.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
            v.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
        }
        return id;
    }

    MainNewActivity openTab() {
        // setup() takes the activity through create, start and resume. The radio2 button switches
        // to the Contacts tab, and idle() lets the posted fragment work run before the tab is
        // read.
        MainNewActivity a = Robolectric.buildActivity(MainNewActivity.class).setup().get();
        a.findViewById(R.id.radio2).performClick();
        idle();
        return a;
    }

    static SendFromContactsFragment fragment(Activity a) {
        // Scans the activity's fragments for the tab. When none is found it throws an
        // AssertionError, so a test fails with a clear message instead of a NullPointerException.
        for (Fragment f : a.getFragmentManager().getFragments()) {
            if (f instanceof SendFromContactsFragment) return (SendFromContactsFragment) f;
        }
        throw new AssertionError("no contacts fragment");
    }

    static ListView tabList(Activity a) {
        return (ListView) fragment(a).getView().findViewById(R.id.listview);
    }

    // Taps step n (1..6) of the tab; the list has a header row.
    static void clickStep(Activity a, int step) {
        ListView list = tabList(a);
        // The view argument is null, so the tab's click handler gets only the position and id,
        // which both equal the step number.
        list.performItemClick(null, step, step);
        idle();
    }

    static String stepDetail(Activity a, int step) {
        // Each row of the tab list is a Map whose "detail" entry is the subtitle the tab rewrites
        // after a step, and every wait on a step's outcome polls this text.
        Map<?, ?> item = (Map<?, ?>) tabList(a).getItemAtPosition(step);
        return (String) item.get("detail");
    }

    // Runs a tab of SelectRecipientsActivity from the intent its TabHost was given (Robolectric's
    // TabHost keeps the intent without starting it) and makes it the current tab.
    static <T extends Activity> T tab(SelectRecipientsActivity s, String tag, Class<T> cls) {
        TabHost tabs = s.findViewById(android.R.id.tabhost);
        // The tab is selected before its activity is built, so the later menu clicks on s (choose
        // all, unchoose all) act on this tab, as the tests expect.
        tabs.setCurrentTabByTag(tag);
        Intent intent = shadowOf(shadowOf(tabs).getSpecByTag(tag)).getContentAsIntent();
        // Fails fast if a tag maps to a different activity than the caller expects, rather than
        // building the wrong class from the intent.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Inside the TabHost the tab's views share the focused window of SelectRecipientsActivity.
        T t = Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true).get();
        idle();
        return t;
    }

    // Picks the given numbers on the All-contacts tab and goes back, as the user does, and hands
    // the result to the Contacts tab.
    void choose(MainNewActivity a, String... numbers) throws Exception {
        // Step 1 starts SelectRecipientsActivity for a result, and that intent is replayed here to
        // build the picker.
        clickStep(a, 1);
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        SelectRecipientsActivity s = Robolectric.buildActivity(SelectRecipientsActivity.class, picker).setup().get();
        SelectFromAllContactsActivity all = tab(s, "contacts", SelectFromAllContactsActivity.class);
        ListView list = all.findViewById(R.id.listview);
        for (int i = 0; i < list.getCount(); i++) {
            Cursor c = (Cursor) list.getItemAtPosition(i);
            // "data1" is the column name behind Phone.NUMBER, so the match is against the number
            // as stored. Callers must pass numbers in the form they were added, for example
            // "5550101" and not "555-0101".
            if (Arrays.asList(numbers).contains(c.getString(c.getColumnIndex("data1")))) {
                // Unlike clickStep, a real row view from the adapter is passed, so the picker's
                // click has a view to act on.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        // Back finishes the picker tab. The first test shows that the choice is then kept in the
        // selected_recipients table.
        all.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(() -> all.isFinishing());
        // The tab is handed RESULT_CANCELED with no data. It takes the chosen numbers from the
        // kept table rather than from the result.
        shadowOf(a).receiveResult(picker, Activity.RESULT_CANCELED, null);
        // The wait ends only when the step 1 detail reports exactly numbers.length recipients, for
        // example 2 for two numbers. A number that matched no row keeps it waiting.
        waitFor(() -> stepDetail(a, 1).equals(a.getString(R.string.detail_choose_recipients, numbers.length)));
    }

    // Sets the message as EditMessageActivity's Done does and hands the result to the tab.
    void compose(MainNewActivity a, String body) throws Exception {
        clickStep(a, 2);
        Intent edit = shadowOf(a).getNextStartedActivityForResult().intent;
        // The editor is built from the intent step 2 started, so it opens with whatever extras the
        // tab passed.
        EditMessageActivity e = Robolectric.buildActivity(EditMessageActivity.class, edit).setup().get();
        ((EditText) e.findViewById(R.id.EditMessageBody)).setText(body);
        // Done stores the body for the tab, and the canceled result then prompts the tab to show
        // it. The wait passes once the step 2 detail equals the body.
        e.findViewById(R.id.ButtonDone).performClick();
        shadowOf(a).receiveResult(edit, Activity.RESULT_CANCELED, null);
        waitFor(() -> stepDetail(a, 2).equals(body));
    }

    // Taps Send and answers the radio for every SMS handed to it with the next code of codes (and a
    // delivery report when one is asked for), until the run ends and the tab shows its counts.
    String send(MainNewActivity a, int... codes) throws Exception {
        clickStep(a, 4);
        ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
        int answered = 0;
        // The detail before the run is kept, and the loop stops as soon as it changes (the run has
        // ended) or after 6000 turns of at least 10 ms each.
        String before = stepDetail(a, 4);
        for (int i = 0; i < 6000 && stepDetail(a, 4).equals(before); i++) {
            ShadowSmsManager.TextSmsParams sent = radio.getLastSentTextMessageParams();
            if (sent != null) {
                // Clearing after each answer lets the next SMS appear as a fresh non-null value,
                // because the shadow holds only the latest one.
                radio.clearLastSentTextMessageParams();
                // Codes are used in send order. An SMS beyond codes.length throws
                // ArrayIndexOutOfBoundsException, and fewer SMS than codes fails the assertEquals
                // after the loop.
                sent.getSentIntent().send(app, codes[answered++], null);
                // A delivery report is answered with RESULT_OK only when the app attached a
                // delivery intent, as it does in the save test, which sets wait-for-delivery.
                if (sent.getDeliveryIntent() != null) {
                    sent.getDeliveryIntent().send(app, Activity.RESULT_OK, null);
                }
            }
            // Running the main looper lets the app's receivers handle the answers, and the sleep
            // gives its send thread time to hand over the next SMS.
            idle();
            Thread.sleep(10);
        }
        assertEquals(codes.length, answered);
        // Returns the final step 4 detail, which the tests compare with sent_sms_result_message
        // and its three counts.
        return stepDetail(a, 4);
    }

    // Saves the list under name through the file name dialog of step 5.
    void save(MainNewActivity a, String name) throws Exception {
        clickStep(a, 5);
        // Step 5 shows a file name dialog. The name is typed without an extension, and the wait
        // expects ".xls" to be added, for example "party" giving "party.xls".
        AlertDialog d = latestDialog();
        ((EditText) d.findViewById(R.id.EditFileName)).setText(name);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> stepDetail(a, 5).equals(a.getString(R.string.file_was_saved, name + ".xls")));
    }

    static Map<String, Integer> sendResults(Application app) {
        Map<String, Integer> m = new HashMap<>();
        // Each stored result's mRowNo is an index into the current selection's keys, so the map is
        // right only while the selection is the one that was sent. A repeated number would keep
        // only its last code. A sent SMS maps to -1, the value of Activity.RESULT_OK.
        for (SMSSendResultObject r : ExcelSMSDBHelper.Shared(app).fetchAllSendResults(SendFromContactsFragment.TASK_ID)) {
            m.put(MyApp.getSelectedRecipients().getKeys()[r.mRowNo], r.mResult);
        }
        return m;
    }

    // ------------------------------------------------------------- 1. choose recipients

    @Test
    public void chooseRecipientsFromAllContactsIsKeptAndShownOnTheTab() throws Exception {
        // Ann has one number and Bob has two, giving three phone rows in all.
        addContact("Ann", "Lee", false, "555-0101");
        addContact("Bob", "Ray", false, "555-0102", "555-0103");
        MainNewActivity a = openTab();
        clickStep(a, 1);
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(SelectRecipientsActivity.class.getName(), picker.getComponent().getClassName());
        SelectRecipientsActivity s = Robolectric.buildActivity(SelectRecipientsActivity.class, picker).setup().get();
        SelectFromAllContactsActivity all = tab(s, "contacts", SelectFromAllContactsActivity.class);
        ListView list = all.findViewById(R.id.listview);
        // Three rows for two contacts: one row per number, not per contact.
        assertEquals(3, list.getCount());

        // Choose all picks all 3 rows. Tapping row 0 afterwards unticks one of them, which leaves
        // 2.
        shadowOf(s).clickMenuItem(R.id.action_choose_all);
        idle();
        assertEquals(3, MyApp.getSelectedRecipients().getRecipientsCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(2, MyApp.getSelectedRecipients().getRecipientsCount());
        all.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(() -> all.isFinishing());
        // The kept numbers have lost their dashes: "555-0102" is stored as "5550102".
        String[] saved = ExcelSMSDBHelper.Shared(app).selectedRecipients_AllPhonenumbers();
        // The order of the kept rows is not fixed, so the numbers are sorted before they are
        // compared.
        Arrays.sort(saved);
        assertEquals(Arrays.asList("5550102", "5550103"), Arrays.asList(saved));

        // The tab reads the kept choice back from the selected_recipients table.
        MyApp.setSelectedRecipients(new SelectedRecipientsObject());
        // With the in-memory selection cleared, the count of 2 can only come from the table.
        shadowOf(a).receiveResult(picker, Activity.RESULT_CANCELED, null);
        waitFor(() -> stepDetail(a, 1).equals(a.getString(R.string.detail_choose_recipients, 2)));
    }

    @Test
    public void groupsFavouritesSearchAndUnchooseAllPickTheListedNumbers() throws Exception {
        // Ann and Cid are starred, so the Favourites tab lists exactly those two.
        long ann = addContact("Ann", "Lee", true, "555-0101");
        long bob = addContact("Bob", "Ray", false, "555-0102", "555-0103");
        addContact("Cid", "Ode", true, "555-0104");
        // Friends holds Ann and Bob, three numbers in all. Empty has no members, so it has no
        // phones.
        addGroup("Friends", ann, bob);
        addGroup("Empty");
        MainNewActivity a = openTab();
        clickStep(a, 1);
        SelectRecipientsActivity s = Robolectric.buildActivity(SelectRecipientsActivity.class,
                shadowOf(a).getNextStartedActivityForResult().intent).setup().get();

        // Groups tab: only groups with phones are listed; the first child row picks the whole group.
        SelectFromAllGroupsActivity groups = tab(s, "groups", SelectFromAllGroupsActivity.class);
        ExpandableListView gl = groups.findViewById(R.id.listview);
        waitFor(() -> gl.getExpandableListAdapter() != null);
        // Of the two groups, only Friends has phones, so the adapter lists one group.
        assertEquals(1, gl.getExpandableListAdapter().getGroupCount());
        gl.expandGroup(0);
        // Children load after expanding, so the main looper is run inside the wait. Four children
        // are the whole-group row plus Ann's one number and Bob's two.
        waitFor(() -> { idle(); return gl.getExpandableListAdapter().getChildrenCount(0) == 4; });
        View all = gl.getExpandableListAdapter().getChildView(0, 0, false, null, gl);
        // The packed child position is turned into the list's flat position, which
        // performItemClick needs.
        gl.performItemClick(all, gl.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        // Picking the whole group selects all 3 of its numbers.
        assertEquals(3, MyApp.getSelectedRecipients().getRecipientsCount());

        // Favourites tab: choose all and unchoose all act on the starred numbers only.
        SelectFromFavoritesContactsActivity fav = tab(s, "favorites", SelectFromFavoritesContactsActivity.class);
        assertEquals(2, ((ListView) fav.findViewById(R.id.listview)).getCount());
        shadowOf(s).clickMenuItem(R.id.action_choose_all);
        idle();
        // After choose all, Cid's number joins the three from Friends, giving 4.
        assertTrue(MyApp.getSelectedRecipients().isSelected(0, "5550104"));
        shadowOf(s).clickMenuItem(R.id.action_unchoose_all);
        idle();
        // Unchoose all drops only the starred numbers, Ann's and Cid's, so 4 less 2 leaves Bob's
        // 2.
        assertEquals(2, MyApp.getSelectedRecipients().getRecipientsCount());

        // All-contacts tab: the search narrows the list, and choose all picks what is listed.
        SelectFromAllContactsActivity contacts = tab(s, "contacts", SelectFromAllContactsActivity.class);
        // A RoboMenu is filled through onCreateOptionsMenu to reach the SearchView action view,
        // which clickMenuItem does not expose.
        RoboMenu menu = new RoboMenu(s);
        s.onCreateOptionsMenu(menu);
        ((SearchView) menu.findItem(R.id.menu_search).getActionView()).setQuery("Cid", true);
        idle();
        assertEquals(1, ((ListView) contacts.findViewById(R.id.listview)).getCount());
        shadowOf(s).clickMenuItem(R.id.action_choose_all);
        idle();
        // Choose all adds only the one listed row, Cid's, to the 2 already chosen, making 3.
        assertEquals(3, MyApp.getSelectedRecipients().getRecipientsCount());
        assertTrue(MyApp.getSelectedRecipients().isSelected(0, "5550104"));
    }

    long addGroup(String title, long... members) {
        ContentValues v = new ContentValues();
        v.put(ContactsContract.Groups.TITLE, title);
        long id = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, v));
        // Each member becomes a GroupMembership data row keyed by its raw contact id. With no
        // members, as for "Empty", the group has no data rows at all.
        for (long m : members) {
            v = new ContentValues();
            v.put(ContactsContract.Data.RAW_CONTACT_ID, m);
            v.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
            v.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, id);
            app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
        }
        return id;
    }

    // ------------------------------------------------------------- 2. compose

    @Test
    public void composeWithATagAndATemplateSetsTheMessage() throws Exception {
        ExcelSMSDBHelper db = ExcelSMSDBHelper.Shared(app);
        // The template text starts with a space, so inserting it after "{FirstName}" gives "Hi
        // {FirstName} see our sale".
        long template = db.createTemplate(new SMSTemplateObject(0, "Sale", " see our sale"));
        long group = db.createTemplateGroup(new SMSTemplateGroupObject(0, "Offers"));
        // The template must belong to the group for the group's template list to show it.
        db.addTemplateGroupMember(group, template);
        MainNewActivity a = openTab();
        clickStep(a, 2);
        Intent edit = shadowOf(a).getNextStartedActivityForResult().intent;
        EditMessageActivity e = Robolectric.buildActivity(EditMessageActivity.class, edit).setup().get();
        EditText body = e.findViewById(R.id.EditMessageBody);
        body.setText("Hi ");
        // The cursor is put at 3, the end of "Hi ", which is where the tag is inserted.
        body.setSelection(3);

        e.findViewById(R.id.ButtonAddATag).performClick();
        // The tag list is the first child of the dialog's custom view. Position 1 inserts
        // {FirstName}, as the next assertion shows.
        ListView tags = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0);
        tags.performItemClick(null, 1, 1);
        assertEquals("Hi {FirstName}", body.getText().toString());

        e.findViewById(R.id.ButtonTemplate).performClick();
        Intent groupsIntent = shadowOf(e).getNextStartedActivityForResult().intent;
        SMSTemplateGroupChooseActivity g = Robolectric.buildActivity(SMSTemplateGroupChooseActivity.class, groupsIntent).setup().get();
        ListView gl = g.findViewById(R.id.listview);
        gl.performItemClick(null, 1, 1);
        Intent templatesIntent = shadowOf(g).getNextStartedActivityForResult().intent;
        SMSTemplateChooseActivity t = Robolectric.buildActivity(SMSTemplateChooseActivity.class, templatesIntent).setup().get();
        ListView tl = t.findViewById(R.id.listview);
        // The one template added to the group is the only row listed.
        assertEquals(1, tl.getCount());
        tl.performItemClick(null, 0, 0);
        assertTrue(t.isFinishing());
        // The chained results are delivered by hand. The template chooser's result goes to the
        // group chooser, which finishes and forwards its own result to the editor, and only then
        // does the body change.
        shadowOf(g).receiveResult(templatesIntent, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
        assertTrue(g.isFinishing());
        shadowOf(e).receiveResult(groupsIntent, shadowOf(g).getResultCode(), shadowOf(g).getResultIntent());
        assertEquals("Hi {FirstName} see our sale", body.getText().toString());

        e.findViewById(R.id.ButtonDone).performClick();
        shadowOf(a).receiveResult(edit, Activity.RESULT_CANCELED, null);
        waitFor(() -> stepDetail(a, 2).equals("Hi {FirstName} see our sale"));
    }

    // ------------------------------------------------------------- 3. preview

    @Test
    public void previewStepsThroughEachRecipientsOwnMessage() throws Exception {
        addContact("Ann", "Lee", false, "5550101");
        addContact("Bob", "Ray", false, "5550102");
        MainNewActivity a = openTab();
        choose(a, "5550101", "5550102");
        compose(a, "Hi {FirstName}");
        clickStep(a, 3);
        AlertDialog d = latestDialog();
        // The positive button advances the same dialog to the next recipient, so its message is
        // read again after the click.
        String first = shadowOf(d).getMessage().toString();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String second = shadowOf(d).getMessage().toString();
        // The order of the recipients is not fixed, so the checks look for both messages in the
        // joined text.
        String both = first + "\n" + second;
        // The first page starts with "1/2, " (recipient 1 of 2) and its message-part count, 1 for
        // a short text such as "Hi Ann".
        assertTrue(first, first.startsWith("1/2, " + a.getString(R.string.n_messages, 1) + "\n"));
        assertTrue(both, both.contains("5550101\nHi Ann\n") && both.contains("5550102\nHi Bob\n"));
        // A positive click on the last recipient closes the preview.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(!d.isShowing());
    }

    // ------------------------------------------------------------- 4. send now

    @Test
    public void sendNowSendsEachPersonalisedSmsAndKeepsTheResults() throws Exception {
        AppSharedPrefs.setSMSTransmissionSpeed(app, 0f);
        addContact("Ann", "Lee", false, "5550101");
        addContact("Bob", "Ray", false, "5550102");
        MainNewActivity a = openTab();
        choose(a, "5550101", "5550102");
        compose(a, "Hi {FirstName}");
        ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
        radio.clearLastSentTextMessageParams();

        // The first SMS is answered OK and the second with a generic failure, so the detail shows
        // 1 sent and 1 failed.
        String detail = send(a, Activity.RESULT_OK, SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertEquals(a.getString(R.string.sent_sms_result_message, 1, 1, 0), detail);
        Map<String, Integer> results = sendResults(app);
        assertEquals(2, results.size());
        assertTrue(results.containsValue(-1) && results.containsValue(SmsManager.RESULT_ERROR_GENERIC_FAILURE));
        // Which recipient went first is not fixed, so the number that got -1 (RESULT_OK) is found,
        // and its expected text is chosen from it.
        String sentTo = results.get("5550101") == -1 ? "5550101" : "5550102";
        String text = sentTo.equals("5550101") ? "Hi Ann" : "Hi Bob";
        ExcelSMSDBHelper db = ExcelSMSDBHelper.Shared(app);
        assertTrue(db.sentSMS_Exist(sentTo, text));
        // Only the successful SMS is recorded in the sent SMS table.
        assertEquals(1, db.sentSMS_TotalCount());
        // The success counter, and so the Lite quota shown in the footer, moves by the parts sent.
        assertEquals(1, AppSharedPrefs.getTotalSuccessSMS(app));
        assertEquals(a.getString(R.string.note_lite_limit_click_here, 999),
                ((TextView) fragment(a).getView().findViewById(R.id.textNotes)).getText().toString());
        // A copy of each SMS goes to the Sent box, marked complete or failed.
        Cursor sentBox = app.getContentResolver().query(Uri.parse("content://sms/sent"), null, null, null, "status");
        assertEquals(2, sentBox.getCount());
        sentBox.close();
        // A run that finishes leaves no state file. The resume test relies on the file existing
        // while a run is under way.
        assertTrue(!new File(AppSharedPrefs.getDefaultExportFolder(app), "contactssms_states.dat").exists());
    }

    @Test
    public void sendNowSkipsDoNotTextAndDuplicateNumbersWithTheirCodes() throws Exception {
        AppSharedPrefs.setSMSTransmissionSpeed(app, 0f);
        addContact("Ann", "Lee", false, "5550101");
        addContact("Bob", "Ray", false, "5550102");
        addContact("Cid", "Ode", false, "5550103");
        ExcelSMSDBHelper db = ExcelSMSDBHelper.Shared(app);
        // The do-not-text entry is stored with dashes and still matches "5550101".
        db.createDNC(new DoNotTextObject(0, "555-0101", "asked"));
        // Bob was already sent this exact text, so his number is a duplicate.
        db.sentSMS_Add("5550102", "Hi Bob");
        MainNewActivity a = openTab();
        choose(a, "5550101", "5550102", "5550103");
        compose(a, "Hi {FirstName}");

        // Only Cid's SMS reaches the radio, so one code is given. The counts are 1 sent, 2 not
        // sent and 0.
        assertEquals(a.getString(R.string.sent_sms_result_message, 1, 2, 0), send(a, Activity.RESULT_OK));
        SelectedRecipientsObject r = MyApp.getSelectedRecipients();
        // The code asserted for the do-not-text number is 98, for the duplicate 99, and -1
        // (RESULT_OK) for the one SMS that was sent.
        assertEquals(98, r.getRecipient("5550101").sendMessageResultCode);
        assertEquals(99, r.getRecipient("5550102").sendMessageResultCode);
        assertEquals(-1, r.getRecipient("5550103").sendMessageResultCode);
    }

    @Test
    public void sendNowIsRefusedOverTheLiteQuotaAndTheAdGrantsNothing() throws Exception {
        addContact("Ann", "Lee", false, "5550101");
        MainNewActivity a = openTab();
        // The success count is set equal to the limit after the tab has opened, leaving 0 messages
        // of quota.
        AppSharedPrefs.setTotalSuccessSMS(app, AppSharedPrefs.getSuccessSMSLimit(app));
        choose(a, "5550101");
        compose(a, "Hi");
        clickStep(a, 4);
        AlertDialog d = latestDialog();
        // Instead of sending, step 4 shows a dialog offering the reward video with 0 messages
        // left.
        assertEquals(a.getString(R.string.note_lite_limit_click_watch_video, 0), shadowOf(d).getMessage().toString());
        // Loading the ad fails under Robolectric, so a toast appears, the limit stays 0 and no SMS
        // is handed to the radio.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(a.getString(R.string.load_reward_video_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, AppSharedPrefs.getTotalSMSLimit(app));
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    @Test
    public void sendNowOverTheHourlyLimitIsSlowedToTheLimit() throws Exception {
        AppSharedPrefs.setSMSTransmissionSpeed(app, 1f);
        // The outgoing limit of one SMS an hour, at speed 1, is what paces the run.
        AppSharedPrefs.setSMSDefaultSMSOutgoingLimit(app, 1);
        addContact("Ann", "Lee", false, "5550101");
        addContact("Bob", "Ray", false, "5550102");
        MainNewActivity a = openTab();
        choose(a, "5550101", "5550102");
        compose(a, "Hi");
        clickStep(a, 4);
        // One SMS an hour: the two take two hours, and the first goes out at once.
        TextView note = fragment(a).getView().findViewById(R.id.headerNote);
        assertEquals(a.getString(R.string.messages_and_elapsedtime, 2, "2:00"), note.getText().toString());
        ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
        // The first SMS is handed to the radio without waiting.
        waitFor(() -> radio.getLastSentTextMessageParams() != null);
        radio.getLastSentTextMessageParams().getSentIntent().send(app, Activity.RESULT_OK, null);
        radio.clearLastSentTextMessageParams();
        // After the first is answered, a short wait shows that the second is held back for its
        // hour.
        Thread.sleep(300);
        idle();
        assertNull(radio.getLastSentTextMessageParams());
        // Cancel, and wake the send thread from each of its pauses until the run lets go of the lock.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The send thread is interrupted on every poll because it may pause again after each wake.
        // The wait ends only once AccessSemaphore can be taken, that is, once the run has let go
        // of it.
        waitFor(() -> {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getClass().getName().endsWith("SendFromContactsFragment$SendThread")) t.interrupt();
            }
            return new AccessSemaphore().canAccess();
        });
        // After the cancel, the second SMS never reaches the radio.
        assertNull(radio.getLastSentTextMessageParams());
    }

    @Test
    public void sendNowWithTheSmsPermissionDeniedSendsNothing() throws Exception {
        AppSharedPrefs.setSMSTransmissionSpeed(app, 0f);
        // SEND_SMS is revoked after setUp granted it, so step 4 has to ask for it.
        shadowOf(app).denyPermissions("android.permission.SEND_SMS");
        addContact("Ann", "Lee", false, "5550101");
        MainNewActivity a = openTab();
        choose(a, "5550101");
        compose(a, "Hi");
        clickStep(a, 4);
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(Arrays.asList("android.permission.SEND_SMS"), Arrays.asList(asked.requestedPermissions));
        // The denial is delivered straight to the activity with the request code it asked with.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // Time and a looper pass are given to any send that might still start, before the checks
        // that nothing went out.
        Thread.sleep(200);
        idle();
        assertEquals(a.getString(R.string.some_permission_denied), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    @Test
    public void tagsAreReplacedFromTheContactsFields() throws Exception {
        long id = addContact("Ann", "Lee", false, "5550101");
        ContentValues v = new ContentValues();
        v.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        v.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
        // The "$1" in the company name checks that field text is put into the message literally,
        // with no regex group-reference handling.
        v.put(ContactsContract.CommonDataKinds.Organization.COMPANY, "Acme $1");
        v.put(ContactsContract.CommonDataKinds.Organization.TITLE, "Chief");
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
        MainNewActivity a = openTab();
        RecipientObject r = new RecipientObject((int) id, "5550101");
        // Tags match regardless of case ({fullname}, {LASTNAME}). An unknown tag such as {Other}
        // is left as it is. With no nickname, {NickOrFirstName} falls back to the first name.
        MyApp.setMessageBody("{fullname}|{FirstName}|{LASTNAME}|{NickOrFirstName}|{Company}|{JobTitle}|{Other}");
        assertEquals("Ann Lee|Ann|Lee|Ann|Acme $1|Chief|{Other}", fragment(a).personalizedMessage(r));

        v = new ContentValues();
        v.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        // Once a Nickname row exists, both nickname tags give "Annie".
        v.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
        v.put(ContactsContract.CommonDataKinds.Nickname.NAME, "Annie");
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
        MyApp.setMessageBody("{NickName}/{NickOrFirstName}");
        assertEquals("Annie/Annie", fragment(a).personalizedMessage(r));
    }

    // ------------------------------------------------------------- 5. save, 6. schedule

    @Test
    public void saveWritesTheListAndAfterASendItsResultFile() throws Exception {
        AppSharedPrefs.setSMSTransmissionSpeed(app, 0f);
        // Waiting for delivery makes the app attach delivery intents, which send() then answers.
        AppSharedPrefs.setSentSMSWaitForDelivery(app, true);
        addContact("Ann", "Lee", false, "5550101");
        MainNewActivity a = openTab();
        choose(a, "5550101");
        compose(a, "Hi {FirstName}");
        send(a, Activity.RESULT_OK);
        save(a, "party");

        File folder = new File(AppSharedPrefs.getDefaultExportFolder(app));
        // In the saved list, row 0 cell 1 holds the message as written, with its tag. From row 3
        // on, the rows hold recipients, with the first name in column 1 and the number in column
        // 10.
        Sheet list = new HSSFWorkbook(new FileInputStream(new File(folder, "party.xls"))).getSheetAt(0);
        assertEquals("Hi {FirstName}", list.getRow(0).getCell(1).getStringCellValue());
        assertEquals("Ann", list.getRow(3).getCell(1).getStringCellValue());
        assertEquals("5550101", list.getRow(3).getCell(10).getStringCellValue());
        // A send happened before saving, so a "_result" workbook is written beside the list, with
        // the SendResult heading in row 2, column 12.
        Sheet result = new HSSFWorkbook(new FileInputStream(new File(folder, "party_result.xls"))).getSheetAt(0);
        assertEquals("SendResult", result.getRow(2).getCell(12).getStringCellValue());
        assertEquals("OK", result.getRow(3).getCell(12).getStringCellValue());
        assertEquals("OK", result.getRow(3).getCell(17).getStringCellValue());
    }

    @Test
    public void scheduleAfterSavingStoresTheTaskAndItsAlarm() throws Exception {
        addContact("Ann", "Lee", false, "5550101");
        MainNewActivity a = openTab();
        choose(a, "5550101");
        compose(a, "Hi {FirstName}");
        // Step 6 refuses to schedule an unsaved list and shows a toast.
        clickStep(a, 6);
        assertEquals(a.getString(R.string.save_messages_first), ShadowToast.getTextOfLatestToast());
        save(a, "later");

        clickStep(a, 6);
        Intent schedule = shadowOf(a).getNextStartedActivityForResult().intent;
        // The schedule editor is given the saved file's name with its extension.
        assertEquals("later.xls", schedule.getStringExtra("sourcefilename"));
        EditScheduleActivity e = Robolectric.buildActivity(EditScheduleActivity.class, schedule).setup().get();
        // Commit asks for a confirmation, and its positive button stores the task and finishes the
        // editor.
        e.findViewById(R.id.commit).performClick();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(e.isFinishing());
        List<ScheduleObject> tasks = ExcelSMSDBHelper.Shared(app).fetchAllTasks();
        assertEquals(1, tasks.size());
        // The task keeps the absolute path of the file in the export folder.
        assertEquals(new File(AppSharedPrefs.getDefaultExportFolder(app), "later.xls").getAbsolutePath(), tasks.get(0).mSMSSourceFilePath);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The alarm's pending intent carries the stored task's id in its "taskid" extra.
        assertEquals(tasks.get(0).mTaskId, shadowOf(alarm.operation).getSavedIntent().getLongExtra("taskid", 0));
        shadowOf(a).receiveResult(schedule, Activity.RESULT_OK, null);
    }

    // ------------------------------------------------------------- 7. resume

    @Test
    public void aCutOffSendResumesFromItsSavedStateAndSendsOnlyWhatIsLeft() throws Exception {
        AppSharedPrefs.setSMSTransmissionSpeed(app, 0f);
        addContact("Ann", "Lee", false, "5550101");
        addContact("Bob", "Ray", false, "5550102");
        MainNewActivity a = openTab();
        choose(a, "5550101", "5550102");
        compose(a, "Hi {FirstName}");
        File state = new File(AppSharedPrefs.getDefaultExportFolder(app), "contactssms_states.dat");
        File copy = new File(state.getPath() + ".copy");
        // The run is cut off after its first SMS: its state file and first result are what is left.
        clickStep(a, 4);
        ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
        waitFor(() -> radio.getLastSentTextMessageParams() != null);
        String first = radio.getLastSentTextMessageParams().getDestinationAddress();
        radio.getLastSentTextMessageParams().getSentIntent().send(app, Activity.RESULT_OK, null);
        radio.clearLastSentTextMessageParams();
        // Once the first result is stored, the state file is copied. The copy is the state after
        // one SMS.
        waitFor(() -> sendResults(app).size() == 1);
        Files.copy(state.toPath(), copy.toPath());
        waitFor(() -> radio.getLastSentTextMessageParams() != null);
        // The second SMS fails, the run ends and it deletes its state file.
        radio.getLastSentTextMessageParams().getSentIntent().send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        radio.clearLastSentTextMessageParams();
        waitFor(() -> !state.exists());
        // Putting the copy back makes it look as if the run was cut off right after its first SMS.
        Files.move(copy.toPath(), state.toPath());

        // The statics are cleared, so the resumed run must rebuild its recipients and message from
        // the saved state.
        MyApp.setSelectedRecipients(new SelectedRecipientsObject());
        MyApp.setMessageBody("");
        // Opening the tab again is enough to resume; no step is clicked.
        MainNewActivity b = openTab();
        waitFor(() -> radio.getLastSentTextMessageParams() != null);
        ShadowSmsManager.TextSmsParams p = radio.getLastSentTextMessageParams();
        // Only the recipient not yet sent is sent again, with their own personalised text.
        assertTrue(!first.equals(p.getDestinationAddress()));
        assertEquals(first.equals("5550101") ? "Hi Bob" : "Hi Ann", p.getText());
        radio.clearLastSentTextMessageParams();
        p.getSentIntent().send(app, Activity.RESULT_OK, null);
        // The final counts are 2 sent and 0 failed: the first result from the restored state plus
        // this one.
        waitFor(() -> stepDetail(b, 4).equals(b.getString(R.string.sent_sms_result_message, 2, 0, 0)));
        assertNull(radio.getLastSentTextMessageParams());
    }

    // ------------------------------------------------------------- 8. Lite footer

    @Test
    public void liteFooterOffersTheRewardAdWhichGrantsNothing() throws Exception {
        MainNewActivity a = openTab();
        // The footer shows the Lite limit read from preferences.
        int limit = AppSharedPrefs.getSuccessSMSLimit(app);
        TextView note = fragment(a).getView().findViewById(R.id.textNotes);
        assertEquals(a.getString(R.string.note_lite_limit_click_here, limit), note.getText().toString());
        // Clicking tries to load the reward ad. Under Robolectric this fails with a toast, leaves
        // the limit unchanged and starts no activity.
        note.performClick();
        idle();
        assertEquals(a.getString(R.string.load_reward_video_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(limit, AppSharedPrefs.getSuccessSMSLimit(app));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void liteFooterOfAWhiteLabelBuildGoesToTheLicenceCheck() throws Exception {
        // The white-label flag is static, so it is reset in finally to keep it from leaking into
        // other tests.
        MyApp.is_whitelabel_app = true;
        try {
            MainNewActivity a = openTab();
            TextView note = fragment(a).getView().findViewById(R.id.textNotes);
            // A white-label build shows MyApp.LITE_RECIPIENT_MAXCOUNT in the footer, and its click
            // starts CheckLicenseActivity instead of the ad.
            assertEquals(a.getString(R.string.note_lite_limit_click_here, MyApp.LITE_RECIPIENT_MAXCOUNT), note.getText().toString());
            note.performClick();
            assertEquals(CheckLicenseActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        } finally {
            MyApp.is_whitelabel_app = false;
        }
    }
}
