/*
 * Shows SMS template groups from ExcelSMSDBHelper in a list and lets the user add groups, delete
 * everything, and import or export templates as Excel sheets. The list holds the stored groups
 * sorted by name, with a pseudo-group for all templates at the top and an "add group" row at the
 * end; refreshList rebuilds it after any change. Export and import each run on a worker thread
 * that calls the native XlsFuncJNI reader or writer and then posts one result code to mHandler.
 * mHandler runs on the UI thread, where it closes the progress dialog and shows the outcome. The
 * workers hand their file paths and error text to the handler through shared fields.
 */
package com.quasavo.excelsms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.quasavo.excelcontacts.XlsFuncJNI;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data and control pass through the menu handlers, the file picker dialog and two worker threads,
 * and all results come back through mHandler.
 */
public class SMSTemplateGroupListActivity extends BaseActivity {
    private ListView mListView;
    /**
     * Backing data for the list: stored groups plus the two sentinel rows that fetchData adds, so
     * it is never empty once fetched.
     */
    private List<SMSTemplateGroupObject>	mGroups;
    /**
     * Id of the prepended pseudo-group that carries every template id; a click on it still opens
     * the template list with this id.
     */
    private static int ALL_TEMPLATES_ID = -1;
    private static int ADD_NEW_GROUP_ID = -2;
    private GroupListAdapter mAdapter;
    /**
     * Request code for SMSTemplateListActivity; onActivityResult refreshes only for this code and
     * RESULT_OK.
     */
    private static int REQUESTCODE_TEMPLATELIST = 1;
    private ProgressDialog mDialog;
    /**
     * One native Excel helper shared by both worker threads; it is usable only after onCreate has
     * loaded its library.
     */
    private XlsFuncJNI xlsFunc;
    /**
     * Result codes the worker threads post to mHandler, numbered 1 to 4 in the order export
     * success, export fail, import success, import fail.
     */
    final static int HANDLER_EXPORT_SUCCESS = 1;
    final static int HANDLER_EXPORT_FAIL    = (HANDLER_EXPORT_SUCCESS+1);
    final static int HANDLER_IMPORT_SUCCESS = (HANDLER_EXPORT_FAIL+1);
    final static int HANDLER_IMPORT_FAIL    = (HANDLER_IMPORT_SUCCESS+1);

    /**
     * Set to null when each worker starts and filled only on a failure the worker can describe; if
     * it is still null, the handler shows a generic failure string.
     */
    private String mErrorMessage;
    /**
     * Written by ExportThread before it posts success, then read on the UI thread by the success
     * dialog and by sendExportFile.
     */
    private String mExportFilePath;
    private String mExportFileName;
    /**
     * Set by the file picker just before ImportThread starts, and read by that thread to open the
     * workbook.
     */
    private String mImportFilePath;
    private String mImportFileName;

