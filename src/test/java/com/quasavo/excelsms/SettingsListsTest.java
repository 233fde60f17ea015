/*
 * Robolectric tests drive the template, do-not-text and file-browser screens through their own
 * views, menus and dialogs, then check the results in the shared database and on disk. Each test
 * either opens a screen from the main activity's preference fragment through openFromSettings and
 * follows each started intent with startNext, or seeds the database and builds the list activity
 * directly. Every click helper runs the main looper afterwards, and background export and import
 * work is awaited by polling the latest dialog. setUp makes sure the default export folder exists,
 * since exports write there and imports and the browser read from it.
 */
package com.quasavo.excelsms;

import static com.quasavo.excelsms.SettingsTest.clickRow;
import static com.quasavo.excelsms.TestPhone.idle;
import static com.quasavo.excelsms.TestPhone.latestAlert;
import static com.quasavo.excelsms.TestPhone.startNext;
import static com.quasavo.excelsms.TestPhone.waitFor;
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
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quasavo.excelsms.fragments.AppPreferenceFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The list screens behind Settings rows: SMS templates, the do-not-text list and the file browser.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsListsTest {
    private Application app;
    /**
     * The app's default export folder; test files are written here so the file choosers and the
     * browser list them.
     */
    private File folder;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        folder = new File(AppSharedPrefs.getDefaultExportFolder(app));
        // mkdirs is a no-op when the folder already exists, so repeated tests can share it.
        folder.mkdirs();
    }

    @After
    public void tearDown() {
        // Closes the helper shared by the screens and the test once each test ends.
        ExcelSMSDBHelper.Shared(app).close();
    }

    /**
     * Returns the same shared helper the screens use, so assertions see the rows the screens
     * wrote.
     */
    private ExcelSMSDBHelper db() {
        return ExcelSMSDBHelper.Shared(app);
    }

    // ---- SMS templates ----

    @Test
    public void templateGroupsAndTemplatesAreAddedEditedAndDeleted() {
        openFromSettings("pref_key_manage_smstemplate");
        SMSTemplateGroupListActivity groups = (SMSTemplateGroupListActivity) startNext(SMSTemplateGroupListActivity.class);
        ListView groupList = groups.findViewById(R.id.listview);
        // The last row of the group list opens the add-group dialog that addGroupNamed fills in.
        clickLast(groupList);
        addGroupNamed("Promo");
        assertNotNull(db().getTemplateGroupByName("Promo"));
        // a name already taken is refused and the dialog stays
        clickLast(groupList);
        // "promo" differs from the stored "Promo" only in case, yet the toast shows the name
        // counts as taken.
        AlertDialog again = addGroupNamed("promo");
        assertEquals(String.format(app.getString(R.string.groupname_exist), "promo"), ShadowToast.getTextOfLatestToast());
        assertTrue(again.isShowing());
        again.dismiss();
        // Only the first group was stored, so the refused name added no row.
        assertEquals(1, db().fetchAllTemplateGroups().size());

        // the group's screen, then "add" with the group preselected
        clickAt(groupList, 1);
        // The row click only records the intent, so the group screen is built from it by hand on
        // the next line.
        Intent toGroup = shadowOf(app).getNextStartedActivity();
        assertEquals("Promo", toGroup.getStringExtra("groupName"));
        SMSTemplateListActivity templates = Robolectric.buildActivity(SMSTemplateListActivity.class, toGroup).setup().get();
        shadowOf(templates).clickMenuItem(R.id.action_template_list_add);
        SMSTemplateEditActivity edit = (SMSTemplateEditActivity) startNext(SMSTemplateEditActivity.class);
        // The spinner shows the group whose screen started the edit.
        assertEquals("Promo", ((Spinner) edit.findViewById(R.id.spinner_template_groups)).getSelectedItem().toString());
        ((EditText) edit.findViewById(R.id.edit_template_name)).setText("Hello");
        ((EditText) edit.findViewById(R.id.edit_template_message_body)).setText("Hi {Name}");
        click(edit.findViewById(R.id.save));
        assertTrue(edit.isFinishing());
        // The group's id is read back to list its members, since the edit screen stored the link.
        long groupId = db().getTemplateGroupByName("Promo").mGroupId;
        List<Long> inGroup = db().fetchTemplatesInGroup(groupId);
        assertEquals(1, inGroup.size());
        assertEquals("Hi {Name}", db().getTemplate(inGroup.get(0)).mMessage);
        // Simulates the edit screen returning RESULT_OK to the list, which is what makes it
        // reload; without this the adapter would still be empty.
        shadowOf(templates).receiveResult(edit.getIntent(), Activity.RESULT_OK, edit.getIntent());
        ListView templateList = templates.findViewById(R.id.listview);
        assertEquals(1, templateList.getAdapter().getCount());

        // edit it
        clickAt(templateList, 0);
        edit = (SMSTemplateEditActivity) startNext(SMSTemplateEditActivity.class);
        assertEquals("Hi {Name}", ((EditText) edit.findViewById(R.id.edit_template_message_body)).getText().toString());
        ((EditText) edit.findViewById(R.id.edit_template_message_body)).setText("Hello {Name}");
        click(edit.findViewById(R.id.save));
        // Saving an opened template updates the same row id rather than adding a second template.
        assertEquals("Hello {Name}", db().getTemplate(inGroup.get(0)).mMessage);

        // delete it, then the empty group
        clickAt(templateList, 0);
        edit = (SMSTemplateEditActivity) startNext(SMSTemplateEditActivity.class);
        shadowOf(edit).clickMenuItem(R.id.action_edit_template_delete);
        assertNull(db().getTemplate(inGroup.get(0)));
        shadowOf(templates).receiveResult(edit.getIntent(), Activity.RESULT_OK, edit.getIntent());
        assertEquals(0, templateList.getAdapter().getCount());
        // Deleting the group also finishes its screen.
        shadowOf(templates).clickMenuItem(R.id.action_template_list_delete_group);
        assertTrue(templates.isFinishing());
        assertNull(db().getTemplateGroupByName("Promo"));
    }

    @Test
    public void templatesExportToXlsAndImportBack() {
        SMSTemplateGroupObject group = new SMSTemplateGroupObject(0, "Promo");
        // The 0 passed in is replaced by the id createTemplateGroup returns, which the membership
        // link below needs.
        group.mGroupId = db().createTemplateGroup(group);
        long hi = db().createTemplate(new SMSTemplateObject(0, "Hello", "Offer", "Hi {Name}"));
        db().addTemplateGroupMember(group.mGroupId, hi);
        // This template belongs to no group and has an empty subject, so the import must bring
        // back ungrouped templates too.
        db().createTemplate(new SMSTemplateObject(0, "Bye", "", "Bye {Name}"));
        SMSTemplateGroupListActivity screen = Robolectric.buildActivity(SMSTemplateGroupListActivity.class).setup().get();

        shadowOf(screen).clickMenuItem(R.id.action_template_group_list_export);
        File file = new File(folder, "smstemplates.xls");
        // The export runs behind a spinner; the message box that replaces it names the full path
        // of the written file.
        assertEquals(String.format(app.getString(R.string.export_templates_success), file.getAbsolutePath()), waitForAnswer());
        // "send" shares the file
        click(latestAlert().getButton(AlertDialog.BUTTON_NEGATIVE));
        // The negative button is the one that sends, and it starts a multi-file share intent.
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertTrue(((Uri) share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0)).getPath().endsWith("smstemplates.xls"));

        shadowOf(screen).clickMenuItem(R.id.action_template_group_list_delete_all);
        // The positive button confirms deleting every template.
        click(latestAlert().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(0, db().fetchAllTemplates().size());

        shadowOf(screen).clickMenuItem(R.id.action_template_group_list_import);
        // The import menu shows a chooser of files in the folder; picking the row by its text
        // starts the import.
        clickRow(latestAlert(), "smstemplates.xls");
        waitForSpinnerGone();
        assertEquals(2, db().fetchAllTemplates().size());
        SMSTemplateGroupObject promo = db().getTemplateGroupByName("Promo");
        // Only "Hello" was linked to Promo before export, so only it is a member after import.
        List<Long> inGroup = db().fetchTemplatesInGroup(promo.mGroupId);
        assertEquals(1, inGroup.size());
        SMSTemplateObject back = db().getTemplate(inGroup.get(0));
        assertEquals("Hello", back.mTitle);
        assertEquals("Offer", back.mSubject);
        assertEquals("Hi {Name}", back.mMessage);
        // the list shows All templates, Promo and the add row
        assertEquals(3, ((ListView) screen.findViewById(R.id.listview)).getAdapter().getCount());

        // importing the same file again adds nothing
        shadowOf(screen).clickMenuItem(R.id.action_template_group_list_import);
        clickRow(latestAlert(), "smstemplates.xls");
        waitForSpinnerGone();
        assertEquals(2, db().fetchAllTemplates().size());
    }

    @Test
    public void importOfAFileThatIsNoWorkbookIsRefused() throws Exception {
        // A CSV text saved under an .xls name, so the workbook reader must refuse it.
        writeText(new File(folder, "bad.xls"), "Group,Name,Message\nPromo,Hi,Hello\n");
        SMSTemplateGroupListActivity templates = Robolectric.buildActivity(SMSTemplateGroupListActivity.class).setup().get();
        shadowOf(templates).clickMenuItem(R.id.action_template_group_list_import);
        clickRow(latestAlert(), "bad.xls");
        waitForSpinnerGone();
        assertEquals(String.format(app.getString(R.string.error_not_97_2003_excel), "bad.xls"), ShadowToast.getTextOfLatestToast());
        assertEquals(0, db().fetchAllTemplates().size());
        // a cell the reader can't take is named in the message by its column letters
        assertEquals("Z", templates.colNameInExcel(25));
        assertEquals("AB", templates.colNameInExcel(27));

        // Clearing toasts keeps the next assertion from passing on the toast already shown by the
        // template import.
        ShadowToast.reset();
        // The do-not-text import reads the same bad file and must refuse it the same way.
        DoNotTextListActivity dnc = Robolectric.buildActivity(DoNotTextListActivity.class).setup().get();
        shadowOf(dnc).clickMenuItem(R.id.action_dnc_list_import);
        clickRow(latestAlert(), "bad.xls");
        waitForSpinnerGone();
        assertEquals(String.format(app.getString(R.string.error_not_97_2003_excel), "bad.xls"), ShadowToast.getTextOfLatestToast());
        assertEquals(0, db().fetchAllDNCs().size());
    }

    // ---- do-not-text list ----

    @Test
    public void doNotTextNumbersAreAddedEditedAndDeletedAndAnEmptyNumberIsRefused() {
        openFromSettings("pref_key_manage_dnc");
        DoNotTextListActivity list = (DoNotTextListActivity) startNext(DoNotTextListActivity.class);
        shadowOf(list).clickMenuItem(R.id.action_dnc_list_add);
        DoNotTextEditActivity edit = (DoNotTextEditActivity) startNext(DoNotTextEditActivity.class);
        ((EditText) edit.findViewById(R.id.edit_dnc_phonenumber)).setText("   ");
        ((EditText) edit.findViewById(R.id.edit_dnc_note)).setText("asked to stop");
        click(edit.findViewById(R.id.save));
        assertFalse(edit.isFinishing());
        assertEquals(0, db().fetchAllDNCs().size());

        ((EditText) edit.findViewById(R.id.edit_dnc_phonenumber)).setText("555-0101");
        click(edit.findViewById(R.id.save));
        assertTrue(edit.isFinishing());
        // The number was typed with a dash, yet the lookup by bare digits finds it.
        assertTrue(db().isDNCNumber("5550101"));
        shadowOf(list).receiveResult(edit.getIntent(), Activity.RESULT_OK, edit.getIntent());
        ListView rows = list.findViewById(R.id.listview);
        assertEquals(1, rows.getAdapter().getCount());
        // The row view is built through the adapter to read the note shown for the number.
        assertEquals("asked to stop", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.dnc_note)).getText().toString());

        clickAt(rows, 0);
        edit = (DoNotTextEditActivity) startNext(DoNotTextEditActivity.class);
        ((EditText) edit.findViewById(R.id.edit_dnc_phonenumber)).setText("5550202");
        click(edit.findViewById(R.id.save));
        // Editing replaces the stored number instead of adding a second entry, as the count of one
        // below confirms.
        assertFalse(db().isDNCNumber("5550101"));
        assertTrue(db().isDNCNumber("5550202"));
        assertEquals(1, db().fetchAllDNCs().size());

        clickAt(rows, 0);
        edit = (DoNotTextEditActivity) startNext(DoNotTextEditActivity.class);
        shadowOf(edit).clickMenuItem(R.id.action_edit_dnc_delete);
        assertEquals(0, db().fetchAllDNCs().size());
        shadowOf(list).receiveResult(edit.getIntent(), Activity.RESULT_OK, edit.getIntent());
        assertEquals(0, rows.getAdapter().getCount());
    }

    @Test
    public void doNotTextListExportsToXlsAndImportsBack() {
        // Two numbers with distinct notes, so the import can be checked to keep each note with its
        // number.
        db().createDNC(new DoNotTextObject(0, "5550101", "ann"));
        db().createDNC(new DoNotTextObject(0, "5550102", "bob"));
        DoNotTextListActivity list = Robolectric.buildActivity(DoNotTextListActivity.class).setup().get();

        shadowOf(list).clickMenuItem(R.id.action_dnc_list_export);
        File file = new File(folder, "donottext.xls");
        // The export ends with a message box naming the full path of donottext.xls in the export
        // folder.
        assertEquals(String.format(app.getString(R.string.export_dnc_success), file.getAbsolutePath()), waitForAnswer());

        shadowOf(list).clickMenuItem(R.id.action_dnc_list_delete_all);
        click(latestAlert().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(0, db().fetchAllDNCs().size());

        shadowOf(list).clickMenuItem(R.id.action_dnc_list_import);
        clickRow(latestAlert(), "donottext.xls");
        waitForSpinnerGone();
        assertEquals(2, db().fetchAllDNCs().size());
        // The note comes back attached to its own number after the round trip.
        assertEquals("bob", db().getDNCByNumber("5550102").mNote);
        assertEquals(2, ((ListView) list.findViewById(R.id.listview)).getAdapter().getCount());
    }

    // ---- file browser ----

    @Test
    public void filesAreListedSortedViewedSentCopiedRenamedAndDeleted() throws Exception {
        // Ages in seconds fix the date order: a is oldest, z newest among the listed files, giving
        // newest first z, b, a.
        File a = newFile("a.xls", 3000);
        File b = newFile("b.xlsx", 2000);
        File z = newFile("z.zip", 1000);
        // A .txt file is written only to show the browser skips it.
        newFile("notes.txt", 1000);
        File sub = new File(folder, "old");
        sub.mkdirs();
        openFromSettings("pref_key_view_files");
        // the sample workbooks that the start copies aside, the folder holds just these
        for (File sample : folder.listFiles((dir, name) -> name.startsWith("sample"))) assertTrue(sample.delete());
        // The sample files are deleted before the browser screen is built, so its list holds only
        // the test's entries.
        FilesListActivity screen = (FilesListActivity) startNext(FilesListActivity.class);
        ListView list = screen.findViewById(R.id.listview);
        // folders first, then files newest first; .txt is not listed
        assertEquals(List.of(sub, z, b, a), files(list));
        // The count covers files only: three files are listed beside one folder.
        assertEquals(String.format(app.getString(R.string.files_count), 3), ((TextView) screen.findViewById(R.id.message)).getText().toString());

        shadowOf(screen).clickMenuItem(R.id.file_order_name);
        // The first name sort is ascending, a, b, z, with the folder still first.
        assertEquals(List.of(sub, a, b, z), files(list));
        assertEquals(app.getString(R.string.file_order_name_asc), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.file_order_name);
        // Choosing the same order again flips it to descending.
        assertEquals(List.of(sub, z, b, a), files(list));
        // the other order starts ascending: oldest first
        shadowOf(screen).clickMenuItem(R.id.file_order_date);
        assertEquals(List.of(sub, a, b, z), files(list));

        // Adapter positions include header rows, which files() skips, so the header count is added
        // back to click the right row.
        int rowOfA = files(list).indexOf(a) + list.getHeaderViewsCount();
        clickAt(list, rowOfA);
        clickRow(latestAlert(), app.getString(R.string.action_view_file));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().getPath().endsWith("/a.xls"));

        clickAt(list, rowOfA);
        clickRow(latestAlert(), app.getString(R.string.action_send_file));
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/a.xls"));

        clickAt(list, rowOfA);
        clickRow(latestAlert(), app.getString(R.string.action_copy_file));
        // The copy takes the name with " copy" before the extension and is listed at once.
        assertTrue(new File(folder, "a copy.xls").exists());
        assertEquals(String.format(app.getString(R.string.afile_created), "a copy.xls"), ShadowToast.getTextOfLatestToast());
        // Five entries: the folder, a, b, z and the copy.
        assertEquals(5, files(list).size());

        // The index is taken again because the copy shifted the rows.
        clickAt(list, files(list).indexOf(a) + list.getHeaderViewsCount());
        clickRow(latestAlert(), app.getString(R.string.action_rename_file));
        AlertDialog rename = latestAlert();
        ((EditText) rename.findViewById(R.id.EditFileName)).setText("list.csv");
        click(rename.getButton(AlertDialog.BUTTON_POSITIVE));
        // Changing .xls to .csv is refused with a toast and the dialog stays open, so the same
        // dialog is edited and confirmed again.
        assertEquals(app.getString(R.string.dont_change_file_extension), ShadowToast.getTextOfLatestToast());
        ((EditText) rename.findViewById(R.id.EditFileName)).setText("list.xls");
        click(rename.getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(a.exists());
        File renamed = new File(folder, "list.xls");
        assertTrue(renamed.exists());

        clickAt(list, files(list).indexOf(renamed) + list.getHeaderViewsCount());
        clickRow(latestAlert(), app.getString(R.string.action_delete_file));
        // The delete row asks for confirmation; the positive button removes the file and its row.
        click(latestAlert().getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(renamed.exists());
        assertFalse(files(list).contains(renamed));

        // into the folder and back up
        clickAt(list, list.getHeaderViewsCount());
        assertEquals(sub.getAbsolutePath() + "/", ((TextView) screen.findViewById(R.id.foldername)).getText().toString());
        assertEquals(app.getString(R.string.fileslist_is_empty), ((TextView) screen.findViewById(R.id.message)).getText().toString());
        // The parent control returns the list to the export folder, where b is listed again.
        click(screen.findViewById(R.id.viewparentpath));
        assertTrue(files(list).contains(b));
    }

    // ---- helpers ----

    private void openFromSettings(String key) {
        // Robolectric builds the main activity, then radio4 is clicked to bring up the tab whose
        // fragments are searched for the preference fragment.
        MainNewActivity main = Robolectric.buildActivity(MainNewActivity.class).setup().get();
        main.findViewById(R.id.radio4).performClick();
        idle();
        for (Fragment f : main.getFragmentManager().getFragments()) {
            if (f instanceof AppPreferenceFragment) {
                PreferenceScreen screen = ((AppPreferenceFragment) f).getPreferenceScreen();
                ListAdapter rows = screen.getRootAdapter();
                for (int i = 0; i < rows.getCount(); i++) {
                    if (rows.getItem(i) instanceof Preference && key.equals(((Preference) rows.getItem(i)).getKey())) {
                        // Clicking through the root adapter runs the preference's own click
                        // handling, which starts its screen; idle lets that start happen.
                        screen.onItemClick(null, null, i, 0);
                        idle();
                        return;
                    }
                }
            }
        }
        // Reached only when no preference fragment row has the key.
        fail("no row " + key);
    }

    /**
     * Returns the dialog so the caller can check it stays open after a refused name.
     */
    private AlertDialog addGroupNamed(String name) {
        AlertDialog dialog = latestAlert();
        ((EditText) dialog.findViewById(R.id.groupname)).setText(name);
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        return dialog;
    }

    private static void clickLast(ListView list) {
        // The last adapter row; with the group list that is the add row.
        clickAt(list, list.getAdapter().getCount() - 1);
    }

    private static void clickAt(ListView list, int position) {
        // The position doubles as the row id, and no view is passed; idle then runs whatever the
        // click posted.
        list.performItemClick(null, position, position);
        idle();
    }

    private static void click(android.view.View view) {
        // performClick returns false when no click listener is set, so the assertion catches
        // clicks that did nothing.
        assertTrue(view.performClick());
        idle();
    }

    private static List<File> files(ListView list) {
        List<File> files = new ArrayList<>();
        // Stops before footer rows and starts after header rows, leaving only the File items.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++)
            files.add((File) list.getAdapter().getItem(i));
        return files;
    }

    private File newFile(String name, long ageSeconds) throws Exception {
        File file = new File(folder, name);
        // The file's own name is its content, which is enough for it to be listed.
        writeText(file, name);
        // setLastModified returns false when the time can't be set, and the sort checks depend on
        // these times.
        assertTrue(file.setLastModified(System.currentTimeMillis() - ageSeconds * 1000));
        return file;
    }

    private static void writeText(File file, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes UTF-8 bytes; the stream closes even when the write fails.
            out.write(text.getBytes("UTF-8"));
        }
    }

    // Waits for the worker's spinner to be replaced by the message box; returns its message.
    private static String waitForAnswer() {
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return shadowOf(latestAlert()).getMessage().toString();
    }

    private static void waitForSpinnerGone() {
        // Done once the latest dialog isn't a spinner or the spinner is no longer showing, because
        // an import can end with only a toast and no new dialog.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
    }
}
