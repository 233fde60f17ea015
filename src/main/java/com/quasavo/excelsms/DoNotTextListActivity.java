/*
 * Shows the stored do-not-text phone numbers as a list, lets the user add, edit or delete all of
 * them, and moves them to and from Excel files. The list holds only record ids, and each row loads
 * its record from the shared database helper when it is drawn. Import and export run on worker
 * threads that call the native spreadsheet bridge and post a result code to mHandler, which runs
 * on the main thread, closes the progress dialog and shows the outcome. The threads and the
 * handler share mErrorMessage and the import and export name and path fields. Successful returns
 * from the editor reload the list and refresh the menu.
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
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DoNotTextListActivity extends BaseActivity{
	
	/**
	 * Result codes the worker threads post to mHandler; handleMessage switches on them.
	 */
	static final int HANDLER_EXPORT_SUCCESS = 1;
	static final int HANDLER_EXPORT_FAIL = 2;
	static final int HANDLER_IMPORT_SUCCESS = 3;
	static final int HANDLER_IMPORT_FAIL = 4;	
	/**
	 * Used for both add and edit launches; onActivityResult reloads only for this code together
	 * with RESULT_OK.
	 */
	private static int REQUESTCODE_EDITDoNotText = 1;	
	private Menu mOptionsMenu;

	/**
	 * Ids of every stored entry, replaced by fetchData; the adapter is built over this list in
	 * onCreate, and refreshList copies each new list into it.
	 */
	private List<Long> mDNCs;
	private DNCListAdapter mAdapter;
	private ListView mListView;
	
	/**
	 * Set by the export thread, then read by the handler and sendExportFile after the success
	 * message arrives.
	 */
	private String mExportFileName;
	private String mExportFilePath;
	/**
	 * Set on the main thread before ImportThread starts; the thread reads them to open the file.
	 */
	private String mImportFileName;
	private String mImportFilePath;	
	/**
	 * Spinner shown during import or export; each handler case dismisses it and sets it to null.
	 */
	private ProgressDialog mDialog;
	/**
	 * Cleared at the start of each import or export; when set, the handler shows it instead of the
	 * generic failure text.
	 */
	private String mErrorMessage;
	private XlsFuncJNI xlsFunc;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mOptionsMenu = menu;
		getMenuInflater().inflate(R.menu.menu_dnc_list, menu);	
		return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Delete-all is hidden when there are no entries; refreshList invalidates the menu so this
		// check runs again after each change.
		MenuItem delitem = menu.findItem(R.id.action_dnc_list_delete_all);
		if (mDNCs == null || mDNCs.size() == 0) {
			delitem.setEnabled(false).setVisible(false);
		}
		else {
			delitem.setEnabled(true).setVisible(true);
		}
				
		return super.onPrepareOptionsMenu(menu);
	}

	private void invalidOptionsMenuHelper() {
		invalidateOptionsMenu();
	}
	
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		if (id == R.id.action_dnc_list_add) {
			Intent intent = new Intent().setClass(this, DoNotTextEditActivity.class);
			startActivityForResult(intent, REQUESTCODE_EDITDoNotText);
			return true;
		}
		else if (id == R.id.action_dnc_list_delete_all) {
			DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Deletes each id currently held in mDNCs one at a time, then reloads from the
					// database so the list and the menu match the new state.
					for (int i = 0; i < mDNCs.size(); i++) {
						long dncId = mDNCs.get(i);
						// delete all dncs
						ExcelSMSDBHelper.Shared(DoNotTextListActivity.this).deleteDNC(dncId);						
					}
					refreshList();
				}
			};
			DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {			
				}
			};
			
			AlertDialog MsgDialog = new AlertDialog.Builder(new ContextThemeWrapper(DoNotTextListActivity.this, R.style.DialogTheme)).create();
			MsgDialog.setMessage(getString(R.string.do_you_want_to_delete_all_dncs));
			MsgDialog.setButton(getString(R.string.ok), ok);
			MsgDialog.setButton2(getString(R.string.cancel), cancel);
			
			MsgDialog.setCancelable(true);
			MsgDialog.setCanceledOnTouchOutside(true);
			MsgDialog.setTitle(getString(R.string.action_dnc_list_delete_all));
			MsgDialog.show();
			
			return true;
		}
		else if (id == R.id.action_dnc_list_export) {
			// Cannot be cancelled by the user; it stays until the handler receives the export
			// result.
			mDialog = new ProgressDialog(new android.view.ContextThemeWrapper(
					DoNotTextListActivity.this, R.style.DialogTheme));
			mDialog.setCancelable(false);
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setMessage(this.getString(R.string.exporting_dnc));
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.show();

			ExportThread exportthread = new ExportThread();
			exportthread.start();
			
			return true;
		}
		else if (id == R.id.action_dnc_list_import) {
			// Browsing starts in the default export folder, the same folder exportDNC writes into.
			File f = new File(AppSharedPrefs.getDefaultExportFolder(this));
			
			selectFilesFromSD(f);

			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_dnclist);		
		
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		
		getSupportActionBar().setTitle(getString(R.string.dnc_list_title));
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The native library must be loaded before XlsFuncJNI is used by the import and export
		// threads.
		System.loadLibrary("javaXlsFunc");
		xlsFunc = new XlsFuncJNI();

		// Must run before the adapter is built, because the adapter wraps mDNCs.
		fetchData();		
		mAdapter = new DNCListAdapter(this, R.layout.dnc_listitem, mDNCs);
		mListView = (ListView) findViewById(R.id.listview); 
		mListView.setAdapter(mAdapter);	
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each item is a record id; it is passed as the "dncId" extra so the editor opens
				// that entry.
				Long dncId = (Long)parent.getAdapter().getItem(position);
				if (dncId == null) {
					return;
				}	

				Intent intent = new Intent().setClass(DoNotTextListActivity.this, DoNotTextEditActivity.class);
				intent.putExtra("dncId", (long)dncId);
				startActivityForResult(intent, REQUESTCODE_EDITDoNotText);
			}
        });		
	}
	
	public void fetchData() {
		mDNCs = ExcelSMSDBHelper.Shared(this).fetchAllDNCs();
	}
	
	public void refreshList() {
		// Nothing to refresh before onCreate has built the adapter. The adapter is cleared,
		// refilled from a fresh fetch and notified, then the menu is invalidated so delete-all
		// follows the new count.
		if (mAdapter != null) {
			mAdapter.clear();
			fetchData();
			mAdapter.addAll(mDNCs);
			mAdapter.notifyDataSetChanged();			

			invalidOptionsMenuHelper();
		}
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	if (REQUESTCODE_EDITDoNotText == requestCode && resultCode == RESULT_OK) {
    		refreshList();
    	}
    }

    /**
     * Adapter over record ids; getView reads each record from the database by id, so rows show the
     * currently stored number and note.
     */
    public class DNCListAdapter extends ArrayAdapter<Long> {

    	private int resourceId;
        private Context mContext;

        public DNCListAdapter(Context context, int textViewResourceId, List<Long> objects) {
            super(context, textViewResourceId, objects);
            resourceId = textViewResourceId;
            mContext = context;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            long dncId = getItem(position);
			DoNotTextObject obj = ExcelSMSDBHelper.Shared(DoNotTextListActivity.this).getDNC(dncId);
            
            LinearLayout itemView = null;
            LayoutInflater vi;
            vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row layout is inflated on every call; convertView is not reused.
            itemView = new LinearLayout(getContext());
            vi.inflate(resourceId, itemView, true);
                        
            TextView t = (TextView)itemView.findViewById(R.id.dnc_note);
            t.setText(obj.mNote);
            t = (TextView)itemView.findViewById(R.id.dnc_phonenumber);
            t.setText(obj.mPhoneNumber);

            return itemView;
        }        
    }
	
	@Override
	public void onBackPressed() {
		// Hands RESULT_OK and the launching intent back to the caller before closing.
		setResult(RESULT_OK, getIntent());
		super.onBackPressed();
	}	
	
	void sendExportFile() {
		// Shares the most recent export; it depends on mExportFilePath and mExportFileName set by
		// the export thread.
		Intent sharingIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		sharingIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(this.getString(R.string.email_templates_subject), Build.MODEL));
		sharingIntent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.email_templates_text) + "\n" + "\n" + "\n" + "\n" + MyApp.appNameEn + " V" + MyApp.appVersion);
		
		ArrayList<Uri> uris = new ArrayList<Uri>();
		File file = null;			
		
		file = new File(mExportFilePath, mExportFileName);
		Uri u = Uri.fromFile(file);		
		// The content Uri comes from FileProvider under the authority package name plus
		// ".provider", which has to match the provider the app declares.
		u = FileProvider.getUriForFile(
				getApplicationContext(),
				getApplicationContext().getPackageName() + ".provider",
				file);
		uris.add(u);
				
		sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
	    
			
		// If no app can handle the share, a short message tells the user.
		try {
			startActivity(sharingIntent);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(this, getString(R.string.no_app_to_send_file), Toast.LENGTH_LONG).show();
		}					
	}	
	
	FilenameFilter importFileFilter = new FilenameFilter() {
        // Hides names starting with "." or "LOST", keeps folders the app can both read and write,
        // and keeps files ending in .xls or .xlsx.
        public boolean accept(java.io.File dir, String filename) {			
        	
        	if (filename.startsWith(".")) 
				return false;
        	
        	if (filename.startsWith("LOST")) 
				return false;
			
        	if (filename.startsWith("..")) 
				return false;

        	File testFile;
        	// Avoids a doubled slash at the root, so "/" and "data" give "/data".
        	if ((dir.getAbsolutePath()).equals("/")) 
        		testFile = new File(dir.getAbsolutePath() + filename);
			else
				testFile = new File(dir.getAbsolutePath() + "/" + filename);
        	
        	if (testFile.isDirectory() && testFile.canRead() && testFile.canWrite())
        		return true;
        	
            if (filename.endsWith(".xls") || filename.endsWith(".xlsx")) {
                return true;
            } else {
                return false;
            }
        }
    };
        
    /**
     * Lists one folder in a dialog. Choosing ".." or a folder closes it and calls this method
     * again on that folder; choosing a file records its name and folder, shows a spinner and
     * starts ImportThread.
     */
    public void selectFilesFromSD(final File directoryFile) {
    	AlertDialog.Builder builder;
    	builder = new AlertDialog.Builder(new android.view.ContextThemeWrapper(this, R.style.DialogTheme));
		
		ListView file_listview = new ListView(this);
		List<Map<String, Object>> myData = new ArrayList<Map<String, Object>>();
		

		// list readable folders and Excel files
		java.io.File[] files = null;
		// listFiles gives null when the folder cannot be listed; then only the ".." row can
		// appear.
		files = directoryFile.listFiles(importFileFilter);
		
		if (files != null) {
			// files first, newest first; folders last, by name
			Arrays.sort(files, new Comparator<File>() {
				public int compare(File f1, File f2) 
				{ 
					if (f1.isDirectory() && f2.isDirectory()) {
						return f1.getName().compareToIgnoreCase(f2.getName());
					}
					else if (f1.isDirectory() && !f2.isDirectory()) {
						return 1;
					}
					else if (!f1.isDirectory() && f2.isDirectory()) {
						return -1;
					}
					else {
						// Reversed time order puts newer files first: times 100 and 200 give a
						// positive result, so the 200 file sorts ahead.
						return (Long.valueOf(f2.lastModified())).compareTo(f1.lastModified());
					}
				}
			});
		}
        
        // ".."
		if (!(directoryFile.getAbsolutePath()).equals("/")) {
			// The ".." row is added only below the root and only when the parent is readable, so
			// myData may or may not begin with it.
			File parentFile = directoryFile.getParentFile();			
	        if (parentFile.canRead()) {
				Map<String, Object> map = new HashMap<String, Object>();  
				map.put("title", "..");
				map.put("detail", this.getString(R.string.parent_path));
				map.put("size", "");
				map.put("checked", false);  
				myData.add(map);      
	        }
		}
        
        // list all folders & Excel files
		if (files != null) {
		    for (File file : files) { 
		        Map<String, Object> map = new HashMap<String, Object>();  
		        Date lastModDate = new Date(file.lastModified());	        
	        
		        if (file.isDirectory()) {
			        // Folders are shown in brackets, such as "[Download]", while files keep their
			        // plain name.
			        map.put("title", String.format("[%s]", file.getName()));
		        }
		        else {
		        	map.put("title", file.getName());
		        }
				
		        map.put("detail", lastModDate.toLocaleString());
		        if (file.isDirectory()) {
		        	map.put("size", "");
		        }
		        else {
		        	// The size is passed to storage2String in units of 1000 bytes.
		        	map.put("size", CommonUtil.storage2String(file.length()/1000));
		        }
				map.put("checked", false);  
				myData.add(map);  
		    } 		
		}
        
		// Maps each key to a view in the row layout; the boolean "checked" value is bound to the
		// checkbox.
		SimpleAdapter mSimpleAdapter = new SimpleAdapter(
        		this,
        		myData,  
        		R.layout.fileitem,
        		new String[] { "title", "detail", "checked", "size" },
                new int[]{R.id.filename, R.id.filemodified, R.id.filecheckbox, R.id.filesize});  

		file_listview.setAdapter(mSimpleAdapter);
		builder.setView(file_listview);
		builder.setTitle(directoryFile.getAbsolutePath());
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which ) {
			}
		});
		final Dialog aDialog = builder.create();
		aDialog.setCancelable(false);
		aDialog.setCanceledOnTouchOutside(false);
		// Final copy of the sorted array so the click listener can index it.
		final File[] files2 = files;
		
		// file_listview item listener
		file_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, Object> map = (HashMap<String, Object>) myData.get(position);

				// The ".." row can only be at position 0.
				if (position == 0 && map.get("title").equals("..")) {
					File parentDirectory = directoryFile.getParentFile();
					aDialog.dismiss();
					selectFilesFromSD(parentDirectory);
				}
				else {
					// With a ".." row first, list positions run one ahead of the array, e.g.
					// position 3 is files2[2].
					if (!(directoryFile.getAbsolutePath()).equals("/") && ((HashMap<String, Object>)myData.get(0)).get("title").equals("..")) {	
						position--;		// skip ".."
					}
					
					// click on a folder
					if (files2 != null && files2[position].isDirectory()) {
						File newDir = files2[position];
						aDialog.dismiss();
						selectFilesFromSD(newDir);
						return;
					}
					
					// click on a file
					mImportFileName = (String)map.get("title");
					mImportFilePath = directoryFile.getAbsolutePath();
					aDialog.dismiss();

					mDialog = new ProgressDialog(new android.view.ContextThemeWrapper(
							DoNotTextListActivity.this, R.style.DialogTheme));
					mDialog.setCancelable(false);
					mDialog.setCanceledOnTouchOutside(false);
					mDialog.setMessage(DoNotTextListActivity.this.getString(R.string.importing_dnc));
					mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					mDialog.show();

					ImportThread importthread = new ImportThread();
					importthread.start();					
				}
			}
		});

		aDialog.show();
    }
	
	// Handles the results posted by the import and export threads
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(android.os.Message msg) 
		{
			AlertDialog	MsgDialog;

			switch(msg.what)
			{
				case HANDLER_EXPORT_SUCCESS:
					if (mDialog != null) {
						mDialog.dismiss();
					}
					mDialog = null;
					
					// Rebuilds the exported file's full path for the message; the Send button
					// shares the same file.
					File file = new File(mExportFilePath, mExportFileName);
					String message = String.format(getString(R.string.export_dnc_success), file.getAbsolutePath());
					
					DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					};
					DialogInterface.OnClickListener send = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							sendExportFile();
						}
					};
										
					android.content.Context context = new ContextThemeWrapper(DoNotTextListActivity.this, R.style.DialogTheme);
					
					MsgDialog = new AlertDialog.Builder(context).create();
					MsgDialog.setTitle(getString(R.string.action_dnc_list_export));
					MsgDialog.setMessage(message);
					MsgDialog.setButton(getString(R.string.ok), ok);
					MsgDialog.setButton2(getString(R.string.send_email), send);
					MsgDialog.show();					
					break;
					
				case HANDLER_EXPORT_FAIL:
					if (mDialog != null) {
						mDialog.dismiss();
					}
					mDialog = null;
					
					// Uses the thread's own error text when it set one, otherwise a generic
					// failure message.
					if (mErrorMessage != null) {
						message = mErrorMessage;
					}
					else {
						message = getString(R.string.export_dnc_fail);
					}
					
					Toast toast = Toast.makeText(DoNotTextListActivity.this, message, Toast.LENGTH_LONG);
					toast.show();
					
					break;
					
				case HANDLER_IMPORT_SUCCESS:
					if (mDialog != null) {
						mDialog.dismiss();
					}
					mDialog = null;

					// Reloads the list so imported entries appear and the menu updates.
					refreshList();
					
					
					break;
					
				case HANDLER_IMPORT_FAIL:
					if (mDialog != null) {
						mDialog.dismiss();
					}
					mDialog = null;
					
					if (mErrorMessage != null) {
						message = mErrorMessage;
					}
					else {
						message = getString(R.string.import_dnc_fail);
					}
					
					toast = Toast.makeText(DoNotTextListActivity.this, message, Toast.LENGTH_LONG);
					toast.show();						
					
					break;						
										
				default:
					break;					
			}
			
		}			
	};	
	    
    class ImportThread extends Thread {    	
    	/**
    	 * The first row read supplies column titles; in later rows, cells under titles matching
    	 * "phoneNumber" or "note" (ignoring case) fill the entry. Returns 0 on success, or -1 with
    	 * mErrorMessage set.
    	 */
    	int importDNC() {
			mErrorMessage = null;			
			File file = new File(mImportFilePath, mImportFileName);
			// A nonzero result from opening the file is reported with the not-97-2003-Excel
			// message.
			if (xlsFunc.readExcelFileBegin(DoNotTextListActivity.this, file.getAbsolutePath()) != 0) {
				mErrorMessage = String.format(getString(R.string.error_not_97_2003_excel), mImportFileName);
				return -1;
			}
			else {
				xlsFunc.getFirstRow();
				int	lastRow = xlsFunc.getLastRow();
				int cell_result;
				Boolean first_row = true;
				List<String> phone_number_fields = new ArrayList<String>();
				ExcelSMSDBHelper dbHelper = ExcelSMSDBHelper.Shared(DoNotTextListActivity.this);
				for (int row = 0; row < lastRow; row++) {
					int sheet = xlsFunc.readExcelFileARowColNum(row);
					// Any value other than 1 aborts with the same message, closing the reader
					// first.
					if (sheet != 1) {
						mErrorMessage = String.format(getString(R.string.error_not_97_2003_excel), mImportFileName);
						xlsFunc.readExcelFileEnd();
						return -1;
					}

					xlsFunc.getFirstCol();
					int lastCol = xlsFunc.getLastCol();

					String	celltext="";
					String phoneNumber="";
					String note="";
					// Also tests row because the end-of-row branch below advances it inside this
					// loop.
					for (int col = 0; col < lastCol && row < lastRow; col++) {
						cell_result = xlsFunc.readExcelFileACell(row, col);
						// At column 0 this moves to the next row and retries column 0, since col--
						// cancels the loop's col++.
						if (cell_result == -1 && col == 0) {	// endofRow
							row++;
							col--;
							continue;
						}
						else if (cell_result == -2 || cell_result == -1) {
							break;
						}
						else if (cell_result == 1 || cell_result == 0) {
							// A result of 0 becomes an empty cell and 1 reads the value; both are
							// trimmed.
							if (cell_result == 0) {
								celltext = "";
							}
							else {
								celltext = xlsFunc.getCellValue();
							}
							celltext = celltext.trim();
							
							// Titles are stored by column position, so data cells beyond the title
							// count are ignored.
							if (first_row) {
								phone_number_fields.add(celltext);
							}
							else if (col < phone_number_fields.size()){
								if (phone_number_fields.get(col).compareToIgnoreCase("phoneNumber") == 0)
									phoneNumber = celltext;
								else if (phone_number_fields.get(col).compareToIgnoreCase("note") == 0)
									note = celltext;
							}
						}
						else {
							// Names the cell with the row counted from 1, e.g. col 2, row 5 gives "C6".
							// The negated code is shown, so -3 appears as 3.
							String sRowCol = colNameInExcel(col) + (row + 1);
							mErrorMessage = String.format(getString(R.string.error_get_cellvalue), sRowCol, cell_result * -1);
							xlsFunc.readExcelFileEnd();
							return -1;					
						}
					}
					first_row = false;

					// Rows without a phone number are skipped; for a number already stored, the
					// existing record is kept and its note is left as it was.
					if (phoneNumber.length() > 0 ) {
						DoNotTextObject dnc = new DoNotTextObject(0, phoneNumber, note);
						DoNotTextObject dnc_exist = dbHelper.getDNCByNumber(phoneNumber);						
						if (dnc_exist == null) {
							dnc.mDNCId = dbHelper.createDNC(dnc);
						}
						else {
							dnc.mDNCId = dnc_exist.mDNCId;
						}
					}

				}
				
			}

			// Each failure after the file is opened also calls readExcelFileEnd before returning.
			xlsFunc.readExcelFileEnd();
			return 0;
		}
    	    	
		@Override
		public void run() {
			// Posts exactly one result message per run.
			if (importDNC() != 0) {
				// send ERROR -> handler
				Message msg = new Message();
				msg.what = HANDLER_IMPORT_FAIL;
				mHandler.sendMessage(msg);	  					
			}
			else {
				// send SUCCESS -> handler
				Message msg = new Message();
				msg.what = HANDLER_IMPORT_SUCCESS;
				mHandler.sendMessage(msg);	  					
			}
		}    	
    }
        
    class ExportThread extends Thread {    	
    	/**
    	 * Picks an unused name based on "donottext.xls" in the default export folder and stores
    	 * the path and name for the handler. Writes the two labels, then the phone number and note
    	 * for each stored id, writing empty text when a record or field is null.
    	 */
    	int exportDNC() {
			mErrorMessage = null;

			String exportFilePath = AppSharedPrefs.getDefaultExportFolder(DoNotTextListActivity.this);			

			File file = new File(exportFilePath);
			mExportFilePath = file.getAbsolutePath();
			mExportFileName = CommonUtil.ununsedFileNameInPath("donottext.xls", new File(mExportFilePath));				
			file = new File(mExportFilePath, mExportFileName);
			
			List<Long> dncId_list;	
			DoNotTextObject dnc;
			
			ExcelSMSDBHelper dbHelper =ExcelSMSDBHelper.Shared(DoNotTextListActivity.this);
			dncId_list = dbHelper.fetchAllDNCs();
			// One row more than the entry count, for the labels: 5 entries give 6.
			final int MAX_ROW = dncId_list.size() + 1;

			final int COLUMN_COUNT = 2;
			final String LABEL_ARRAY[] = {"PhoneNumber", "Note"};
			int j = 0;
			String celltext="";

			int result = xlsFunc.genExcelFileBegin(file.getAbsolutePath(), MAX_ROW, 2);
			// A nonzero result returns before any cell is written; the handler then shows the
			// generic failure.
			if (result != 0) {
				return result;
			}				
			
		    for (j = 0; j < COLUMN_COUNT; j++) {
		    	xlsFunc.genExcelFileARowCell(2, j, "unicode", LABEL_ARRAY[j]);
		    }
		    
			for (int i = 0; i < dncId_list.size(); i++) {
				dnc = dbHelper.getDNC(dncId_list.get(i));
				
				celltext = dnc != null ? dnc.mPhoneNumber : null;
				if (celltext == null) {
					celltext = "";
				}
				xlsFunc.genExcelFileARowCell(2, 0, "unicode", celltext);
				
				celltext = dnc != null ? dnc.mNote : null;
				if (celltext == null) {
					celltext = "";
				}
				xlsFunc.genExcelFileARowCell(2, 1, "unicode", celltext);
			}	    
		    
			xlsFunc.genExcelFileEnd();							
			return 0;
		}
    	    	
		@Override
		public void run() {
			if (exportDNC() != 0) {
				// send ERROR -> handler
				Message msg = new Message();
				msg.what = HANDLER_EXPORT_FAIL;
				mHandler.sendMessage(msg);	  					
			}
			else {
				// send SUCCESS -> handler
				Message msg = new Message();
				msg.what = HANDLER_EXPORT_SUCCESS;
				mHandler.sendMessage(msg);	  					
			}
		}    	
    }
    
	/**
	 * Turns a 0-based column into letters: col 27 gives c1 = 1 and c2 = 1, so "AB"; col 25 gives
	 * "Z". Works for columns 0 through 701, where c2 stays within 26.
	 */
	public String colNameInExcel(int col) {
		int c1, c2;

		c1 = col % 26;
		c2 = col / 26;

		return (c2 > 0 ? "ABCDEFGHIJKLMNOPQRSTUVWXYZ".substring(c2 - 1, c2) : "")
				+ "ABCDEFGHIJKLMNOPQRSTUVWXYZ".substring(c1, c1+1);
	}
}