    /**
     * Created while the activity is constructed, so messages are handled on the main thread and
     * can touch views and dialogs. Each case first dismisses the spinner, if any, and clears
     * mDialog.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            String message;

            switch (msg.what) {
                // Reports the exported file's absolute path, with a button that passes the file to
                // sendExportFile.
                case HANDLER_EXPORT_SUCCESS:
                    if (null != mDialog)
                        mDialog.dismiss();
                    mDialog = null;

                    // Rebuilds the exported file from the fields ExportThread set, so those fields
                    // must hold the latest export.
                    File file = new File(mExportFilePath, mExportFileName);

                    {
                        AlertDialog dlg;
                        String string = String.format(getString(R.string.export_templates_success), file.getAbsolutePath());
                        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener () {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        };
                        // Only the second button acts; the OK listener is empty and just closes
                        // the dialog.
                        DialogInterface.OnClickListener sendListener = new DialogInterface.OnClickListener () {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sendExportFile();
                            }
                        };
                        ContextThemeWrapper ctw = new ContextThemeWrapper(SMSTemplateGroupListActivity.this, R.style.DialogTheme);
                        dlg = new AlertDialog.Builder(ctw).create();
                        dlg.setTitle(getString(R.string.action_template_group_list_export));
                        dlg.setMessage(string);
                        dlg.setButton(getString(R.string.ok), okListener);
                        dlg.setButton2(getString(R.string.send_email), sendListener);
                        dlg.show();
                    }
                    break;
                // Reaches here when genExcelFileBegin returns non-zero; that path sets no message,
                // so the generic export failure text is used.
                case HANDLER_EXPORT_FAIL:
                    if (null != mDialog)
                        mDialog.dismiss();
                    mDialog = null;

                    // Prefers the worker's detailed message, such as a bad cell address, over the
                    // generic string.
                    message = mErrorMessage;
                    if (null == message) {
                        message = getString(R.string.export_templates_fail);
                    }

                    Toast.makeText(SMSTemplateGroupListActivity.this,
                            message,  Toast.LENGTH_LONG).show();
                    break;
                // Reloads the list so that groups created during import appear with their new
                // counts.
                case HANDLER_IMPORT_SUCCESS:
                    if (null != mDialog)
                        mDialog.dismiss();
                    mDialog = null;
                    refreshList();
                    break;
                // Covers a file that will not open as Excel 97-2003, a row that cannot be read,
                // and an unsupported cell type, each with its own message from ImportThread.
                case HANDLER_IMPORT_FAIL:
                    if (null != mDialog)
                        mDialog.dismiss();
                    mDialog = null;

                    message = mErrorMessage;
                    if (null == message) {
                        message = getString(R.string.import_templates_fail);
                    }

                    Toast.makeText(SMSTemplateGroupListActivity.this,
                            message, Toast.LENGTH_LONG).show();

                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_template_group_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Deletion waits for the OK button of a cancelable confirmation dialog; cancel, back or an
        // outside touch does nothing.
        if (id == R.id.action_template_group_list_delete_all) {
            DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener () {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Refreshes right away so only the two sentinel rows remain visible.
                    ExcelSMSDBHelper.Shared(SMSTemplateGroupListActivity.this).deleteAllTemplatesAndGroups();
                    refreshList();
                }
            };
            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener () {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            };
            AlertDialog dlg;
            ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.DialogTheme);
            dlg = new AlertDialog.Builder(ctw).create();

            dlg.setMessage(getString(R.string.do_you_want_to_delete_all_templates_and_groups));
            dlg.setButton(getString(R.string.ok), deleteListener);
            dlg.setButton2(getString(R.string.cancel), cancelListener);
            dlg.setCancelable(true);
            dlg.setCanceledOnTouchOutside(true);
            dlg.setTitle(getString(R.string.action_template_group_list_delete_all));
            dlg.show();
            return true;
        } else if (id == R.id.action_template_group_list_export) {
            // The spinner cannot be cancelled, so the user waits until mHandler dismisses it on a
            // success or fail message from the thread started just below.
            ContextThemeWrapper ctw = new ContextThemeWrapper(SMSTemplateGroupListActivity.this, R.style.DialogTheme);
            mDialog = new ProgressDialog(ctw);
            mDialog.setCancelable(false);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setMessage(getString(R.string.exporting_templates));
            mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDialog.show();
            (new ExportThread()).start();
            return true;
        } else if (id == R.id.action_template_group_list_import) {
            String exportFolder = AppSharedPrefs.getDefaultExportFolder(this);
            File file = new File(exportFolder);
            selectFilesFromSD(file);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_fileslist);
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(getString(R.string.title_smstemplate));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mListView = (ListView)findViewById(R.id.listview);
        // Loads the native library before XlsFuncJNI is created, because its native methods need
        // the library loaded first.
        System.loadLibrary("javaXlsFunc");
        xlsFunc = new XlsFuncJNI();

        // Must run before the adapter is built, since the adapter takes mGroups as its list.
        fetchData();

        mAdapter = new GroupListAdapter(this,
                R.layout.template_group_listitem, mGroups);
        mListView.setAdapter(mAdapter);

        // The add-group row opens the naming dialog; every other row, including the all-templates
        // row, opens the template list for its id and name.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos,
                                    long id) {
                SMSTemplateGroupObject group = (SMSTemplateGroupObject)adapterView.getAdapter().getItem(pos);
                if (group == null)
                    return;

                if (group.mGroupId == ADD_NEW_GROUP_ID) {
                    addGroup();
                    return;
                }
                // Started for a result so that changes made in the template list come back through
                // onActivityResult and trigger a refresh.
                Intent intent = new Intent ().setClass(SMSTemplateGroupListActivity.this, SMSTemplateListActivity.class);
                intent.putExtra("groupId", group.mGroupId);
                intent.putExtra("groupName", group.mGroupName);
                startActivityForResult(intent, REQUESTCODE_TEMPLATELIST);
            }
        });
    }

    /**
     * Renders each group as its name plus, when it has templates, their count.
     */
    public class GroupListAdapter extends ArrayAdapter<SMSTemplateGroupObject> {


