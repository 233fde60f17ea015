/*
 * Lists one folder at a time. Subfolders appear first, then the .xls, .xlsx and .zip files.
 * Tapping a subfolder opens it, and tapping a file opens a dialog to view, send, copy, rename or
 * delete it. All navigation goes through goToFolder, which reads the folder, refills the shared
 * mArrayFiles list in place, sorts it with the current mFileComparator and updates the header and
 * footer labels. The options menu swaps the comparator and re-sorts the same list. Each file
 * action that changes the disk ends with refreshList, which rereads the current folder.
 */
package com.quasavo.excelsms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilesListActivity extends BaseActivity {

    /**
     * Action codes are stored under the "action" key of each row built in selectAction, and the
     * dialog's click handler compares against them.
     */
    public static final int ACTION_DELETE_FILE = 1;
    public static final int ACTION_COPY_FILE = 2;
    public static final int ACTION_RENAME_FILE = 3;
    public static final int ACTION_VIEW_FILE = 4;
    public static final int ACTION_SEND_FILE = 5;

    private ListView mListView;
    private View mHeaderView;
    private View mFooterView;
    private TextView mTopBarFoleNameTextView;
    private Button mTopBarViewParentButton;
    private TextView mMessageTextView;

    /**
     * The adapter is built over this exact instance in onCreate, so goToFolder clears and refills
     * it rather than assigning a new list.
     */
    private ArrayList<File> mArrayFiles;

    private FileArrayAdapter mFileAdapter;

    /**
     * Always ends with "/" after onCreate and goToFolder; the parent button compares it with "/"
     * to detect the filesystem root.
     */
    private String mFolderPath;
    /**
     * Counts only non-directory entries of the current folder, for the footer text.
     */
    private int mFilesCount;

    private int mSortOrder;
    private final int SORT_DATE_DESC = 1;
    private final int SORT_DATE_ASC = 2;
    private final int SORT_NAME_DESC = 3;
    private final int SORT_NAME_ASC = 4;

    /**
     * The comparator in use; goToFolder reuses it, so a newly opened folder keeps the chosen
     * order.
     */
    private Comparator<Object> mFileComparator;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu resource file.
        getMenuInflater().inflate(R.menu.file_order, menu);
        return super.onCreateOptionsMenu(menu);
    }

     @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String message;

        // Each menu item toggles direction within its own key. Starting from the default
        // SORT_DATE_DESC, the first name tap gives SORT_NAME_ASC (the order is not SORT_NAME_ASC
        // yet) and a second tap gives SORT_NAME_DESC.
        switch (item.getItemId()) {
            case R.id.file_order_name:
                if (mSortOrder == SORT_NAME_ASC)
                    mSortOrder = SORT_NAME_DESC;
                else
                    mSortOrder = SORT_NAME_ASC;

                if (mSortOrder == SORT_NAME_DESC) {
                    mFileComparator = fileNameDescComparator;
                    message = getString(R.string.file_order_name_desc);
                } else {
                    mFileComparator = fileNameAscComparator;
                    message = getString(R.string.file_order_name_asc);
                }
                // Sorts in place, then tells the adapter so the rows redraw in the new order.
                Collections.sort(mArrayFiles, mFileComparator);
                mFileAdapter.notifyDataSetChanged();
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                return true;
            case R.id.file_order_date:
                // From the default SORT_DATE_DESC, the first date tap switches to oldest first; a
                // tap coming from a name order also yields ascending.
                if (mSortOrder == SORT_DATE_ASC)
                    mSortOrder = SORT_DATE_DESC;
                else
                    mSortOrder = SORT_DATE_ASC;

                if (mSortOrder == SORT_DATE_DESC) {
                    mFileComparator = fileDateDescComparator;
                    message = getString(R.string.file_order_date_desc);
                } else {
                    mFileComparator = fileDateAscComparator;
                    message = getString(R.string.file_order_date_asc);
                }
                Collections.sort(mArrayFiles, mFileComparator);
                mFileAdapter.notifyDataSetChanged();
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_fileslist);
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        // The caller may pass a folder; otherwise the default export folder from AppSharedPrefs is
        // shown.
        if (bundle.containsKey("folderPath"))
            mFolderPath = bundle.getString("folderPath");
        else
            mFolderPath = AppSharedPrefs.getDefaultExportFolder(this);

        // Keeps the trailing-slash rule that goToFolder also applies.
        if (!mFolderPath.endsWith("/"))
            mFolderPath += "/";

        getSupportActionBar().setTitle(getString(R.string.fileslist));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mListView = (ListView) findViewById(R.id.listview);

        // Starts as newest first, matching the initial comparator below.
        mSortOrder = SORT_DATE_DESC;
        mFileComparator = fileDateDescComparator;

        mTopBarFoleNameTextView = null;

        // The adapter stays null until the list is filled, so the goToFolder call further down
        // skips notifyDataSetChanged.
        mFileAdapter = null;
        mFilesCount = 0;

        mListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Position 0 is the header row, so positions are shifted by the header count. The
                // footer's position equals the list size and fails the bounds check, so tapping it
                // does nothing.
                int pos = position - mListView.getHeaderViewsCount();
                if ((pos >= 0) && (pos < mArrayFiles.size())){
                    File file = mArrayFiles.get(pos);
                    if (file.isDirectory()) {
                        goToFolder(file);
                    } else {
                        selectAction(file);
                    }
                }
            }

        });

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mHeaderView = inflater.inflate(R.layout.filelist_headerview, null, false);
        mListView.addHeaderView(mHeaderView);
        mTopBarFoleNameTextView = (TextView) mHeaderView.findViewById(R.id.foldername);
        mTopBarFoleNameTextView.setText(mFolderPath);

        mTopBarViewParentButton = (Button) mHeaderView.findViewById(R.id.viewparentpath);
        mTopBarViewParentButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At "/" there is no parent, so the tap is ignored. For "/storage/emulated/0/",
                // the parent File is "/storage/emulated", and goToFolder stores it as
                // "/storage/emulated/".
                if (mFolderPath.compareTo("/") != 0) {
                    File file = new File(mFolderPath);
                    File parentFile = file.getParentFile();
                    goToFolder(parentFile);
                }
            }
        });

        LayoutInflater inflater1 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFooterView = inflater1.inflate(R.layout.filelist_footerview, null, false);
        mListView.addFooterView(mFooterView);
        mMessageTextView = (TextView) mFooterView.findViewById(R.id.message);
        mMessageTextView.setText("");

        // Runs before the adapter exists: it creates mArrayFiles on first use and fills the header
        // and footer labels, which are already inflated.
        goToFolder(new File(mFolderPath));

        // The adapter wraps the list that goToFolder just built; later navigation mutates this
        // same list.
        mFileAdapter = new FileArrayAdapter(this, R.layout.file_listitem, mArrayFiles);
        mListView.setAdapter(mFileAdapter);
    }

    /**
     * Directories sort before files and among themselves by name, ignoring case, from A to Z.
     * Files sort newest first; equal modification times compare as 0, so their relative order is
     * left to the sort.
     */
    private final Comparator<Object> fileDateDescComparator = new Comparator<Object>() {
        public int compare(Object arg0, Object arg1) {
            File f0 = (File) arg0;
            File f1 = (File) arg1;

            if (f0.isDirectory() && !f1.isDirectory())
                return -1;
            else if (!f0.isDirectory() && f1.isDirectory())
                return 1;
            else if (f0.isDirectory() && f1.isDirectory())
                return f0.getName().compareToIgnoreCase(f1.getName());
            else {
                if (f0.lastModified() > f1.lastModified())
                    return -1;
                else if (f0.lastModified() < f1.lastModified())
                    return 1;
                else
                    return 0;
            }
        }
    };

    /**
     * Same as the date-descending comparator except that files run oldest first; directories still
     * sort by name from A to Z.
     */
    private final Comparator<Object> fileDateAscComparator = new Comparator<Object>() {
        public int compare(Object arg0, Object arg1) {
            File f0 = (File) arg0;
            File f1 = (File) arg1;

            if (f0.isDirectory() && !f1.isDirectory())
                return -1;
            else if (!f0.isDirectory() && f1.isDirectory())
                return 1;
            else if (f0.isDirectory() && f1.isDirectory())
                return f0.getName().compareToIgnoreCase(f1.getName());
            else {
                if (f0.lastModified() > f1.lastModified())
                    return 1;
                else if (f0.lastModified() < f1.lastModified())
                    return -1;
                else
                    return 0;
            }
        }
    };

    /**
     * Directories still sort first, but the arguments are swapped in the name comparison, so both
     * directories and files run from Z to A, ignoring case.
     */
    private final Comparator<Object> fileNameDescComparator = new Comparator<Object>() {
        public int compare(Object arg0, Object arg1) {
            File f0 = (File) arg0;
            File f1 = (File) arg1;

            if (f0.isDirectory() && !f1.isDirectory())
                return -1;
            else if (!f0.isDirectory() && f1.isDirectory())
                return 1;
            else
                return f1.getName().compareToIgnoreCase(f0.getName());
        }
    };

    /**
     * Directories first, then each group by name from A to Z, ignoring case.
     */
    private final Comparator<Object> fileNameAscComparator = new Comparator<Object>() {
        public int compare(Object arg0, Object arg1) {
            File f0 = (File) arg0;
            File f1 = (File) arg1;

            if (f0.isDirectory() && !f1.isDirectory())
                return -1;
            else if (!f0.isDirectory() && f1.isDirectory())
                return 1;
            else
                return f0.getName().compareToIgnoreCase(f1.getName());
        }
    };

    /**
     * Hides any name beginning with "." or "LOST", keeps every directory, and keeps only files
     * whose names end in ".xls", ".xlsx" or ".zip". Both prefix and suffix checks are
     * case-sensitive, so "DATA.XLS" is hidden.
     */
    FilenameFilter fileFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            // ignore names starting with .
            if (name.startsWith("."))
                return false;
            // ignore names starting with LOST
            if (name.startsWith("LOST"))
                return false;

            File file;
            // Avoids a double slash at the root: dir "/" and name "data" give "/data" rather than
            // "//data".
            if (dir.getAbsolutePath().equals("/"))
                file = new File(dir.getAbsolutePath() + name);
            else
                file = new File(dir.getAbsolutePath() + "/" + name);

            if (file.isDirectory())
                return true;

            if (name.endsWith(".xls"))
                return true;
            else if (name.endsWith(".xlsx"))
                return true;

            else if (name.endsWith(".zip"))
                return true;
            else
                return false;
        }
    };

    /**
     * Makes the folder current. It normalises the path to end in "/", fills mArrayFiles with the
     * filtered entries, sorts them with the current comparator, then updates the path label, the
     * footer message and the adapter.
     */
    void goToFolder(File folder) {
        mFolderPath = folder.getAbsolutePath();
        if (!mFolderPath.endsWith("/"))
            mFolderPath += "/";

        // listFiles returns null when the path is not a readable directory; that case leaves the
        // list empty and shows the empty message.
        File[] files = folder.listFiles(fileFilter);
        if (mArrayFiles == null)
            mArrayFiles = new ArrayList<File>();
        else
            mArrayFiles.clear();
        // Reset per folder; only files add to it. A folder with 2 subfolders and 3 spreadsheets
        // gives a count of 3.
        mFilesCount = 0;
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                mArrayFiles.add(files[i]);
                if (!files[i].isDirectory())
                    mFilesCount += 1;
            }
        }

        Collections.sort(mArrayFiles, mFileComparator);

        // The guards let this run before the header and footer views exist; the label is updated
        // only once they do.
        if (mTopBarFoleNameTextView != null)
            mTopBarFoleNameTextView.setText(mFolderPath);
        if (mMessageTextView != null) {
            mMessageTextView.setText("");
            // The empty message appears only when there are no entries at all. A folder holding
            // only subfolders instead shows the count format with 0.
            if (mArrayFiles.size() == 0)
                mMessageTextView.setText(getString(R.string.fileslist_is_empty));
            else
                mMessageTextView.setText(String.format(getString(R.string.files_count), mFilesCount));
        }

        // Null during the first call from onCreate; afterwards the adapter must be told because
        // the list was changed in place.
        if (mFileAdapter != null) {
            mFileAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Rereads the current folder from disk, keeping the current sort order, so the list reflects
     * the real result of a copy, rename or delete.
     */
    public void refreshList() {
        goToFolder(new File(mFolderPath));
    }

    /**
     * Shows a dialog listing five actions, in the order view, send, copy, rename and delete, for a
     * file that was tapped. Each row is a map holding a display "title" and an Integer "action"
     * code.
     */
    public void selectAction(final File file) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogTheme));
        final Dialog aDialog;
        final ListView listView = new ListView(this);
        HashMap<String, Object> item;
        List<Map<String, Object>> listItem = new ArrayList<Map<String, Object>>();

        item = new HashMap<String, Object>();
        item.put("title", getString(R.string.action_view_file));
        item.put("action", ACTION_VIEW_FILE);
        listItem.add(item);

        item = new HashMap<String, Object>();
        item.put("title", getString(R.string.action_send_file));
        item.put("action", ACTION_SEND_FILE);
        listItem.add(item);

        item = new HashMap<String, Object>();
        item.put("title", getString(R.string.action_copy_file));
        item.put("action", ACTION_COPY_FILE);
        listItem.add(item);

        item = new HashMap<String, Object>();
        item.put("title", getString(R.string.action_rename_file));
        item.put("action", ACTION_RENAME_FILE);
        listItem.add(item);

        item = new HashMap<String, Object>();
        item.put("title", getString(R.string.action_delete_file));
        item.put("action", ACTION_DELETE_FILE);
        listItem.add(item);

        builder.setView(listView);
        builder.setTitle(getString(R.string.file_options));
        aDialog = builder.create();

        // SimpleAdapter binds only the "title" value into R.id.title; the "action" value stays in
        // the map for the click handler.
        SimpleAdapter adapter = new SimpleAdapter(this, listItem, R.layout.single_listitem, new String[]{"title"}, new int[]{R.id.title});
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The item at a position is the HashMap built above, and "action" holds the
                // autoboxed action code.
                HashMap<String, Object> selectedItem = (HashMap<String, Object>) listView.getItemAtPosition(position);
                int action = ((Integer) selectedItem.get("action")).intValue();
                if (action == ACTION_VIEW_FILE) {
                    String type;
                    String fileName = file.getName();
                    // The MIME type is chosen from the name's suffix without the dot. "book.xlsx"
                    // does not end with "xls", so it reaches the xlsx branch; any other suffix
                    // falls back to the zip type.
                    if (fileName.endsWith("xls"))
                        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension("xls");
                    else if (fileName.endsWith("xlsx"))
                        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension("xlsx");
                    else if (fileName.endsWith("csv"))
                        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension("csv");
                    else if (fileName.endsWith("vcf"))
                        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension("vcf");
                    else
                        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension("zip");

                    Log.d("Debug",("type=" + type));
                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    Uri uri = Uri.fromFile(file);
                    // Builds a content URI through FileProvider with the authority
                    // "<package>.provider". getUriForFile throws IllegalArgumentException for a
                    // file outside the provider's configured paths.
                    uri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", file);
                    intent.setDataAndType(uri, type);
                    // The receiving app gets temporary read access to the content URI; without
                    // this flag it could not open the file.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        startActivity(intent);	// Will fail if no application to handle action
                    } catch(ActivityNotFoundException e) {
                        Toast.makeText(FilesListActivity.this, getString(R.string.no_app_to_view_file), Toast.LENGTH_SHORT).show();
                    }
                } else if (action == ACTION_SEND_FILE) {
                    String type;
                    String fileName = file.getName();
                    if (fileName.endsWith("xls"))
                        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension("xls");
                    else if (fileName.endsWith("xlsx"))
                        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension("xlsx");
                    else if (fileName.endsWith("csv"))
                        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension("csv");
                    else if (fileName.endsWith("vcf"))
                        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension("vcf");
                    else
                        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension("zip");

                    Log.d("Debug",("type=" + type));
                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_SEND);
                    Uri uri = Uri.fromFile(file);
                    uri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", file);
                    // ACTION_SEND passes the file as EXTRA_STREAM, with the MIME type set
                    // separately below.
                    intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
                    intent.setType(type);
                    try {
                        startActivity(intent);		// Will fail if no application to handle action
                    } catch(ActivityNotFoundException e) {
                        Toast.makeText(FilesListActivity.this, getString(R.string.no_app_to_send_file), Toast.LENGTH_SHORT).show();
                    }
                } else if (action == ACTION_COPY_FILE) {
                    copyFile(file);
                } else if (action == ACTION_RENAME_FILE) {
                    renameFile(file);
                } else if (action == ACTION_DELETE_FILE) {
                    deleteFile(file);
                }
                // The options dialog closes after any choice. Copy runs at once, while rename and
                // delete open their own dialogs.
                aDialog.cancel();
            }
        });

        aDialog.show();
    }

    /**
     * Copies the file into its own folder under the name returned by
     * CommonUtil.copiedFileNameInPath, then rereads the list and shows the new name in a toast. On
     * an I/O error, the stack trace is printed, and neither the refresh nor the toast happens.
     */
    public void copyFile(File file1) {
        try {
            InputStream in = new FileInputStream(file1);
            String path = file1.getParent();
            String fileName = CommonUtil.copiedFileNameInPath(file1.getName(), new File(path));
            File file2 = new File(path, fileName);
            // copyStream closes both streams, also when a read or write fails.
            CommonUtil.copyStream(in, file2.getAbsolutePath());

            refreshList();
            Toast.makeText(FilesListActivity.this, String.format(getString(R.string.afile_created), fileName), Toast.LENGTH_SHORT).show();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for confirmation first; only the OK button deletes. The boolean result of delete is not
     * checked, and the refresh shows whether the file is gone.
     */
    public void deleteFile(final File file) {
        /*** Listener Dialog ***/
        ////yes
        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                file.delete();
                refreshList();
            }
        };
        ////no
        DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // dismiss dialog
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(FilesListActivity.this, R.style.DialogTheme));
        builder.setTitle(getString(R.string.action_delete_file));
        builder.setMessage(String.format(getString(R.string.do_you_want_to_delete_file), file.getName()));
        builder.setPositiveButton(getString(R.string.ok), yesListener);
        builder.setNegativeButton(getString(R.string.cancel), noListener);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Asks for a new name in the same folder. The OK button's handler is replaced once the dialog
     * is shown, so a rejected name leaves the dialog open instead of dismissing it.
     */
    void renameFile(final File file1) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogTheme));

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_inputfilename, null);
        final EditText editFileName = (EditText) view.findViewById(R.id.EditFileName);
        editFileName.setText(file1.getName());

        // empty listener; the positive button gets its own click handler once the dialog is shown
        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // dismiss dialog
            }
        };

        builder.setView(view);
        builder.setNegativeButton(getString(R.string.cancel), noListener);
        builder.setPositiveButton(getString(R.string.ok), yesListener);
        builder.setTitle(getString(R.string.action_rename_file));
        final AlertDialog aDialog = builder.create();

        // getButton returns null until the dialog is shown, so the positive button's handler is
        // attached in onShow.
        aDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button dlgButtonPositive = aDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                dlgButtonPositive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Trimmed, so surrounding spaces typed by the user are not part of the
                        // name.
                        String newFileName = editFileName.getText().toString().trim();

                        // check extension is the same
                        if (CommonUtil.getFileExtension(newFileName).compareTo(CommonUtil.getFileExtension(file1.getName())) != 0) {
                            String msg = getString(R.string.dont_change_file_extension);
                            Toast.makeText(FilesListActivity.this, msg, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        File file2 = new File(file1.getParent(), newFileName);
                        // An existing target is refused, and that includes leaving the name
                        // unchanged, because file2 is then the file itself.
                        if (file2.exists()) {
                            String msg = String.format(getString(R.string.file_exists), newFileName);
                            Toast.makeText(FilesListActivity.this, msg, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The renameTo result is not checked; the refresh shows the actual outcome
                        // before the dialog is dismissed.
                        file1.renameTo(file2);
                        refreshList();
                        aDialog.dismiss();
                    }
                });
            }
        });

        aDialog.show();
        aDialog.show();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
