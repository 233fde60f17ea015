/*
 * A settings screen: it loads a preference XML into the shared preferences file named below, fills
 * each entry's summary from stored values, and attaches click handlers that open other screens or
 * dialogs. These cover cloud sign-in and sign-out, plugin APK download, folder picking, sent-SMS
 * clearing and license entry. mCloudHelper is shared by the click handlers, onResume,
 * onActivityResult and a background thread, and that thread reports back through mHandle on the
 * main thread. Listeners are paired with the lifecycle: the package receiver with onStart and
 * onStop, the preference listener with onResume and onPause, and the license listener with
 * onCreate and onDestroy.
 */
package com.quasavo.excelsms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.app.DownloadManager.Request;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.provider.Telephony.Sms;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.quasavo.excelcontacts.CloudStorageHelper;
import com.quasavo.excelcontacts.XlsFuncJNI;
import com.quasavo.excelsms.listener.LicenseListener;
import com.quasavo.excelsms.sms_thunder.CheckLicenseActivity;
import com.quasavo.excelsms.utils.AppUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Listens to preference edits so summaries and side effects follow each change, and to license
 * changes through MainListener so the upgrade entry stays current.
 */
@SuppressWarnings("ConstantConditions")
public class AppPreferencesActivity extends PreferenceActivity implements
		OnSharedPreferenceChangeListener, LicenseListener {
	/**
	 * Progress dialog for the plugin download; downloadAPK creates it and DownloadChangeObserver
	 * advances and dismisses it.
	 */
	private ProgressDialog mDialog = null;

	final static String TAG = "AppPreferences";

	/**
	 * Set only inside the setContentView override, so it is null until that override has run.
	 */
	private Toolbar mActionBar;

	/**
	 * PreferenceActivity's own onCreate installs its list layout through setContentView, so this
	 * override runs during super.onCreate. That places the toolbar above the preference list and
	 * assigns mActionBar before onCreate sets its title.
	 */
	@Override
	public void setContentView(int layoutResID) {
		// A throwaway LinearLayout parent with attachToRoot false gives the root proper layout
		// params without attaching it anywhere.
		ViewGroup contentView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.activity_settings, new LinearLayout(this), false);

		mActionBar = (Toolbar) contentView.findViewById(R.id.action_bar);
		// The toolbar's navigation icon closes the screen.
		mActionBar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		ViewGroup contentWrapper = (ViewGroup) contentView.findViewById(R.id.content_wrapper);
		// The requested layout is attached inside content_wrapper, so it sits below the toolbar.
		LayoutInflater.from(this).inflate(layoutResID, contentWrapper, true);

		// Calling the window directly avoids re-entering this override, which would recurse.
		getWindow().setContentView(contentView);
	}

	/**
	 * Set true only when a type 1 sign-in starts and cleared in onResume, which then asks the
	 * helper to finish the sign-in. Being static, it is shared across instances and reset in
	 * onCreate.
	 */
	static Boolean mCloudAuthenticating = false;
	private String mDefaultSMSPackageName;
	private ProgressDialog mWaitDialog;
	/**
	 * Created on the thread that builds the activity, so messages sent from GetCloudAccountThread
	 * run on the main thread, where dialogs and preference summaries may be touched.
	 */
	Handler mHandle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The thread has already stored the account name, so this branch only dismisses the
			// spinner and re-reads the name for the matching cloud type.
			case HANDLER_GET_CLOUD_ACCOUNT_SUCCESS:
				if (mWaitDialog != null)
					mWaitDialog.dismiss();
				int cloudType = mCloudHelper.cloudType();
				if (cloudType == 1) {
					findPreference("pref_key_dropbox_account_name").setSummary(
							AppSharedPrefs.getDropboxAccountName(AppPreferencesActivity.this));
				}
				else if (cloudType == 2) {
					findPreference("pref_key_googledrive_account_name")
							.setSummary(AppSharedPrefs.getGoogleDriveAccountName(AppPreferencesActivity.this));
				}
				break;
			// msg.obj carries the helper's last error text; when it is null the spinner closes
			// with no toast.
			case HANDLER_GET_CLOUD_ACCOUNT_FAIL:
				if (mWaitDialog != null)
					mWaitDialog.dismiss();
				String errMessage = (String) msg.obj;
				if (errMessage != null)
					Toast.makeText(getApplicationContext(), errMessage, Toast.LENGTH_LONG).show();
				break;
			}
		}
	};
	/**
	 * Installed send-plugin count, recomputed in onCreate, onResume and on every package
	 * broadcast.
	 */
	int mPluginsCount;
	/**
	 * One-shot flag: when true, the next change to the outgoing-limit key is ignored and the flag
	 * is cleared. It is set when the code writes the limit itself rather than the user editing it.
	 */
	private Boolean mUpdateSMSOutgoingLimitAnyway;
	/**
	 * Decides whether a new outgoing limit is first tried as a direct system-setting write or goes
	 * straight to the confirmation dialog.
	 */
	Boolean isRooted;
	/**
	 * Replaced on each cloud account click; onActivityResult, onResume and GetCloudAccountThread
	 * all act on whichever helper was created last.
	 */
	private CloudStorageHelper mCloudHelper = null;
	static final String SKU_mzaziLink = "customise_mzazilink";
	private boolean mPurchased_mzaziLink;
	/**
	 * Not referenced in this activity's code.
	 */
	static final int CHANGE_DEFAULT_SMS_REQUEST_CODE = 1;

	/**
	 * Refreshes the plugin summary when packages change; registered in onStart and unregistered in
	 * onStop.
	 */
	private PackageBroadcastReceiver packageBroadcastReceiver;
	private Preference mUpgradeToProPref;
	private IntentFilter packageFilter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Package add, replace and remove broadcasts carry a package: data URI, so the filter
		// needs the data scheme to match them.
		packageBroadcastReceiver = new PackageBroadcastReceiver();
		packageFilter = new IntentFilter();
		packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		packageFilter.addCategory(Intent.CATEGORY_DEFAULT);
		packageFilter.addDataScheme("package");

		// Must come before addPreferencesFromResource so the inflated preferences read and write
		// this named file rather than the default one.
		getPreferenceManager().setSharedPreferencesName("excelsms_prefs");
		addPreferencesFromResource(R.xml.prefs);

		mActionBar.setTitle(getString(R.string.tab_setting));

		mCloudHelper = null;

		mCloudAuthenticating = false;

		final SharedPreferences settings = getPreferenceScreen().getSharedPreferences();

		EditTextPreference editPref = (EditTextPreference) findPreference("pref_key_sms_outgoing_max_count");
		// The current limit comes from CommonUtil and is mirrored into AppSharedPrefs, so onResume
		// can tell when it changed while the screen was away.
		int limit = CommonUtil.getSMSOutgoingCheckMaxCount(this);
		isRooted = CommonUtil.isRooted();
		// Starts false so the first user edit of the limit is processed.
		mUpdateSMSOutgoingLimitAnyway = false;
		String smsoutgoingcount = String.format("%d", limit);
		AppSharedPrefs.setSMSCheckMaxCount(this,limit);
		editPref.setSummary(smsoutgoingcount);

		editPref = (EditTextPreference) findPreference("pref_key_sms_send_foreground_max_count");
		int foregroundLimit = AppSharedPrefs.getSMSSendForegroundMaxCount(this);
		editPref.setSummary(String.format(getString(R.string.send_foreground_max_count_summary), foregroundLimit));

		final ListPreference listPref = (ListPreference) findPreference("pref_key_recipient_choice");
		// List summaries show the chosen entry's label, not its stored value.
		listPref.setSummary(listPref.getEntry());

		final ListPreference listPref2 = (ListPreference) findPreference("pref_key_recipients_sortorder");
		listPref2.setSummary(listPref2.getEntry());

		EditTextPreference editSpeedPref = (EditTextPreference) findPreference("pref_key_sms_transmission_speed");
		double speed = AppSharedPrefs.getSMSTransmissionSpeed(this);
		editSpeedPref.setSummary(String.format(getString(R.string.seconds_per_message), speed));

		EditTextPreference editTextPref = (EditTextPreference) findPreference("pref_MobileColumnTitle");
		editTextPref.setSummary(AppSharedPrefs.getMobileColumnTitle(this));

		editTextPref = (EditTextPreference) findPreference("pref_EmailAddressTitle");
		editTextPref.setSummary(AppSharedPrefs.getEmailAddressColumnTitle(this));

		Preference pref = findPreference("pref_key_app_version");
		pref.setSummary("Ver " + MyApp.appVersion);

		pref = findPreference("pref_key_app_email");
		pref.setSummary(CommonUtil.supportEmail);
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// The body begins with blank lines so the user types above a footer holding the
				// app name, version, device model and OS release.
				Intent intent = new Intent(Intent.ACTION_SEND);

				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension("txt"));
				intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { CommonUtil.supportEmail });
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.supportemail_subject));
				intent.putExtra(android.content.Intent.EXTRA_TEXT,
						"\n\n\n\n\n\n\n" + MyApp.appNameEn + " V" + MyApp.appVersion + "\n" + Build.MODEL + " " + Build.VERSION.RELEASE);

				startActivity(intent);

				return true;
			}
		});

		pref = findPreference("pref_key_app_phone");
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Below API 11 only the text clipboard exists; newer versions take a ClipData.
				if (Build.VERSION.SDK_INT < 11) {
					android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(CommonUtil.supportPhone);
				} else {
					android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("support phone", CommonUtil.supportPhone);
					clipboard.setPrimaryClip(clip);
				}

				Toast.makeText(AppPreferencesActivity.this, R.string.copy_supportphone, Toast.LENGTH_SHORT).show();
				return true;
			}
		});

		pref = findPreference("pref_key_download_group_sms_plugin");
		// The summary shows the plugin count and a total of limit times (count + 1). For example,
		// a limit of 30 with 2 plugins gives 90.
		mPluginsCount = CommonUtil.getSendPluginsCount(this);
		String plugincountmessage = String.format(getString(R.string.installed_plugin_message), mPluginsCount, limit * (mPluginsCount + 1));
		pref.setSummary(plugincountmessage);
		// Captured for the click handler at its onCreate value; later limit changes do not reach
		// this dialog text.
		final int msgcount = limit;
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// 30 is taken as the plugin maximum; the dialog quotes (30 + 1) × msgcount, so a
				// limit of 30 gives 930.
				if (mPluginsCount == 30) {
					Toast.makeText(AppPreferencesActivity.this, R.string.downloaded_all_plugins, Toast.LENGTH_SHORT).show();
					return true;
				}
				OnClickListener positiveListener = new OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						selectPlugin();
					}
				};
				OnClickListener negativeListener = new OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(AppPreferencesActivity.this, R.style.DialogTheme));
				builder.setNegativeButton(AppPreferencesActivity.this.getString(R.string.cancel), negativeListener);
				builder.setPositiveButton(AppPreferencesActivity.this.getString(R.string.download), positiveListener);
				builder.setTitle(AppPreferencesActivity.this.getString(R.string.title_group_sms_plugin));

				builder.setMessage(String.format(AppPreferencesActivity.this.getString(R.string.message_download_group_sms_plugin), msgcount,
						30 /* maxPlugins */, (30 + 1) * msgcount));
				builder.create().show();

				return true;
			}
		});

		mUpgradeToProPref = findPreference("pref_key_upgrade_to_pro");
		// Paired with the unregister call in onDestroy; onLicenseChanged refreshes
		// mUpgradeToProPref while the screen is alive.
		MainListener.getInstance().registLicenseListListener(this);

		// In the white-label build the entry shows the pro title with an expiry text or the
		// upgrade prompt, and always opens CheckLicenseActivity. Otherwise a pro user sees the
		// license key with no click action, and others get the upgrade options list.
		if (MyApp.is_whitelabel_app) {
			if (MyApp.hasUpgradedToProFeature && MyApp.upgradedToPro) {
				mUpgradeToProPref.setTitle(getString(R.string.title_pro_version));
				String text = String.format(getString(R.string.valid_through), MyApp.getInstance().getLicenseExpireString());
				mUpgradeToProPref.setSummary(text);
			}
			else {
				mUpgradeToProPref.setTitle(getString(R.string.title_upgrade_to_pro));
				mUpgradeToProPref.setSummary("");
			}
			mUpgradeToProPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					Intent i = new Intent().setClass(AppPreferencesActivity.this, CheckLicenseActivity.class);
					startActivity(i);
					return true;
				}
			});
		}
		else {
			if (MyApp.hasUpgradedToProFeature && MyApp.upgradedToPro) {
				pref = findPreference("pref_key_upgrade_to_pro");
				pref.setTitle(getString(R.string.title_licensekey));
				pref.setSummary(MyApp.licenseKey);
			}
			else
				findPreference("pref_key_upgrade_to_pro").setOnPreferenceClickListener(new OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						selectUpgradeToProOptions();
						return true;
					}
				});
		}
		// Without the upgrade feature the entry is removed from the screen, though the license
		// listener stays registered.
		if (!MyApp.hasUpgradedToProFeature) {
			getPreferenceScreen().removePreference(mUpgradeToProPref);
		}

		pref = findPreference("pref_key_default_export_folder");
		pref.setSummary(AppSharedPrefs.getDefaultExportFolder(this));
		// The folder picker opens at the folder saved so far.
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				String savedFolder = AppSharedPrefs.getDefaultExportFolder(AppPreferencesActivity.this);
				File folder = new File(savedFolder);
				selectFolder(folder);
				return true;
			}
		});

		pref = findPreference("pref_key_delete_history");
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent().setClass(AppPreferencesActivity.this, DeleteHistoryActivity.class);
				startActivity(intent);
				return true;
			}
		});

		pref = findPreference("pref_key_manage_smstemplate");
		pref.setSummary(getString(R.string.detail_manage_smstemplate));
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent().setClass(AppPreferencesActivity.this, SMSTemplateGroupListActivity.class);
				startActivity(intent);
				return true;
			}
		});

		// Whole categories are dropped when CommonUtil disables their feature.
		if (CommonUtil.dontAllowTemplate) {
			PreferenceCategory smstemplate_cat = (PreferenceCategory) findPreference("pref_key_smstemplate_settings");
			getPreferenceScreen().removePreference(smstemplate_cat);
		}

		pref = findPreference("pref_key_view_files");
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				String savedFolder = AppSharedPrefs.getDefaultExportFolder(AppPreferencesActivity.this);
				File folder = new File(savedFolder);
				// When the saved folder no longer exists the click does nothing.
				if (folder.exists()) {
					Intent intent = new Intent().setClass(AppPreferencesActivity.this, FilesListActivity.class);
					intent.putExtra("folderPath", savedFolder);
					startActivity(intent);
				}
				return true;
			}
		});

		pref = findPreference("pref_key_help_send_result_code");
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent().setClass(AppPreferencesActivity.this, HelpSendResultActivity.class);
				startActivity(intent);
				return true;
			}
		});

		pref = findPreference("pref_key_dropbox_account_name");
		pref.setSummary(AppSharedPrefs.getDropboxAccountName(this));
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Type 1 helper. initSession runs before isLinked is checked. When not linked,
				// mCloudAuthenticating is set so onResume can finish the sign-in after the
				// external flow returns. When linked, a non-cancelable dialog offers sign-out; it
				// unlinks and clears both the stored name and the summary.
				mCloudHelper = CloudStorageHelper.getCloudStorageHelper(1,
						AppPreferencesActivity.this);
				mCloudHelper.initSession();
				if (!mCloudHelper.isLinked()) {
					mCloudAuthenticating = true;
					mCloudHelper.startAuthentication();
				} else {
					OnClickListener logoutListener = new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mCloudHelper.unlink();
							AppSharedPrefs.setDropboxAccountName(AppPreferencesActivity.this, "");
							findPreference("pref_key_dropbox_account_name").setSummary("");
						}
					};
					OnClickListener cancelListener = new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					};
					AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(AppPreferencesActivity.this, R.style.DialogTheme)).create();
					alertDialog.setMessage(String.format(AppPreferencesActivity.this.getString(R.string.do_you_want_to_signout_cloud),
							mCloudHelper.cloudName()));
					alertDialog.setButton(AppPreferencesActivity.this.getString(R.string.yes), logoutListener);
					alertDialog.setButton2(AppPreferencesActivity.this.getString(R.string.no), cancelListener);
					alertDialog.setCancelable(false);
					alertDialog.setCanceledOnTouchOutside(false);
					alertDialog.setTitle(mCloudHelper.cloudName());
					alertDialog.show();
				}

				return true;
			}
		});
		EditTextPreference edit = (EditTextPreference)findPreference("pref_key_dropbox_default_folder");
		edit.setSummary(AppSharedPrefs.getDropboxDefaultFolder(this));

		pref = findPreference("pref_key_googledrive_account_name");
		pref.setSummary(AppSharedPrefs.getGoogleDriveAccountName(this));
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Type 2 helper. This path leaves mCloudAuthenticating untouched, so its sign-in
				// is picked up in onActivityResult, which passes the result to the helper.
				mCloudHelper = CloudStorageHelper.getCloudStorageHelper(2,
						AppPreferencesActivity.this);
				mCloudHelper.initSession();
				if (!mCloudHelper.isLinked()) {
					mCloudHelper.startAuthentication();
				} else {
					OnClickListener logoutListener = new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mCloudHelper.unlink();
							AppSharedPrefs.setGoogleDriveAccountName(AppPreferencesActivity.this, "");
							findPreference("pref_key_googledrive_account_name").setSummary("");
						}
					};
					OnClickListener cancelListener = new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					};
					AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(AppPreferencesActivity.this, R.style.DialogTheme)).create();
					alertDialog.setMessage(String.format(AppPreferencesActivity.this.getString(R.string.do_you_want_to_signout_cloud),
							mCloudHelper.cloudName()));
					alertDialog.setButton(AppPreferencesActivity.this.getString(R.string.yes), logoutListener);
					alertDialog.setButton2(AppPreferencesActivity.this.getString(R.string.no), cancelListener);
					alertDialog.setCancelable(false);
					alertDialog.setCanceledOnTouchOutside(false);
					alertDialog.setTitle(mCloudHelper.cloudName());
					alertDialog.show();
				}
				return true;
			}
		});
		edit = (EditTextPreference)findPreference("pref_key_googledrive_default_folder");
		edit.setSummary(AppSharedPrefs.getGoogleDriveDefaultFolder(this));

		// Account categories are removed when CommonUtil disables that cloud.
		if (CommonUtil.dontAllowDropbox) {
			PreferenceCategory account_cat = (PreferenceCategory) findPreference("pref_key_account_dropbox");
			getPreferenceScreen().removePreference(account_cat);
		}

		if (CommonUtil.dontAllowGoogleDrive) {
			PreferenceCategory account_cat = (PreferenceCategory) findPreference("pref_key_account_googledrive");
			getPreferenceScreen().removePreference(account_cat);
		}

		if (! CommonUtil.allowGoogleVoice) {
			PreferenceCategory google_voice_settings_cat = (PreferenceCategory) findPreference("pref_key_google_voice_settings");
			getPreferenceScreen().removePreference(google_voice_settings_cat);
		}

		pref = findPreference("pref_key_app_website");
		// Each support entry is removed from its category when its CommonUtil string is empty;
		// otherwise the string becomes its summary.
		if (CommonUtil.supportURL.length() == 0) {
			PreferenceCategory support_cat = (PreferenceCategory) findPreference("pref_key_app_support");
			support_cat.removePreference(pref);
		} else {
			pref.setSummary(CommonUtil.supportURL);
		}

		pref = findPreference("pref_key_app_address");
		if (CommonUtil.supportAddress.length() == 0) {
			PreferenceCategory support_cat = (PreferenceCategory) findPreference("pref_key_app_support");
			support_cat.removePreference(pref);
		} else {
			pref.setSummary(CommonUtil.supportAddress);
		}

		pref = findPreference("pref_key_app_phone");
		if (CommonUtil.supportPhone.length() == 0) {
			PreferenceCategory support_cat = (PreferenceCategory) findPreference("pref_key_app_support");
			support_cat.removePreference(pref);
		} else {
			pref.setSummary(CommonUtil.supportPhone);
		}
		// Database helper used for the sent-SMS count and delete.
		dbHelper = ExcelSMSDBHelper.Shared(this);

		pref = findPreference("pref_key_sent_sms_clear");
		String pref_summary = getString(R.string.pref_detail_sent_sms_clear);
		// The summary format takes the stored sent-SMS count, read once here and again after each
		// clear.
		int sentCount = dbHelper.sentSMS_TotalCount();
		String message = String.format(pref_summary, sentCount);
		pref.setSummary(message);
		
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				OnClickListener positiveListener = new OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// After the delete the count is queried again rather than assumed to be
						// zero, and the summary is rebuilt with it.
						dbHelper.sentSMS_Delete();

						Preference pref = findPreference("pref_key_sent_sms_clear");
						String pref_summary = getString(R.string.pref_detail_sent_sms_clear);
						int sentCount = dbHelper.sentSMS_TotalCount();
						String message = String.format(pref_summary, sentCount);
						pref.setSummary(message);
					}
				};
				OnClickListener negativeListener = new OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				};

				AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(AppPreferencesActivity.this, R.style.DialogTheme)).create();
				alertDialog.setMessage(getString(R.string.want_to_sent_sms_clear));
				alertDialog.setButton(getString(R.string.ok), positiveListener);
				alertDialog.setButton2(getString(R.string.cancel), negativeListener);
				alertDialog.setCancelable(true);
				alertDialog.setCanceledOnTouchOutside(true);
				alertDialog.setTitle(getString(R.string.pref_key_sent_sms_clear));
				alertDialog.show();

				return true;
			}
		});

		pref = findPreference("pref_key_manage_dnc");
		pref.setSummary(getString(R.string.detail_manage_dnc));
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent().setClass(AppPreferencesActivity.this, DoNotTextListActivity.class);
				startActivity(intent);
				return true;
			}
		});

		pref = findPreference("pref_key_mailaccount");
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent().setClass(AppPreferencesActivity.this, EditMailAccountActivity.class);
				startActivity(intent);
				return true;
			}
		});

		// Active subscriptions are only read on API 22 and later; the list may be null, and fewer
		// than two entries count as a single SIM.
		boolean multiple_subscription = false;
        if (Build.VERSION.SDK_INT >= 22) {
            List<SubscriptionInfo> holder = SubscriptionManager.from(this).getActiveSubscriptionInfoList();
            if (holder != null && holder.size() > 1)
                multiple_subscription = true;
        }

        ListPreference list = (ListPreference) findPreference("pref_key_simslot_option");
        // The SIM slot choice is only shown when more than one subscription is active; otherwise
        // it is removed from the export settings category.
        if (multiple_subscription) {
            list.setSummary(list.getEntry());
        }
        else {
            PreferenceCategory export_settings_cat = (PreferenceCategory) findPreference("pref_key_export_settings");
            export_settings_cat.removePreference(list);
        }

		pref = findPreference("pref_key_sendsms_timerange");
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent().setClass(AppPreferencesActivity.this, EditTimeRangeActivity.class);
				startActivity(intent);
				return true;
			}
		});
	}

	/**
	 * Stops download progress callbacks and detaches from MainListener, so no callback reaches a
	 * destroyed screen.
	 */
	public void onDestroy() {
		super.onDestroy();

		Log.d(TAG, "AppPreferences onDestroy");

		if (downloadObserver != null) {
			getContentResolver().unregisterContentObserver(downloadObserver);
			downloadObserver = null;
		}

		MainListener.getInstance().unRegistLicenseListListener(this);
	}

	/**
	 * Each time the window regains focus the type 1 account summary is re-read from storage,
	 * unless that cloud is disabled.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus) {
			if (!CommonUtil.dontAllowDropbox)
				findPreference("pref_key_dropbox_account_name").setSummary(AppSharedPrefs.getDropboxAccountName(this));
		}
	}

	/**
	 * Message codes for mHandle, sent by GetCloudAccountThread.
	 */
	final static int HANDLER_GET_CLOUD_ACCOUNT_SUCCESS = 3;
	final static int HANDLER_GET_CLOUD_ACCOUNT_FAIL = 4;

	/**
	 * Fetches the account name off the main thread via getAccountName(true). A last error code of
	 * 0 counts as success: the name is stored under the helper's cloud type and a success message
	 * is posted. Any other code posts a failure with the error text.
	 */
	class GetCloudAccountThread extends Thread {
		public void run() {
			String account_name = mCloudHelper.getAccountName(true);
			if (mCloudHelper.getLastErrorCode() == 0) {
				int cloudType = mCloudHelper.cloudType();
				if (cloudType == 1) {
					AppSharedPrefs.setDropboxAccountName(AppPreferencesActivity.this, account_name);
				} else if (cloudType == 2) {
					AppSharedPrefs.setGoogleDriveAccountName(AppPreferencesActivity.this, account_name);
				}
				Message msg = new Message();
				msg.what = HANDLER_GET_CLOUD_ACCOUNT_SUCCESS;
				mHandle.sendMessage(msg);
			} else {
				Message msg = new Message();
				msg.what = HANDLER_GET_CLOUD_ACCOUNT_FAIL;
				msg.obj = mCloudHelper.getLastError();
				mHandle.sendMessage(msg);
			}
		}
	}

	/**
	 * Shows a non-cancelable spinner and starts the account fetch; only mHandle dismisses the
	 * spinner, on either outcome.
	 */
	protected void onEndAuthentication() {
		mWaitDialog = new ProgressDialog(new ContextThemeWrapper(AppPreferencesActivity.this, R.style.DialogTheme));
		mWaitDialog.setCancelable(false);
		mWaitDialog.setCanceledOnTouchOutside(false);
		mWaitDialog.setMessage(getString(R.string.wait_for));
		mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mWaitDialog.show();
		(new GetCloudAccountThread()).start();
	}

	/**
	 * Returns true only when the path names a regular file, after delete is called on it; a
	 * directory or missing path returns false. The delete's own result is not checked.
	 */
	public static boolean deleteFileWithPath(String path) {
		SecurityManager checker = new SecurityManager();

		File f = new File(path);
		checker.checkDelete(path);
		if (f.isFile()) {
			f.delete();
			return true;
		}
		return false;
	}

	/**
	 * Id of the most recent enqueued download; the observer filters its query by this id.
	 */
	private long lastDownloadId = 0;
	/**
	 * Downloads provider URI; the observer is registered with notifyForDescendants true so changes
	 * to individual download rows reach it.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://downloads/my_downloads");
	private DownloadChangeObserver downloadObserver = null;

	/**
	 * Shows a horizontal progress dialog, clears any earlier file with the same name in the app's
	 * external downloads folder, enqueues the APK with DownloadManager and starts observing
	 * progress. Cancel removes the download whose id was saved in AppSharedPrefs, or does nothing
	 * when that id is -1.
	 */
	public void downloadAPK(String appName, String url, String filename) {
		mDialog = new ProgressDialog(new ContextThemeWrapper(AppPreferencesActivity.this, R.style.DialogTheme));
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setTitle(appName);
		mDialog.setMessage(getString(R.string.wait_for_downloading_plugin));
		mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
				long lastId = AppSharedPrefs.getDownloadId(AppPreferencesActivity.this);
				if (lastId != -1) {
					dm.remove(lastId);
				}
			}
		};
		mDialog.setButton(getString(R.string.cancel), negativeListener);
		mDialog.show();

		File targetFile;
		File root = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

		targetFile = new File(root, filename);
		if (targetFile.exists()) {
			String localPath = targetFile.getAbsolutePath();
			deleteFileWithPath(localPath);
		}

		DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		Request request = new Request(Uri.parse(url));
		request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, filename);

		request.setTitle(appName);
		request.setDescription("");
		request.setMimeType("application/vnd.android.package-archive");
		// Both Wi-Fi and mobile networks are allowed for the download.
		int downloadType = DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE;

		request.setAllowedNetworkTypes(downloadType);
		request.allowScanningByMediaScanner();
		request.setVisibleInDownloadsUi(true);

		// The id is kept in the field for the observer and persisted for the dialog's Cancel
		// button.
		lastDownloadId = dm.enqueue(request);
		AppSharedPrefs.setDownloadId(AppPreferencesActivity.this, lastDownloadId);

		// Any earlier observer is removed first so only one tracks the current download.
		if (downloadObserver != null)
			getContentResolver().unregisterContentObserver(downloadObserver);
		// With a null Handler, onChange is not dispatched through a Handler of this activity.
		downloadObserver = new DownloadChangeObserver(null);
		getContentResolver().registerContentObserver(CONTENT_URI, true, downloadObserver);
	}

	class DownloadChangeObserver extends ContentObserver {

		public DownloadChangeObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
			Query query = new Query();
			query.setFilterById(lastDownloadId);
			Cursor cur = dm.query(query);

			if (cur != null && cur.moveToFirst()) {
				int totalBytes = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
				int currentBytes = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
				int progress = Math.round((float) currentBytes / totalBytes * 100f);
				mDialog.setProgress(progress);

				if (progress == 100) {
					mDialog.dismiss();
				}
			}
			if (cur != null)
				cur.close();
		}
	}

	/**
	 * Lists plugin slots from getPluginAppsCategory, where index 0 is skipped and slots 1 to
	 * length − 1 are checked. Only slots whose entry is null are offered, and a category with
	 * fewer than 10 slots shows no dialog at all. Tapping a row either downloads the APK through
	 * downloadAPK or opens its store page, then closes the list.
	 */
	public void selectPlugin() {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(AppPreferencesActivity.this, R.style.DialogTheme));
		ListView lv = new ListView(this);
		final List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		final String[] plugins = CommonUtil.getPluginAppsCategory(this);
		final int maxPlugins = plugins.length - 1;
		if (maxPlugins < 10)
			return;
		for (int i = 1; i <= maxPlugins; i++) {
			if (plugins[i] != null)
				continue;

			Map<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("appname", getString(R.string.plugin_app_name) + " " + i);

			// Slot 12 gets a zero before its number in the package id; every other slot uses the
			// plain number.
			if (i != 12)
				listItem.put("appid", String.format(Locale.US, "com.quasavo.excelsms.sendplugin%d", i));
			else
				listItem.put("appid", String.format(Locale.US, "com.quasavo.excelsms.sendplugin0%d", i));
			listItem.put("url",
					String.format(Locale.US, "https://downloads.example/download/excelsms/plugin%d-release.apk", i));
			listItem.put("filename", String.format(Locale.US, "plugin%d-release.apk", i));

			listItems.add(listItem);
		}

		// Only the app name is bound to the row layout; the other map values are read back on
		// click.
		lv.setAdapter(new SimpleAdapter(this, listItems, R.layout.pluginitem, new String[] { "appname" },
				new int[] { R.id.appname }));

		builder.setView(lv);
		builder.setTitle(getString(R.string.title_download_group_sms_plugin));
		builder.setNegativeButton(R.string.cancel, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		final AlertDialog alertDialog = builder.create();
		alertDialog.setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);

		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, Object> amap = listItems.get(position);
				// When this MyApp flag is true the APK is fetched by URL with the file name from
				// the row; otherwise the store page for the row's package id is opened.
				if (MyApp.plugins_in_quasavo) {
					String apk_url = (String) amap.get("url");
					String apk_name = (String) amap.get("appname");
					String filename = (String) amap.get("filename");
					downloadAPK(apk_name, apk_url, filename);
				}
				else {
					String apk_name = (String) amap.get("appid");
					Intent intent = new Intent(Intent.ACTION_VIEW);
					Uri url = Uri.parse(String.format("market://details?id=%s", apk_name));
					intent.setData(url);
					startActivity(intent);
				}

				alertDialog.dismiss();
			}

		});

		alertDialog.show();
	}

	/**
	 * On any matching package broadcast, re-counts plugins and reads a fresh limit, so the summary
	 * total follows installs and removals while the screen is visible.
	 */
	class PackageBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			mPluginsCount = CommonUtil.getSendPluginsCount(AppPreferencesActivity.this);
			int msgcount = CommonUtil.getSMSOutgoingCheckMaxCount(AppPreferencesActivity.this);
			findPreference("pref_key_download_group_sms_plugin").setSummary(
					String.format(getString(R.string.installed_plugin_message), mPluginsCount, msgcount * (mPluginsCount + 1)));
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		// Registered here and unregistered in onStop, so broadcasts are only handled while the
		// screen is visible.
		registerReceiver(packageBroadcastReceiver, packageFilter);
	}

	@Override
	protected void onStop() {
		super.onStop();

		unregisterReceiver(packageBroadcastReceiver);
	}

	/**
	 * Re-reads the limit on every return to the screen. If it differs from the mirrored value, the
	 * mirror is updated and the one-shot flag set, so the resulting preference change is not
	 * treated as a user edit.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(
				this);

		EditTextPreference editPref = (EditTextPreference) findPreference("pref_key_sms_outgoing_max_count");
		int limit = CommonUtil.getSMSOutgoingCheckMaxCount(this);
		String smsoutgoingcount = String.format("%d", limit);
		editPref.setSummary(smsoutgoingcount);
		if (limit != AppSharedPrefs.getSMSCheckMaxCount(this)) {
			mUpdateSMSOutgoingLimitAnyway = true;
			AppSharedPrefs.setSMSCheckMaxCount(this,limit);
		}

		Preference pref = findPreference("pref_key_dropbox_account_name");
		if (pref != null)
			pref.setSummary(AppSharedPrefs.getDropboxAccountName(this));

		pref = findPreference("pref_key_googledrive_account_name");
		if (pref != null)
			pref.setSummary(AppSharedPrefs.getGoogleDriveAccountName(this));

		// Registering the same listener a second time adds no second callback, since the listener
		// is the same object.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(
				this);

		// Consumes the flag set by a type 1 sign-in; the helper decides whether the sign-in
		// finished, and on true the account name is fetched.
		if (mCloudAuthenticating) {
			mCloudAuthenticating = false;
			if (mCloudHelper.endAuthenticationOnResume()) {
				onEndAuthentication();
			}
		}

		// Refreshes the plugin summary with this method's fresh limit, using the same limit ×
		// (count + 1) total as onCreate.
		pref = findPreference("pref_key_download_group_sms_plugin");
		mPluginsCount = CommonUtil.getSendPluginsCount(this);
		String plugincountmessage = String.format(getString(R.string.installed_plugin_message),
				mPluginsCount, limit * (mPluginsCount + 1));
		pref.setSummary(plugincountmessage);

	}

	@Override
	protected void onPause() {
		super.onPause();

		// Paired with the registration in onResume, so edits made while paused are not reported
		// here.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(
				this);
	}

	/**
	 * Dispatches on the changed preference's type, comparing keys case-insensitively. Edit-text
	 * entries refresh their summaries, and the outgoing limit also runs the apply-or-confirm
	 * logic. List entries show their chosen label. Turning off the save-in-sent checkbox on KitKat
	 * or later checks the default SMS app.
	 */
	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, String key) {
		Preference pref = findPreference(key);
		if (pref instanceof EditTextPreference) {
			EditTextPreference editPref = (EditTextPreference) pref;
			if (key.compareToIgnoreCase("pref_key_sms_outgoing_max_count") == 0) {
				// Skips exactly one notification that the code caused itself, then clears the
				// flag.
				if (mUpdateSMSOutgoingLimitAnyway) {
					mUpdateSMSOutgoingLimitAnyway = false;
					return;
				}
				int limit;
				// Unparsable text becomes 0, and any value of 0 or below is ignored. For example,
				// "abc" changes nothing, while "50" on an unrooted phone opens the confirmation
				// dialog.
				try {
					limit = Integer.parseInt(editPref.getText());
				} catch (Exception e) {
					limit = 0;
				}

				if (limit <= 0)
					return;

				if (!isRooted) {
					confirmUpdateSMSOutgoingLimit(limit, pref);
					return;
				}

				// On a rooted phone the system setting is written directly. On success the summary
				// shows the value read back from the setting and a reboot notice appears; on
				// failure the user is asked instead.
				if (CommonUtil.setSettings(this, "sms_outgoing_check_max_count",
						String.format("%d", limit))) {
					String value = CommonUtil.getSettings(this, "sms_outgoing_check_max_count");
					pref.setSummary(value);
					AppSharedPrefs.setSMSCheckMaxCount(this,limit);
					Toast.makeText(this, R.string.phone_need_reboot, Toast.LENGTH_SHORT).show();
				}
				else {
					confirmUpdateSMSOutgoingLimit(limit, pref);
				}
			} else if (key.compareToIgnoreCase("pref_key_sms_send_foreground_max_count") == 0) {
				int limit = AppSharedPrefs.getSMSSendForegroundMaxCount(this);
				editPref.setSummary(String.format(getString(R.string.send_foreground_max_count_summary), limit));
			} else if (key.compareToIgnoreCase("pref_key_sms_transmission_speed") == 0) {
				double speed = AppSharedPrefs.getSMSTransmissionSpeed(this);
				String strSpeed = String.format(getString(R.string.seconds_per_message), speed);
				editPref.setSummary(strSpeed);
			}
			else
				pref.setSummary(editPref.getText());
		} else if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			pref.setSummary(listPref.getEntry());
		} else if (pref instanceof CheckBoxPreference) {
			CheckBoxPreference checkPref = (CheckBoxPreference) pref;
			if (key.compareToIgnoreCase("pref_key_save_sms_in_sent") == 0) {
				// Only the transition to false triggers the check, and only on KitKat or later.
				if (AppSharedPrefs.getSaveSMSInSent(this) == false) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						needChangeDefaultSMS();
					}
				}
			}
		}
	}

	/**
	 * Returns false, with mDefaultSMSPackageName cleared, when this app is already the default SMS
	 * app. Otherwise it records the current default package, which may be null, shows an
	 * informational dialog that closes only through OK, and returns true.
	 */
	public Boolean needChangeDefaultSMS() {
		String defaultsms = Sms.getDefaultSmsPackage(this);
		mDefaultSMSPackageName = null;
		if (defaultsms != null && getApplicationContext().getPackageName().compareTo(defaultsms) == 0)
			return false;

		mDefaultSMSPackageName = defaultsms;
		OnClickListener positiveListener = new OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		};
		OnClickListener negativeListener = new OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		};

		AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(AppPreferencesActivity.this, R.style.DialogTheme)).create();
		alertDialog.setMessage(getString(R.string.message_change_sms));
		alertDialog.setButton(getString(R.string.ok), positiveListener);
		alertDialog.setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setTitle(getString(R.string.pref_key_save_sms_in_sent));
		alertDialog.show();

		return true;
	}

	/**
	 * Stores the limit both as the default outgoing limit and as the mirrored check value, then
	 * shows it as the summary.
	 */
	private void updateSMSOutgoingLimit(int limit, Preference pref) {
		AppSharedPrefs.setSMSDefaultSMSOutgoingLimit(this,limit);
		String value = String.format("%d", limit);
		AppSharedPrefs.setSMSCheckMaxCount(this,limit);
		pref.setSummary(value);
	}
	
	/**
	 * A value of 100 is applied without asking, and a value equal to the current system limit does
	 * nothing. Otherwise Yes applies the new value, while No sets the one-shot flag and re-applies
	 * the current system limit. For example, with a system limit of 100, entering 200 and choosing
	 * No restores 100.
	 */
	private void confirmUpdateSMSOutgoingLimit(final int limit, final Preference pref) {
		if (limit == 100) {
			updateSMSOutgoingLimit(limit, pref);
			return;
		}

		if (limit == CommonUtil.getSMSOutgoingCheckMaxCount(this))
			return;

		String message = String.format(getString(R.string.message_update_sms_outgoing_limit), limit);

		OnClickListener positiveListener = new OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				updateSMSOutgoingLimit(limit, pref);
			}
		};
		OnClickListener negativeListener = new OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				mUpdateSMSOutgoingLimitAnyway = true;

				int limit = CommonUtil.getSMSOutgoingCheckMaxCount(AppPreferencesActivity.this);
				updateSMSOutgoingLimit(limit, pref);
			}
		};

		AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(AppPreferencesActivity.this, R.style.DialogTheme)).create();
		alertDialog.setTitle(getString(R.string.pref_sms_check_max_count));
		alertDialog.setMessage(message);
		alertDialog.setButton(getString(R.string.yes), positiveListener);
		alertDialog.setButton2(getString(R.string.no), negativeListener);
		alertDialog.show();
	}

	private ExcelSMSDBHelper dbHelper;

	/**
	 * Shows the readable, non-hidden subfolders of the given folder, sorted by name ignoring case.
	 * A ".." row is added unless the folder is a storage root. Tapping ".." or a folder reopens
	 * the dialog there, and Choose saves the folder being shown rather than the tapped row. When
	 * the folder cannot be listed, no dialog appears.
	 */
	public void selectFolder(final File folders) {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(AppPreferencesActivity.this, R.style.DialogTheme));
		ListView lv = new ListView(this);
		final List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		File[] files = null;

		files = folders.listFiles(folderFileFilter);
		if (files == null)
			return;

		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File file1, File file2) {
				return file1.getName().compareToIgnoreCase(file2.getName());
			}
		});

		if (!CommonUtil.isStorageRootPath(folders.getAbsolutePath())) {
			Map<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("title", "..");
			listItem.put("detail", "");
			listItem.put("size", "");
			listItem.put("checked", false);
			listItems.add(listItem);
		}

		for (File file : files) {
			Map<String, Object> listItem = new HashMap<String, Object>();
			Date date = new Date(file.lastModified());
			listItem.put("title", String.format("%s", file.getName()));
			listItem.put("detail", date.toLocaleString());
			listItem.put("size", "");
			listItem.put("checked", false);
			listItems.add(listItem);
		}

		// The checked flag feeds the row checkbox; the size column is always empty here.
		final SimpleAdapter adapter = new SimpleAdapter(this, listItems, R.layout.fileitem,
				new String[] { "title", "detail", "checked", "size" }, new int[] { R.id.filename, R.id.filemodified, R.id.filecheckbox, R.id.filesize });
		lv.setAdapter(adapter);

		builder.setView(lv);
		builder.setTitle(folders.getAbsolutePath());
		builder.setNegativeButton(R.string.cancel, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setPositiveButton(R.string.choose_folder, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppSharedPrefs.setDefaultExportFolder(AppPreferencesActivity.this, folders.getAbsolutePath());
				Preference pref = findPreference("pref_key_default_export_folder");
				pref.setSummary(AppSharedPrefs.getDefaultExportFolder(AppPreferencesActivity.this));
			}
		});
		final AlertDialog alertDialog = builder.create();
		alertDialog.setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);

		final File[] files2 = files;
		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				int i;
				// Every row is unchecked before the tapped row is handled, so at most one row
				// shows as checked.
				for (i = 0; i < listItems.size(); i++) {
					Map<String, Object> alistItem = listItems.get(i);
					alistItem.put("checked", false);
				}
				Map<String, Object> listItem = listItems.get(position);
				if (position == 0 && listItem.get("title").equals("..")) {
					File parent = folders.getParentFile();
					alertDialog.dismiss();
					selectFolder(parent);
					return;
				}
				// the ".." entry shifts the list positions against the files array
				if (!CommonUtil.isStorageRootPath(folders.getAbsolutePath()))
					position--;

				// The filter admits only directories, so this branch normally descends; for
				// example, with ".." present, tapping row 3 opens files2[2].
				if (files2 != null && files2[position].isDirectory()) {
					File file = files2[position];
					alertDialog.dismiss();
					selectFolder(file);
					return;
				}

				// Reached only when the tapped entry is no longer a directory; the row is then
				// just marked as checked.
				listItem.put("checked", true);
				adapter.notifyDataSetChanged();
			}
		});
		alertDialog.show();
	}

	/**
	 * Rejects names starting with "." or "LOST" and accepts only directories that can be read. At
	 * the root the path is built without an extra slash, so "/" and "sdcard" give "/sdcard".
	 */
	FilenameFilter folderFileFilter = new FilenameFilter() {
		@Override
		public boolean accept(File parent, String filename) {
			if (filename.startsWith("."))
				return false;
			if (filename.startsWith("LOST"))
				return false;

			boolean isDirectory = false;
			File file;
			if (parent.getAbsolutePath().equals("/")) {
				file = new File(parent.getAbsolutePath() + filename);
			} else {
				file = new File(parent.getAbsolutePath() + "/" + filename);
			}
			isDirectory = file.isDirectory();
			if (isDirectory)
				isDirectory = file.canRead();

			return isDirectory;
		}

	};

	/**
	 * Passes every activity result to the current cloud helper; a true return means a sign-in
	 * finished and the account name should be fetched.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intentData) {
		if (mCloudHelper != null)
		{
			if (mCloudHelper.endAuthenticationOnActivityResult(requestCode, resultCode, intentData)) {
				onEndAuthentication();
			}
		}
	}

	/**
	 * Returns true only while the current time falls inside a fixed window and another package's
	 * first install time falls inside a second window. Times are compared as strings, which works
	 * because the yyyy-MM-dd HH:mm format sorts the same way time does. Below API 9 the install
	 * check is skipped, and a missing package or any other exception returns false.
	 */
	private boolean allowPromoCode() {
		Date date = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String strCurrent = formatter.format(date);
		if (strCurrent.compareTo("2013-07-01 00:00") < 0
				|| strCurrent.compareTo("2013-07-30 00:00") > 0)
			return false;

		PackageManager pkMgr = getPackageManager();
		if (Build.VERSION.SDK_INT < 9)
			return true;

		long installTime;
		try {
			PackageInfo info = pkMgr.getPackageInfo("com.quasavo.excelsms.excelsmsite", 0);
			installTime = info.firstInstallTime;
			String strInstallTime = formatter.format(new Date(installTime));
			if (strInstallTime.compareTo("2013-07-14 00:00") < 0
					|| strInstallTime.compareTo("2013-07-17 00:00") > 0)
				return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Builds a list of numbered actions: 1 is the promo code, shown only when allowPromoCode
	 * passes and the app version matches one specific string; 2 is license key entry; 3 opens the
	 * full app's store page. The dialog is cancelled after any tap.
	 */
	public void selectUpgradeToProOptions() {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(AppPreferencesActivity.this, R.style.DialogTheme));
		ListView lv = new ListView(this);
		final List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();

		if (allowPromoCode() && MyApp.appVersion.compareTo("2.6.1.2") == 0) {
			Map<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("title", getString(R.string.title_promo_code));
			listItem.put("action", 1);
			listItems.add(listItem);
		}

		Map<String, Object> listItem = new HashMap<String, Object>();
		listItem.put("title", getString(R.string.title_licensekey));
		listItem.put("action", 2);
		listItems.add(listItem);

		listItem = new HashMap<String, Object>();
		listItem.put("title", getString(R.string.purchase_pro));
		listItem.put("action", 3);
		listItems.add(listItem);

		builder.setView(lv);
		builder.setTitle(getString(R.string.purchase_pro));

		final Dialog dialog = builder.create();
		// The adapter is set after the dialog is created but before it is shown, which still lets
		// the list fill.
		lv.setAdapter(new SimpleAdapter(this, listItems, R.layout.single_listitem, new String[] { "title" }, new int[] { R.id.title }));

		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				@SuppressWarnings("SpellCheckingInspection")
                HashMap<?, ?> map = (HashMap<?, ?>) lv.getItemAtPosition(position);
				int action = (Integer) map.get("action");
				// promo code 1
				// license key 2
				// click to google play 3
				if (action == 1) {
					enterCode(1);
				} else if (action == 2) {
					enterCode(2);
				} else if (action == 3) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					Uri url = Uri.parse(String.format("market://details?id=%s", "com.quasavo.excelsms.excelsmsfull"));
					intent.setData(url);
					startActivity(intent);
				}

				dialog.cancel();
			}

		});

		dialog.show();
	}

	/**
	 * Shows a code entry dialog: type 1 for a promo code, and any other value for a license key,
	 * where the device IMEI from AppUtil is also shown. The positive button's click handler is
	 * replaced once the dialog is shown, so an invalid code leaves the dialog open with a toast
	 * instead of closing it.
	 */
	public void enterCode(final int codeType) {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(AppPreferencesActivity.this, R.style.DialogTheme));
		LayoutInflater mInflater = LayoutInflater.from(this);

		View dialogView;
		if (codeType == 1)
		{
			dialogView = mInflater.inflate(R.layout.dialog_inputpromocode, null);
		}
		else
		{
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String deviceId = AppUtil.getIMEI(this);
			dialogView = mInflater.inflate(R.layout.dialog_inputlicensekey, null);
			TextView edtv = (TextView) dialogView.findViewById(R.id.TextIMEI);
			edtv.setText("IMEI: " + deviceId);
		}
		final EditText editCode = (EditText) dialogView.findViewById(R.id.CodeValue);

		OnClickListener positiveListener = new OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// just create, we will override it
			}
		};
		OnClickListener negativeListener = new OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		};

		builder.setView(dialogView);
		builder.setNegativeButton(getString(R.string.cancel), negativeListener);
		builder.setPositiveButton(getString(R.string.ok), positiveListener);
		if (codeType == 1)
			builder.setTitle(getString(R.string.title_promo_code));
		else
			builder.setTitle(getString(R.string.title_licensekey));

		final AlertDialog alertDialog = builder.create();
		// AlertDialog buttons exist only after show, so the replacement listener must be installed
		// in onShow; the soft keyboard is also requested here for the code field.
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editCode, InputMethodManager.SHOW_IMPLICIT);

				Button b = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String code = editCode.getText().toString().trim();

						// A matching promo code derives the license key the same way as the
						// license path, stores it, marks the app as pro and opens a share intent
						// carrying the key and device details. Any other promo text gets an
						// invalid-code toast.
						if (codeType == 1)
						{
							if (code.compareToIgnoreCase("appoftheday") == 0) {
								// The native library must be loaded before XlsFuncJNI's native
								// methods can be called.
								System.loadLibrary("javaXlsFunc");
								XlsFuncJNI utils = new XlsFuncJNI();
								String strTemp;
								TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
								String deviceId = AppUtil.getIMEI(AppPreferencesActivity.this);
								String strEncryptKey = "excelsmslite 2.5.1";
								strTemp = String.format("%s %s", deviceId, strEncryptKey);
								utils.desEncrypt(strTemp);
								code = utils.getDesResult();
								String licensekey = code;

								AppSharedPrefs.setLicenseKey(AppPreferencesActivity.this, deviceId, code);
								MyApp.licenseKey = licensekey;
								MyApp.upgradedToPro = true;

								mUpgradeToProPref.setTitle(getString(R.string.title_licensekey));
								mUpgradeToProPref.setSummary(MyApp.licenseKey);
								mUpgradeToProPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
									public boolean onPreferenceClick(Preference preference) {
										return true;
									}
								});
								alertDialog.dismiss();

								strTemp = String.format(getString(R.string.send_licensekey_email_body), licensekey);
								Toast.makeText(AppPreferencesActivity.this, strTemp, Toast.LENGTH_LONG).show();
								Intent intent = new Intent(Intent.ACTION_SEND);

								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension("txt"));
								intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.send_licensekey_email_subject));
								String appName = MyApp.appNameEn;
								appName += " Lite";
								intent.putExtra(android.content.Intent.EXTRA_TEXT, strTemp + "\n\n\n"
										+ "IMEI:" + deviceId + "\n"
										+ appName + " V" + MyApp.appVersion + "\n" + Build.MODEL + " " + Build.VERSION.RELEASE);

								startActivity(intent);

								return;
							}

							Toast.makeText(AppPreferencesActivity.this, getString(R.string.invalid_promocode), Toast.LENGTH_SHORT).show();
							return;
						}

						// The expected license key is the native encryption of the IMEI joined
						// with a fixed string, and the entered code is compared ignoring case. On
						// a match, the key is stored for this device, the MyApp pro fields are
						// set, and the upgrade entry shows the key with a click handler that does
						// nothing.
						System.loadLibrary("javaXlsFunc");
						String strTemp;
						XlsFuncJNI utils = new XlsFuncJNI();
						TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						String deviceId = AppUtil.getIMEI(AppPreferencesActivity.this);

						String strEncryptKey = "excelsmslite 2.5.1";
						strTemp = String.format("%s %s", deviceId, strEncryptKey);
						utils.desEncrypt(strTemp);
						strEncryptKey = utils.getDesResult();
						if (code.compareToIgnoreCase(strEncryptKey) == 0) {
							AppSharedPrefs.setLicenseKey(AppPreferencesActivity.this, deviceId, strEncryptKey);
							MyApp.licenseKey = strEncryptKey;
							MyApp.upgradedToPro = true;

							mUpgradeToProPref.setTitle(getString(R.string.title_licensekey));
							mUpgradeToProPref.setSummary(MyApp.licenseKey);
							mUpgradeToProPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
								public boolean onPreferenceClick(Preference preference) {
									return true;
								}
							});
							alertDialog.dismiss();
						} else {
							Toast.makeText(AppPreferencesActivity.this, getString(R.string.invalid_licensekey), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
		alertDialog.show();
	}

	/**
	 * Called through MainListener; it sets the same pro or upgrade title and summary as the
	 * white-label branch in onCreate, using the license expiry text when pro.
	 */
	@Override
	public void onLicenseChanged() {
		if (MyApp.hasUpgradedToProFeature && MyApp.upgradedToPro) {
			mUpgradeToProPref.setTitle(getString(R.string.title_pro_version));
			String text = String.format(getString(R.string.valid_through), MyApp.getInstance().getLicenseExpireString());
			mUpgradeToProPref.setSummary(text);
		}
		else {
			mUpgradeToProPref.setTitle(getString(R.string.title_upgrade_to_pro));
			mUpgradeToProPref.setSummary("");
		}
	}

}