        private int resourceId;
        private Context mContext;

        public GroupListAdapter(Context context,
                                int textViewResourceId, List<SMSTemplateGroupObject> objects) {
            super(context, textViewResourceId, objects);
            resourceId = textViewResourceId;
            mContext = context;
        }

        /**
         * Inflates a new row layout on every call and ignores convertView, so every row gets fresh
         * views.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SMSTemplateGroupObject item = getItem(position);
                       LinearLayout itemView;

            itemView = new LinearLayout(getContext());
            String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(inflater);
            li.inflate(resourceId, itemView, true);

            TextView textviewGroupName = (TextView) itemView.findViewById(R.id.groupname);
            TextView textviewMemberCount = (TextView) itemView.findViewById(R.id.membercount);

            textviewGroupName.setText(item.mGroupName);
            // Groups with no templates, such as the add-group row, leave the count field blank
            // instead of showing 0.
            if (item.getTemplatesCount() > 0) {
                textviewMemberCount.setText(String.format("%d", item.getTemplatesCount()));
            }
            return itemView;

        }
    }

    /**
     * Builds the list as the all-templates row, then the stored groups in name order, then the
     * add-group row; for example stored groups "b" and "A" give [All, A, b, Add].
     */
    public void fetchData() {

        // The returned list is sorted and then changed in place, so it has to be a mutable list.
        mGroups = ExcelSMSDBHelper.Shared(this).fetchAllTemplateGroups();

        Collections.sort(mGroups, templateGroupComparator);

        // Filling mTemplateIds with every template id makes this row show the total template
        // count.
        SMSTemplateGroupObject alltemplates = new SMSTemplateGroupObject(ALL_TEMPLATES_ID, getString(R.string.alltemplates));
        alltemplates.mTemplateIds = ExcelSMSDBHelper.Shared(this).fetchAllTemplates();
        mGroups.add(0, alltemplates);

        // Created without template ids, so the adapter shows no count for it.
        SMSTemplateGroupObject addNewGroup = new SMSTemplateGroupObject(ADD_NEW_GROUP_ID, getString(R.string.addtemplategroup));
        mGroups.add(addNewGroup);
    }

    /**
     * Does nothing before onCreate sets the adapter. The adapter's list is cleared first and then
     * refilled from the new mGroups, so no row shows twice.
     */
    public void refreshList() {
        if (mAdapter != null) {
            // Clearing before fetchData matters: the adapter holds the list from the first fetch,
            // and fetchData gives mGroups a new list instead of reusing it.
            mAdapter.clear();
            fetchData();
            mAdapter.addAll(mGroups);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A cancelled or failed template list leaves the groups as they are.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQUESTCODE_TEMPLATELIST == requestCode) {
            if (RESULT_OK == resultCode) {
                refreshList();
            }
        }
    }

    /**
     * Case-insensitive match over mGroups. The two sentinel rows are in that list, so a new group
     * named like either label is rejected too.
     */
    Boolean existGroupName(String groupname) {
        if (null == mGroups) {
            return false;
        }
        for (int i = 0; i < mGroups.size(); ++i) {
            SMSTemplateGroupObject group = mGroups.get(i);
            if (group.mGroupName.compareToIgnoreCase(groupname) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Orders groups case-insensitively by name and puts groups with a null name after named ones;
     * two null names compare equal.
     */
    private final Comparator<Object> templateGroupComparator = new Comparator<Object>()
    {
        public final int compare(Object a, Object b)
        {
            SMSTemplateGroupObject groupA = (SMSTemplateGroupObject) a;
            SMSTemplateGroupObject groupB = (SMSTemplateGroupObject) b;
            // Checked before any compareToIgnoreCase call so that a null name is never
            // dereferenced.
            if (null != groupA.mGroupName && null == groupB.mGroupName) {
                return -1;
            } else if (null == groupA.mGroupName && null != groupB.mGroupName) {
                return 1;
            } else if (null == groupA.mGroupName) {
                return 0;
            } else {
                return groupA.mGroupName.compareToIgnoreCase(groupB.mGroupName);
            }
        }
    };

    /**
     * Shows a name prompt that stays open until a valid, unused name is saved.
     */
    void addGroup() {
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener () {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        // A placeholder only; onShow replaces the positive button's click handler, which keeps the
        // dialog from closing on its own when the input is invalid.
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener () {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        AlertDialog.Builder builder;
        ContextThemeWrapper ctw = new ContextThemeWrapper( this, R.style.DialogTheme);

        builder = new AlertDialog.Builder(ctw);

        LayoutInflater factory = LayoutInflater.from(this);
        View dlgview = factory.inflate(R.layout.dialog_inputgroupname, null);

        final EditText editGroupName = (EditText)dlgview.findViewById(R.id.groupname);
        editGroupName.setText("");

        builder.setView(dlgview);
        builder.setNegativeButton(getString(R.string.cancel), cancelListener);
        builder.setPositiveButton(getString(R.string.ok), okListener);
        builder.setTitle(getString(R.string.addtemplategroup));

        final AlertDialog groupDialog = builder.create();
        // The button exists only once the dialog is shown, so the override has to be installed
        // here.
        groupDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                Button b = groupDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // Taking over the button's View listener keeps the dialog open on blank or
                // duplicate input; dismiss is called only after a successful create.
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        String groupname = editGroupName.getText().toString().trim();
                        // A blank name, or one made only of spaces, is ignored silently and the
                        // dialog stays open.
                        if (groupname.length() == 0) {
                            return;
                        }
                        // The duplicate check looks at the names loaded in mGroups, not the
                        // database directly, so it is only as current as the last refresh.
                        if (existGroupName(groupname)) {
                            String message = getString(R.string.groupname_exist);
                            Toast.makeText(SMSTemplateGroupListActivity.this,
                                    String.format(message,groupname), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Id 0 is passed for a group that does not exist yet; createTemplateGroup
                        // stores it.
                        SMSTemplateGroupObject group = new SMSTemplateGroupObject(0, groupname);
                        ExcelSMSDBHelper.Shared(SMSTemplateGroupListActivity.this).createTemplateGroup(group);
                        refreshList();
                        groupDialog.dismiss();
                    }
                });
            }
        });
        groupDialog.show();
    }

    /**
     * Shares the last exported workbook through a send-multiple intent with a subject and body,
     * addressed by a FileProvider content URI.
     */
    void sendExportFile() {
        // SEND_MULTIPLE with an EXTRA_STREAM list is used even for one file, so receivers read a
        // list of URIs.
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("text/plain");

        intent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.email_templates_subject), Build.MODEL));
        String text = getString(R.string.email_templates_text) + "\n\n\n\n" + MyApp.appNameEn + " V" + MyApp.appVersion;
        intent.putExtra(Intent.EXTRA_TEXT, text);

        ArrayList<Uri> files = new ArrayList<Uri>();
        File excelFileToSend = new File(mExportFilePath, mExportFileName);
        Uri u = Uri.fromFile(excelFileToSend);

        // The authority has to match a provider declared as the package name plus ".provider", or
        // getUriForFile throws.
        Uri pathUri = FileProvider.getUriForFile(getApplicationContext(),
                getApplicationContext().getPackageName() + ".provider", excelFileToSend);

        files.add(pathUri);

        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);

        // If no app can take the share, a short message tells the user.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, getString(R.string.no_app_to_send_file), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shared by the picker's click listener: myData holds the row maps and myInitFiles the sorted
     * entries behind them, both replaced on every navigation.
     */
    private List<Map<String, Object>> myData;
    private AlertDialog fileDialog;
    private File [] myInitFiles;
    /**
     * Lists one folder as a dialog. Tapping ".." or a folder dismisses it and recurses with the
     * new path, and tapping a file starts ImportThread on it.
     */
    public void selectFilesFromSD(final File initPath) {
        ListView listview;
        AlertDialog.Builder builder;
        ContextThemeWrapper ctw = new ContextThemeWrapper( this, R.style.DialogTheme);
        builder = new AlertDialog.Builder(ctw);
        listview = new ListView(this);

        myData = new ArrayList<Map<String, Object>>();
        // Null when the path cannot be listed; the dialog then shows at most the ".." row.
        final File [] myFiles = initPath.listFiles(importFileFilter);

        myInitFiles = myFiles;
        if (null != myFiles) {
            // files first, newest on top; directories last, by name
            Arrays.sort(myFiles, new Comparator<File>() {

                // Files come before directories; files are newest first by lastModified, and
                // directories are ordered by name ignoring case.
                @Override
                public int compare(File lhs, File rhs) {
                    if (lhs.isDirectory() && rhs.isDirectory()) {
                        //both dir
                        return lhs.getName().compareToIgnoreCase(rhs.getName());
                    } else if (lhs.isDirectory() && false == rhs.isDirectory()) {
                        //lhs is dir, rhs is file
                        return 1;//higher
                    } else if (false == lhs.isDirectory() && rhs.isDirectory()) {
                        //lhs is file, rhs is dir
                        return -1;//lower
                    }
                    return Long.valueOf(rhs.lastModified()).compareTo( lhs.lastModified() );
                }
            });
        }

        // The ".." row is shown only below the root and only when the parent can be read, and it
        // is always row 0 when present.
        if (false == initPath.getAbsolutePath().equals("/")) {
            File file1 = initPath.getParentFile();
            if (file1.canRead())	{
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("title", "..");
                map.put("detail", getString(R.string.parent_path));
                map.put("size", "");
                map.put("checked", false);
                myData.add(map);
            }
        }

        // Each row map uses the keys that the SimpleAdapter below binds to views; directory names
        // are shown in square brackets.
        if (null != myFiles) {
            for (int index = 0; index < myFiles.length; index++)
            {
                Map<String, Object> map = new HashMap<String, Object>();
                Date last=new Date(myFiles[index].lastModified());
                if (myFiles[index].isDirectory()) {
                    map.put("title", String.format("[%s]", myFiles[index].getName()));
                } else {
                    map.put("title", myFiles[index].getName());
                }
                map.put("detail", last.toLocaleString());
                if (myFiles[index].isDirectory()) {
                    map.put("size", "");
                } else {
                    // Passes the byte length divided by 1000 to the formatter, so a 2500-byte file
                    // gives 2. Directories show no size.
                    map.put("size", CommonUtil.storage2String((myFiles[index].length()/1000)));
                }
                map.put("checked", false);
                myData.add(map);
            }
        }

        // Binds the four map keys, position by position, to the filename, modified, checkbox and
        // size views of the row layout.
        SimpleAdapter mySimpleAdapter = new SimpleAdapter(this, myData, R.layout.fileitem,
                new String[] {"title", "detail", "checked", "size" }, new int[] {R.id.filename, R.id.filemodified, R.id.filecheckbox, R.id.filesize } );

        listview.setAdapter(mySimpleAdapter);
        builder.setView(listview);

        builder.setTitle( initPath.getAbsolutePath()  );
        builder.setNegativeButton(R.string.cancel, new Dialog.OnClickListener() {
            // cancel
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                    }
        });

        // Cancel and the row taps are the only ways to close it, because back and outside touches
        // are turned off.
        fileDialog = builder.create();

        fileDialog.setCancelable(false);
        fileDialog.setCanceledOnTouchOutside(false);

        // Maps a tapped row back to its file, taking into account the extra ".." row at the top.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int arg2, long arg3)
            {
                HashMap<String, Object> item = (HashMap<String, Object>)myData.get(arg2);
                String name = (String)item.get("title");

                // Goes up one level only for the first row when it is "..".
                if (arg2 == 0 && name.equals("..")) {
                    File file1 = initPath.getParentFile();

                    fileDialog.dismiss();
                    selectFilesFromSD(file1);
                    return;
                }

                // When ".." is present, later rows sit one position ahead of their entries in
                // myInitFiles; for example tapping row 3 selects myInitFiles[2].
                if (false == initPath.getAbsolutePath().equals("/")
                        && ((HashMap<String, Object>) myData.get(0)).get("title").equals("..")) {
                    arg2--;
                }

                boolean isDirectory = false;
                if (null != myInitFiles) {
                    // The myInitFiles array used here is the current folder's, since each
                    // recursion replaces it before this listener can fire.
                    isDirectory = myInitFiles[arg2].isDirectory();
                }

                if (isDirectory) {
                    File file1 = myInitFiles[arg2];

                    fileDialog.dismiss();
                    selectFilesFromSD(file1);
                } else {
                    // Uses the displayed title as the file name; plain files are shown without
                    // brackets, so it matches the name on disk.
                    mImportFileName = (String)item.get("title");
                    mImportFilePath = initPath.getAbsolutePath();
                    fileDialog.dismiss();

                    {
                        ContextThemeWrapper ctw = new ContextThemeWrapper(SMSTemplateGroupListActivity.this, R.style.DialogTheme);
                        mDialog = new ProgressDialog(ctw);
                        mDialog.setCancelable(false);
                        mDialog.setCanceledOnTouchOutside(false);
                        mDialog.setMessage(getString(R.string.importing_templates));
                        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        mDialog.show();
                    }

                    (new ImportThread()).start();
                }
            }
        });
        fileDialog.show();
    }

    /**
     * Hides entries starting with "." or "LOST", and otherwise keeps readable and writable
     * directories plus names ending in ".xls" or ".xlsx", checked case-sensitively.
     */
    FilenameFilter importFileFilter = new FilenameFilter() {
        public boolean accept(File dir, String filename) {
            if (filename.startsWith(".")) {
                return false;
            }
            if (filename.startsWith("LOST")) {
                return false;
            }
            if (filename.startsWith("..")) {
                return false;
            }
            File file;

            // Avoids a double slash when the folder is the root.
            if (dir.getAbsolutePath().equals("/")) {
                file = new File(dir.getAbsolutePath() + filename);
            } else {
                file = new File(dir.getAbsolutePath() + "/" + filename);
            }

            // A directory that fails the read or write check still falls through to the extension
            // test, so it is kept only if its name ends in an Excel extension.
            if (file.isDirectory()) {
                if (file.canRead()) {
                    if (file.canWrite()) {
                        return true;
                    }
                }
            }

            // "Data.XLS" is rejected because the suffix check is case-sensitive.
            return filename.endsWith(".xls") || filename.endsWith(".xlsx");
        }
    };

    /**
     * Turns a zero-based column index into letters: 0 is "A", 25 is "Z", 26 is "AA" and 27 is
     * "AB". It handles 0 through 701 ("ZZ"); larger values go past the alphabet string.
     */
    public String colNameInExcel(int col) {
        int mod = (col % 26);
        int dev = (col / 26);

        String s1;

        // dev is the leading letter's 1-based position; for col 27, dev 1 gives "A" and mod 1
        // gives "B".
        if (dev > 0) {
            String allNames = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
            s1 = allNames.substring(dev - 1, dev);
        } else {
            s1 = "";
        }
        String allNames = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String s2 = allNames.substring(mod, mod + 1);

        return s1 + s2;
    }

    /**
     * Reads the chosen workbook on a worker thread and posts one import result to mHandler.
     */
    class ImportThread extends Thread {
        /**
         * Treats the first row as headers, then turns each later row with a message into a
         * template and a group link. It returns 0 on success and -1 after setting mErrorMessage.
         */
        int importTemplates() {
            File importFile;
            String errorFormat;

            mErrorMessage = null;
            importFile = new File(mImportFilePath, mImportFileName);

            // A non-zero code means the file could not be opened as an Excel 97-2003 workbook, and
            // no reader session is left open.
            int rc = xlsFunc.readExcelFileBegin(SMSTemplateGroupListActivity.this, importFile.getAbsolutePath());
            if (rc != 0) {
                errorFormat = getString(R.string.error_not_97_2003_excel);
                mErrorMessage = String.format(errorFormat, mImportFileName);
                return -1;
            }

            // The first-row value is ignored; rows are read from 0 up to but not including
            // getLastRow.
            xlsFunc.getFirstRow();
            int totalRows = xlsFunc.getLastRow();
            String cellValue;
            int colIndex;
            int rowIndex;
            int lastCol;
            int cellType;
            String cellAddr;
            ArrayList<String> titleNames = new ArrayList<String>();
            // Remains true until the first row has been fully read, so that row's trimmed cells
            // become the column names matched below.
            Boolean titleRow = true;
            ExcelSMSDBHelper dbHelper = ExcelSMSDBHelper.Shared(SMSTemplateGroupListActivity.this);

            // Each row is read into the native reader before its cells; a status other than 1 ends
            // the session and aborts the whole import.
            for (rowIndex = 0; rowIndex < totalRows; rowIndex++) {
                int status = xlsFunc.readExcelFileARowColNum(rowIndex);
                if (status != 1) {
                    errorFormat = getString(R.string.error_not_97_2003_excel);
                    mErrorMessage = String.format(errorFormat, mImportFileName);
                    xlsFunc.readExcelFileEnd();
                    return -1;
                }
                xlsFunc.getFirstCol();
                lastCol = xlsFunc.getLastCol();
                String groupname = "";
                String message = "";
                String name = "";
                String subject = "";

                // Cell codes seen here: 1 is a text value and 0 an empty value (both accepted), -1
                // and -2 end the row, and any other code aborts the import.
                for (colIndex = 0; colIndex < lastCol && rowIndex < totalRows; colIndex++) {
                    cellType = xlsFunc.readExcelFileACell(rowIndex, colIndex);

                    // An empty first cell moves to the next row and re-reads column 0. The row is
                    // not loaded with readExcelFileARowColNum, and lastCol stays as it was.
                    if (cellType == -1 && colIndex == 0) { //empty row, ignore it
                        rowIndex++;
                        colIndex--;
                        continue;
                    }
                    // Any later empty cell ends the row, so columns after a gap are not read.
                    if (cellType == -2 || cellType == -1) {
                        //empty cell
                        break;
                    }
                    // Header names match case-insensitively against group, name, message and
                    // subject; other headers, and cells beyond the header count, are ignored.
                    if (cellType == 1 || cellType == 0) {
                        if (cellType == 0) {
                            cellValue = "";
                        } else {
                            cellValue = xlsFunc.getCellValue();
                        }
                        cellValue = cellValue.trim();

                        if (titleRow) {
                            titleNames.add(cellValue);
                        } else {
                            if (colIndex < titleNames.size()) {
                                if (titleNames.get(colIndex).compareToIgnoreCase("group") == 0) {
                                    groupname = cellValue;
                                } else if (titleNames.get(colIndex).compareToIgnoreCase("name") == 0) {
                                    name = cellValue;
                                } else if (titleNames.get(colIndex).compareToIgnoreCase("message") == 0) {
                                    message = cellValue;
                                } else if (titleNames.get(colIndex).compareToIgnoreCase("subject") == 0) {
                                    subject = cellValue;
                                }
                            }
                        }
                        continue;
                    }
                    // Builds an Excel-style address for the message; a cell at column 2 of row
                    // index 4 becomes "C5", and a code of -3 is shown as 3.
                    cellAddr = colNameInExcel(colIndex) + (rowIndex + 1);
                    errorFormat = getString(R.string.error_get_cellvalue);
                    mErrorMessage = String.format(errorFormat, cellAddr, cellType * -1);
                    xlsFunc.readExcelFileEnd();
                    return -1;
                }
                // Set after the first row's loop so that only that row supplies headers, whatever
                // it contains.
                titleRow = false;
                if (0 >= message.length()) { //必需有message字段
                    continue;
                }

                //verify template
                SMSTemplateObject template;
                SMSTemplateObject exist_template;
                SMSTemplateGroupObject group;
                // Id 0 is a placeholder until createTemplate returns the stored id.
                template = new SMSTemplateObject(0, name, subject, message);
                template.calDigest();

                exist_template = null;

                // The digest together with the message finds an existing template, so re-importing
                // the same sheet reuses templates instead of duplicating them.
                if (null != template.mDigest) {
                    exist_template = dbHelper.getTemplateByDigest(template.mDigest, message);
                }
                long templateId = 0;
                // templateId ends up either the new record id or the id of the existing match, and
                // the group link below uses it.
                if (null == exist_template) {
                    long rec_id = dbHelper.createTemplate(template);
                    template.mTemplateId = rec_id;
                    templateId = rec_id;
                } else {
                    templateId = exist_template.mTemplateId;
                }

                //verify group
                group = null;
                // Groups are looked up by name and created when missing; an empty group cell
                // leaves group null.
                if (groupname.length() > 0) {
                    group = dbHelper.getTemplateGroupByName(groupname);
                    if (null == group) {
                        group = new SMSTemplateGroupObject(0, groupname);
                        long rec_id = dbHelper.createTemplateGroup(group);
                        group.mGroupId = rec_id;
                    }
                }
                // The template's existing group links are removed first, so after import its only
                // link is the row's group; with an empty group cell it has none.
                dbHelper.deleteTemplateGroupLinks(templateId);
                if (null != group) {
                    dbHelper.addTemplateGroupMember(group.mGroupId, templateId );
                }
            }

            xlsFunc.readExcelFileEnd();
            return 0;
        }

        /**
         * Turns any non-zero return into an import-fail message; the handler then shows
         * mErrorMessage or the generic text.
         */
        @Override
        public void run() {
            Message msg;
            if (0 != importTemplates()) {
                msg = new Message();
                msg.what = HANDLER_IMPORT_FAIL;
                mHandler.sendMessage(msg);
            } else {
                msg = new Message();
                msg.what = HANDLER_IMPORT_SUCCESS;
                mHandler.sendMessage(msg);
            }
        }
    }
    /**
     * Writes every template to a new workbook on a worker thread and posts one export result to
     * mHandler.
     */
    class ExportThread extends Thread {
        /**
         * Writes a four-column sheet of Group, Name, Subject and Message, a header row and then
         * one row per template. It returns 0, or the non-zero code from genExcelFileBegin.
         */
        int exportTemplates() {
            Long templateId;
            List<Long> templates;
            SMSTemplateObject template;
            String groupString;
            int rc;
            File file;
            ExcelSMSDBHelper dbHelper;


            mErrorMessage = null;
            String exportFolder = AppSharedPrefs.getDefaultExportFolder(SMSTemplateGroupListActivity.this);
            file = new File(exportFolder);

            // Both fields are set before any failure can return, so they always describe the file
            // this run tried to write.
            mExportFilePath = file.getAbsolutePath();
            mExportFileName = CommonUtil.ununsedFileNameInPath("smstemplates.xls", new File(mExportFilePath));
            File file2 = new File(mExportFilePath, mExportFileName);

            dbHelper = ExcelSMSDBHelper.Shared(SMSTemplateGroupListActivity.this);
            templates = dbHelper.fetchAllTemplates();

            // One row per template plus the header; 5 templates make 6 rows of 4 columns.
            int totalRows = templates.size()+1;
            int totalCols = 4;

            rc = xlsFunc.genExcelFileBegin(file2.getAbsolutePath(), totalRows, totalCols);
            if (rc != 0) {
                return rc;
            }
            // The cell calls pass only the column count and index, no row; rows are filled in call
            // order, so header cells come first and then exactly four cells per template.
            xlsFunc.genExcelFileARowCell(totalCols, 0, "unicode", "Group");
            xlsFunc.genExcelFileARowCell(totalCols, 1, "unicode", "Name");
            xlsFunc.genExcelFileARowCell(totalCols, 2, "unicode", "Subject");
            xlsFunc.genExcelFileARowCell(totalCols, 3, "unicode", "Message");


            // A template id with no stored record still writes a row of empty cells so the row
            // count matches totalRows.
            for (int j = 0; j < templates.size(); j++) {
                templateId = templates.get(j);

                template = dbHelper.getTemplate(templateId);
                groupString = "";
                String message;
                String subject;
                String name;
                if (null != template) {
                    message = (null != template.mMessage) ? template.mMessage : "";
                    subject = (null != template.mSubject) ? template.mSubject : "";
                    name = (null != template.mTitle) ? template.mTitle : "";
                    List<String> groups = dbHelper.fetchGroupsOfTemplate(templateId);
                    // Only the first group returned for a template is exported, because the sheet
                    // has a single Group column.
                    if (groups != null && groups.size() > 0) {
                        groupString = groups.get(0);
                    }
                } else {
                    message = "";
                    subject = "";
                    name = "";
                }
                xlsFunc.genExcelFileARowCell(totalCols, 0, "unicode", groupString);
                xlsFunc.genExcelFileARowCell(totalCols, 1, "unicode", name);
                xlsFunc.genExcelFileARowCell(totalCols, 2, "unicode", subject);
                xlsFunc.genExcelFileARowCell(totalCols, 3, "unicode", message);
            }

            // Runs after every row is written; no failure is checked after genExcelFileBegin, so
            // this path always returns 0.
            xlsFunc.genExcelFileEnd();

            return 0;
        }
        /**
         * Maps the export result to a fail or success message; the success handler then offers to
         * share the file.
         */
        @Override
        public void run() {
            Message msg;
            if (0 != exportTemplates()) {
                msg = new Message();
                msg.what = HANDLER_EXPORT_FAIL;
                mHandler.sendMessage(msg);
            } else {
                msg = new Message();
                msg.what = HANDLER_EXPORT_SUCCESS;
                mHandler.sendMessage(msg);
            }
        }
    }
}
