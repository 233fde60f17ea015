/*
 * Builds and drives the app's settings screen from the R.xml.prefs preference file, stored under
 * the shared-preferences name "excelsms_prefs". onViewCreated fills in summaries, attaches click
 * handlers that open other activities or dialogs, and removes rows or categories the current build
 * or device doesn't support. While the screen is resumed, edits flow back through
 * onSharedPreferenceChanged, which refreshes summaries and applies the outgoing SMS limit. Cloud
 * sign-in runs in steps: a tap starts authentication, then onResume or onActivityResult calls
 * onEndAuthentication, whose background thread fetches the account name and reports to mHandle. A
 * package broadcast receiver, active between onStart and onStop, keeps the plugin count current.
 */
package com.quasavo.excelsms.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.provider.Telephony;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.quasavo.excelcontacts.CloudStorageHelper;
import com.quasavo.excelsms.AppSharedPrefs;
import com.quasavo.excelsms.BaseActivity;
import com.quasavo.excelsms.CommonUtil;
import com.quasavo.excelsms.DeleteHistoryActivity;
import com.quasavo.excelsms.DoNotTextListActivity;
import com.quasavo.excelsms.EditMailAccountActivity;
import com.quasavo.excelsms.EditTimeRangeActivity;
import com.quasavo.excelsms.ExcelSMSDBHelper;
import com.quasavo.excelsms.FilesListActivity;
import com.quasavo.excelsms.HelpSendResultActivity;
import com.quasavo.excelsms.MainListener;
import com.quasavo.excelsms.MyApp;
import com.quasavo.excelsms.R;
import com.quasavo.excelsms.SMSTemplateGroupListActivity;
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
 * Plays two listener roles with separate lifetimes: it listens for preference changes only between
 * onResume and onPause, and for license changes from registration in onViewCreated until
 * onDestroyView.
 */
public class AppPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, LicenseListener {
	private ExcelSMSDBHelper dbHelper;
	/**
	 * Set once the user picks a plugin from the download list, so the next onResume runs the
	 * plugin permission check if at least one plugin is installed.
	 */
	private Boolean mNeedCheckPluginsPermission;
	public static final String TAG = "AppPreferenceFragment";
	private Toolbar mActionBar;
	private static final String ARG = "arg";
	/**
	 * One-shot flag: when true, the next change event for "pref_key_sms_outgoing_max_count" is
	 * ignored and the flag is cleared, so writes the code makes itself are not handled as user
	 * edits.
	 */
	private Boolean mUpdateSMSOutgoingLimitAnyway;
	/**
	 * Read once in onViewCreated; decides whether a new outgoing limit is first tried through
	 * CommonUtil.setSettings before falling back to the confirmation dialog.
	 */
	Boolean isRooted;
	private PackageBroadcastReceiver packageBroadcastReceiver;
	private IntentFilter packageFilter;
	/**
	 * Refreshed in onViewCreated, onResume and the package receiver; the download click treats a
	 * count of 30 as every plugin already installed.
	 */
	int mPluginsCount;
	private Preference mUpgradeToProPref, mSetAsDefaultSMSPref;

	/**
	 * Packs the argument into the fragment's arguments Bundle under ARG, so the system can rebuild
	 * the fragment with the same value.
	 */
	public static AppPreferenceFragment newInstance(String arg) {
		AppPreferenceFragment fragment = new AppPreferenceFragment();
		Bundle b = new Bundle();
		b.putString(ARG, arg);
		fragment.setArguments(b);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before addPreferencesFromResource, so the inflated preferences read and write
		// this named file instead of the default shared preferences.
		getPreferenceManager().setSharedPreferencesName("excelsms_prefs");
		addPreferencesFromResource(R.xml.prefs);

		packageBroadcastReceiver = new PackageBroadcastReceiver();
		// Matches install, update and removal of any package, so the plugin count shown on screen
		// follows plugins as they come and go.
		packageFilter = new IntentFilter();
		packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		packageFilter.addCategory(Intent.CATEGORY_DEFAULT);
		// Package broadcasts carry a "package:" data URI; without this scheme the filter would
		// match none of them.
		packageFilter.addDataScheme("package");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// mCloudAuthenticating is static, so a true value left over from an earlier instance is
		// cleared here before any sign-in can start.
		mCloudHelper = null;
		mCloudAuthenticating = false;
		mNeedCheckPluginsPermission = false;
		EditTextPreference etp_sms_outgoing_max_count = (EditTextPreference)findPreference("pref_key_sms_outgoing_max_count");
		// The current limit is also saved through setSMSCheckMaxCount, giving onResume a stored
		// copy to compare against when the limit changes while the screen is away.
		int sms_outgoing_check_max_count = CommonUtil.getSMSOutgoingCheckMaxCount(getActivity());
		isRooted = CommonUtil.isRooted();
		mUpdateSMSOutgoingLimitAnyway = false;
		String a = String.format("%d", sms_outgoing_check_max_count);
		AppSharedPrefs.setSMSCheckMaxCount(getActivity(), sms_outgoing_check_max_count);
		etp_sms_outgoing_max_count.setSummary(a);
		
		final EditTextPreference etp_sms_send_foreground_max_count = (EditTextPreference)findPreference("pref_key_sms_send_foreground_max_count");
		a = String.format(getString(R.string.send_foreground_max_count_summary), 
				AppSharedPrefs.getSMSSendForegroundMaxCount(getActivity()));
		etp_sms_send_foreground_max_count.setSummary(a);
		
		ListPreference lp = (ListPreference)findPreference("pref_key_recipient_choice");
		// A ListPreference shows its chosen entry's label as the summary;
		// onSharedPreferenceChanged keeps it current after later choices.
		lp.setSummary(lp.getEntry());
		
		lp = (ListPreference)findPreference("pref_key_recipients_sortorder");
		lp.setSummary(lp.getEntry());
		
		final EditTextPreference etp_sms_transmission_speed = (EditTextPreference)findPreference("pref_key_sms_transmission_speed");
		a = String.format(getString(R.string.seconds_per_message), AppSharedPrefs.getSMSTransmissionSpeed(getActivity()));
		etp_sms_transmission_speed.setSummary(a);
				
		EditTextPreference etp_MobileColumnTitle = (EditTextPreference)findPreference("pref_MobileColumnTitle");
		a = AppSharedPrefs.getMobileColumnTitle(getActivity());
		etp_MobileColumnTitle.setSummary(a);
		
		etp_MobileColumnTitle = (EditTextPreference)findPreference("pref_EmailAddressTitle");
		a = AppSharedPrefs.getEmailAddressColumnTitle(getActivity());
		etp_MobileColumnTitle.setSummary(a);				
		
		Preference p = findPreference("pref_key_app_version");
		p.setSummary("Ver " + MyApp.appVersion);
		
		Preference pp = findPreference("pref_key_app_email");
		pp.setSummary(CommonUtil.supportEmail);
		
		pp.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Builds a send intent whose MIME type comes from the "txt" extension; the body
				// begins with blank lines so the user types above the app version, device model
				// and OS release appended below.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				String ext = "txt";
				String mType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
				intent.setType(mType);
				String mailTo = CommonUtil.supportEmail;
				intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo});
				String a = getString(R.string.supportemail_subject);
				intent.putExtra(Intent.EXTRA_SUBJECT, a);
				a = MyApp.appNameEn + " V" + MyApp.appVersion + "\n" + Build.MODEL + " " + Build.VERSION.RELEASE;
				a = "\n\n\n\n\n\n\n" + a;
				intent.putExtra(Intent.EXTRA_TEXT, a);
				startActivity(intent);
				return true;
			}
		});

		pp = findPreference("pref_key_app_phone");
		pp.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Copies the support phone number to the clipboard instead of dialing it, then
				// confirms with a short toast.
				ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("support phone", CommonUtil.supportPhone);

				clipboard.setPrimaryClip(clip);

				Toast.makeText(getActivity(), R.string.copy_supportphone, Toast.LENGTH_SHORT).show();
				return true;
			}
		});

		final Preference pp_download_group_sms_plugin = (Preference)findPreference("pref_key_download_group_sms_plugin");	
		mPluginsCount = CommonUtil.getSendPluginsCount(getActivity());
		// Total sending capacity is the limit times the installed plugins, plus one more limit
		// when this app can write SMS itself; for example a limit of 30 with 2 plugins and write
		// permission gives 30 × 2 + 30 = 90.
		int total = sms_outgoing_check_max_count * mPluginsCount;
		if (MyApp.has_write_sms_permission)		
			total += sms_outgoing_check_max_count;
		a = String.format(getString(R.string.installed_plugin_message), mPluginsCount, total);
		pp_download_group_sms_plugin.setSummary(a);
		
		pp_download_group_sms_plugin.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Play Store builds can't list the plugin downloads here, so they only get a
				// dialog offering to open the website.
				if (MyApp.is_google_play_version) {

					AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogTheme));

					DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					};
					
					DialogInterface.OnClickListener downloadListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Uri uri = Uri.parse("http://appmaker.example/excelsms");
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
					};

					builder.setNegativeButton(getString(R.string.cancel), cancelListener);			
					builder.setPositiveButton(getString(R.string.visit_website), downloadListener);
					
					builder.setTitle(getString(R.string.title_group_sms_plugin));
					
					builder.setMessage(getString(R.string.message_unable_download_plugin));

					AlertDialog dialog = builder.create(); 
					dialog.show();
					return true;
				}

				// A count of 30 is taken as every plugin already installed, so no download list is
				// offered.
				if (mPluginsCount == 30) {
					Toast.makeText(getActivity(), R.string.downloaded_all_plugins, Toast.LENGTH_SHORT).show();
					return true;
				}

				DialogInterface.OnClickListener downloadListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						selectPlugin();
					}
				};

				DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogTheme));

				builder.setNegativeButton(getString(R.string.cancel), cancelListener);			
				builder.setPositiveButton(getString(R.string.download), downloadListener);
				
				builder.setTitle(getString(R.string.title_group_sms_plugin));
				
				// The message gets the per-sender limit, the plugin total 30, and the combined
				// capacity of 30 plugins plus this app; a limit of 30 gives 30 × 31 = 930.
				String a = String.format(getString(R.string.message_download_group_sms_plugin), sms_outgoing_check_max_count, 30, sms_outgoing_check_max_count * 31);

				builder.setMessage(a);

				AlertDialog dialog = builder.create(); 
				dialog.show();
				return true;
			}
		}); 
		
		final BaseActivity activity = (BaseActivity)getActivity();
		mSetAsDefaultSMSPref = findPreference("pref_key_set_this_app_as_default_sms");
		mSetAsDefaultSMSPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The activity runs the default-SMS-app change; onResume removes this row once the
				// app has become the default.
				activity.startChangeDefaultSMSApp();
				return true;
			}
		});

		// Hidden on Play Store builds and when this app is already the default SMS app; onResume
		// repeats the check after the user returns.
		if (MyApp.is_google_play_version || activity.isDefaultSMSApp()) {
			getPreferenceScreen().removePreference(mSetAsDefaultSMSPref);
		}

		mUpgradeToProPref = findPreference("pref_key_upgrade_to_pro");
		// Registered before the title and summary are set so later license changes reach
		// onLicenseChanged, which redraws this row with the same rules as below; onDestroyView
		// removes the registration.
		MainListener.getInstance().registLicenseListListener(this);
		// White-label builds always open CheckLicenseActivity on tap, showing either the pro title
		// with the expiry date or the upgrade title.
		if (MyApp.is_whitelabel_app) {
			if (MyApp.hasUpgradedToProFeature && MyApp.upgradedToPro) {
				mUpgradeToProPref.setTitle(getString(R.string.title_pro_version));
				a = String.format(getString(R.string.valid_through), MyApp.getInstance().getLicenseExpireString());
				mUpgradeToProPref.setSummary(a);
			} else {
				mUpgradeToProPref.setTitle(getString(R.string.title_upgrade_to_pro));
				mUpgradeToProPref.setSummary("");
			}
			mUpgradeToProPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent().setClass(getActivity(), CheckLicenseActivity.class);
					startActivity(intent);
					return true;
				}
			});
		} else {
			// In the other builds an active pro license just shows its key and gets no click
			// handler; only the not-upgraded state can start the upgrade flow.
			if (MyApp.hasUpgradedToProFeature && MyApp.upgradedToPro) {
				mUpgradeToProPref.setTitle(getString(R.string.title_licensekey));
				mUpgradeToProPref.setSummary(MyApp.licenseKey);
			} else {
				mUpgradeToProPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Both success and cancel call onLicenseChanged, so the row is redrawn
						// from the current MyApp license flags either way.
						new AppUtil().upgradeToPro(getActivity(), new AppUtil.UpgradeToProCallBack() {
							@Override
							public void onUpgradeToProSuccess() {
								onLicenseChanged();
							}

							@Override
							public void onUpgradeToProCancel() {
								onLicenseChanged();
							}
						});
						return true;
					}
				});
			}
		}
		// Removed last, after the setup above, when the build offers no pro upgrade at all.
		if (!MyApp.hasUpgradedToProFeature) {
			getPreferenceScreen().removePreference(mUpgradeToProPref);
		}

		final Preference pp2 = findPreference("pref_key_default_export_folder");
		a = AppSharedPrefs.getDefaultExportFolder(getActivity());
		pp2.setSummary(a);
		pp2.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The folder is read again at tap time, so a folder chosen earlier through
				// selectFolder's positive button becomes the browsing start point.
				String a = AppSharedPrefs.getDefaultExportFolder(getActivity());
				File folder = new File(a);
				selectFolder(folder);
				
				return true;
			}
		});	
		
		pp = findPreference("pref_key_delete_history");
		pp.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent().setClass(getActivity(), DeleteHistoryActivity.class);
				startActivity(intent);
				
				return true;				
			}
		});
		
		final Preference pp_sms_template = findPreference("pref_key_manage_smstemplate");
		pp_sms_template.setSummary(getString(R.string.detail_manage_smstemplate));
		pp_sms_template.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent().setClass(getActivity(), SMSTemplateGroupListActivity.class);
				startActivity(intent);
				
				return true;				
			}
		});

		// The whole template category is dropped when templates are disabled, taking
		// pref_key_manage_smstemplate with it.
		if (CommonUtil.dontAllowTemplate) {
			PreferenceCategory pCategory = (PreferenceCategory)findPreference("pref_key_smstemplate_settings");
			getPreferenceScreen().removePreference(pCategory);
		}

		final Preference pp_viewfiles = findPreference("pref_key_view_files");
		pp_viewfiles.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
        		String defaultExportFolder = AppSharedPrefs.getDefaultExportFolder(getActivity());
        		File folder = new File(defaultExportFolder);
        		// If the export folder doesn't exist yet, the tap is consumed and nothing opens.
        		if (!folder.exists())
        			return true;
        		
				Intent intent = new Intent().setClass(getActivity(), FilesListActivity.class);
				intent.putExtra("folderPath", defaultExportFolder);
				startActivity(intent);
				
				return true;				
			}
		});
		
		Preference pp_help_sendresult_code = findPreference("pref_key_help_send_result_code");			
		pp_help_sendresult_code.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent().setClass(getActivity(), HelpSendResultActivity.class);
				startActivity(intent);
				
				return true;				
			}
		});
		
		final Preference pp_dropboxaccount = findPreference("pref_key_dropbox_account_name");
		pp_dropboxaccount.setSummary(AppSharedPrefs.getDropboxAccountName(getActivity()));
		pp_dropboxaccount.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// cloud type 1: Dropbox
				mCloudHelper = CloudStorageHelper.getCloudStorageHelper(1, getActivity());
				// Cloud type 1 is set up freshly on every tap and replaces mCloudHelper; an
				// unlinked account starts sign-in, a linked one gets a sign-out prompt.
				mCloudHelper.initSession();
				if (!mCloudHelper.isLinked()) {
					// Marks sign-in as running so onResume, when the user returns from the
					// authentication screen, can finish it through endAuthenticationOnResume.
					mCloudAuthenticating = true;
					mCloudHelper.startAuthentication();
					return true;
				}

				DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Sign-out unlinks the session, then clears both the stored account name
						// and the summary so the row shows no account.
						mCloudHelper.unlink();
						AppSharedPrefs.setDropboxAccountName(getActivity(), "");
						Preference p = findPreference("pref_key_dropbox_account_name");
						p.setSummary("");
					}
				};

				DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				};

				AlertDialog alert = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogTheme)).create();
				alert.setMessage(String.format(getString(R.string.do_you_want_to_signout_cloud), mCloudHelper.cloudName()));
				// setButton is the positive button and setButton2 the negative one; because the
				// dialog can't be cancelled or dismissed by touching outside, the user must pick
				// one.
				alert.setButton(getString(R.string.yes), yesListener);
				alert.setButton2(getString(R.string.no), noListener);
				alert.setCancelable(false);
				alert.setCanceledOnTouchOutside(false);
				alert.setTitle(mCloudHelper.cloudName());
				alert.show();
					
				return true;				
			}
		});

		EditTextPreference etp_dropboxfolder = (EditTextPreference)findPreference("pref_key_dropbox_default_folder");
		etp_dropboxfolder.setSummary(AppSharedPrefs.getDropboxDefaultFolder(getActivity()));

		final Preference pp_googledriveaccount = findPreference("pref_key_googledrive_account_name");
		pp_googledriveaccount.setSummary(AppSharedPrefs.getGoogleDriveAccountName(getActivity()));
		pp_googledriveaccount.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// cloud type 2: Google Drive
				mCloudHelper = CloudStorageHelper.getCloudStorageHelper(2, getActivity());
				// Same flow for cloud type 2, except mCloudAuthenticating is left unchanged, so
				// completion is picked up through onActivityResult and
				// endAuthenticationOnActivityResult.
				mCloudHelper.initSession();
				if (!mCloudHelper.isLinked()) {
					mCloudHelper.startAuthentication();
					return true;
				}

				DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mCloudHelper.unlink();
						AppSharedPrefs.setGoogleDriveAccountName(getActivity(), "");
						Preference p = findPreference("pref_key_googledrive_account_name");
						p.setSummary("");
					}
				};
				
				DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				};

				AlertDialog alert = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogTheme)).create();
				alert.setMessage(String.format(getString(R.string.do_you_want_to_signout_cloud), mCloudHelper.cloudName()));
				alert.setButton(getString(R.string.yes), yesListener);
				alert.setButton2(getString(R.string.no), noListener);
				alert.setCancelable(false);
				alert.setCanceledOnTouchOutside(false);
				alert.setTitle(mCloudHelper.cloudName());
				alert.show();

				return true;				
			}
		});

		final EditTextPreference etp_googledrivefolder = (EditTextPreference)findPreference("pref_key_googledrive_default_folder");
		etp_googledrivefolder.setSummary(AppSharedPrefs.getGoogleDriveDefaultFolder(getActivity()));

		// Feature switches in CommonUtil remove entire categories; later lookups for preferences
		// inside them return null, which onResume and onWindowFocusChanged guard against.
		if (CommonUtil.dontAllowDropbox) {
			PreferenceCategory pCategory = (PreferenceCategory)findPreference("pref_key_account_dropbox");
			getPreferenceScreen().removePreference(pCategory);
		}

		if (CommonUtil.dontAllowGoogleDrive) {
			PreferenceCategory pCategory = (PreferenceCategory)findPreference("pref_key_account_googledrive");
			getPreferenceScreen().removePreference(pCategory);
		}

		if (!CommonUtil.allowGoogleVoice) {
			PreferenceCategory pCategory = (PreferenceCategory)findPreference("pref_key_google_voice_settings");
			getPreferenceScreen().removePreference(pCategory);
		}

			Preference pp_website = findPreference("pref_key_app_website");
		// An empty support URL, address or phone removes that row from the support category;
		// otherwise the value is shown as the summary.
		if (CommonUtil.supportURL.length() == 0) {
			PreferenceCategory pCategory = (PreferenceCategory)findPreference("pref_key_app_support");
			pCategory.removePreference(pp_website);
		} else {
			pp_website.setSummary(CommonUtil.supportURL);
		}

		Preference pp_address = findPreference("pref_key_app_address");
		if (CommonUtil.supportAddress.length() == 0) {
			PreferenceCategory pCategory = (PreferenceCategory)findPreference("pref_key_app_support");
			pCategory.removePreference(pp_address);
		} else {
			pp_address.setSummary(CommonUtil.supportAddress);
		}

		Preference pp_phone = findPreference("pref_key_app_phone");
		if (CommonUtil.supportPhone.length() == 0) {
			PreferenceCategory pCategory = (PreferenceCategory)findPreference("pref_key_app_support");
			pCategory.removePreference(pp_phone);
		} else {
			pp_phone.setSummary(CommonUtil.supportPhone);
		}

		// The database helper is kept in a field because the clear-history dialog below reuses it.
		dbHelper = ExcelSMSDBHelper.Shared(getActivity());
		final Preference pp_sent_sms_clear = findPreference("pref_key_sent_sms_clear");			
		int count = dbHelper.sentSMS_TotalCount();
		a = String.format(getString(R.string.pref_detail_sent_sms_clear), count);
		pp_sent_sms_clear.setSummary(a);
		pp_sent_sms_clear.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The count is read again after the delete instead of being set to 0, so
						// the summary shows whatever the database reports afterwards.
						dbHelper.sentSMS_Delete();
						Preference p = findPreference("pref_key_sent_sms_clear");
						int count = dbHelper.sentSMS_TotalCount();
						String a = String.format(getString(R.string.pref_detail_sent_sms_clear), count);
						p.setSummary(a);						
					}
				};

				DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				};

				AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogTheme)).create();
				dialog.setMessage(getString(R.string.want_to_sent_sms_clear));
				dialog.setButton(getString(R.string.ok), okListener);
				dialog.setButton2(getString(R.string.cancel), cancelListener);
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(true);
				dialog.setTitle(getString(R.string.pref_key_sent_sms_clear));
				dialog.show();

				return true;
			}
		});

		final Preference pp_manage_dnc = findPreference("pref_key_manage_dnc");
		pp_manage_dnc.setSummary(getString(R.string.detail_manage_dnc));
		pp_manage_dnc.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent().setClass(getActivity(), DoNotTextListActivity.class);
				startActivity(intent);
				
				return true;				
			}
		});

		pp = findPreference("pref_key_mailaccount");
		pp.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent().setClass(getActivity(), EditMailAccountActivity.class);
				startActivity(intent);
				
				return true;				
			}
		});

		// The SIM slot choice appears only outside Play Store builds and only when more than one
		// subscription is active; one SIM or none hides it.
		boolean need_hide_simslot_option = true;
		if (!MyApp.is_google_play_version) {
			SubscriptionManager smanager = SubscriptionManager.from(getActivity());
			// getActiveSubscriptionInfoList may return null, which is treated the same as a single
			// subscription.
			List<SubscriptionInfo> subscriptions = smanager.getActiveSubscriptionInfoList();
			if (subscriptions != null && subscriptions.size() > 1)
				need_hide_simslot_option = false;
		}

		ListPreference lp_simslot = (ListPreference)findPreference("pref_key_simslot_option");
		if (need_hide_simslot_option) {
			PreferenceCategory pCategory = (PreferenceCategory)findPreference("pref_key_export_settings");
			pCategory.removePreference(lp_simslot);
		} else {
			lp_simslot.setSummary(lp_simslot.getEntry());
		}

		Preference timeRangePref = findPreference("pref_key_sendsms_timerange");
		timeRangePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent().setClass(getActivity(), EditTimeRangeActivity.class);
				startActivity(intent);
				return true;
			}
		});

		// Without write-SMS permission, the options to save sent messages and to wait for delivery
		// are removed from the export settings category.
		if (!MyApp.has_write_sms_permission) {
			Preference pp_save_sms_in_sent = findPreference("pref_key_save_sms_in_sent");
			PreferenceCategory pCategory = (PreferenceCategory)findPreference("pref_key_export_settings");
			pCategory.removePreference(pp_save_sms_in_sent);

			Preference pp_sent_sms_wait_delivery = findPreference("pref_key_sent_sms_wait_delivery");
			pCategory.removePreference(pp_sent_sms_wait_delivery);
		}
	}
	
	/**
	 * Refreshes the Dropbox account summary when the window regains focus; the dontAllowDropbox
	 * check matters because that category, and this preference with it, is removed when Dropbox is
	 * disabled.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {

		if (hasFocus && !CommonUtil.dontAllowDropbox) {
			Preference p = findPreference("pref_key_dropbox_account_name");
			p.setSummary(AppSharedPrefs.getDropboxAccountName(getActivity()));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		Log.d(TAG, "onSaveInstanceState");
	}

	public CloudStorageHelper mCloudHelper;
	/**
	 * Static, so its value is shared by every instance of this fragment; onViewCreated resets it
	 * and onResume consumes it.
	 */
	static Boolean mCloudAuthenticating = false;
	/**
	 * Spinner shown by onEndAuthentication while GetCloudAccountThread runs; both message cases in
	 * mHandle dismiss it.
	 */
	ProgressDialog mWaitDialog;

	static final int CHANGE_DEFAULT_SMS_REQUEST_CODE = 1;
	
	static final int HANDLER_GET_CLOUD_ACCOUNT_SUCCESS = 3;
	static final int HANDLER_GET_CLOUD_ACCOUNT_FAIL = 4;
	
	/**
	 * Created with the no-argument constructor, so it uses the looper of the thread that builds
	 * the fragment; messages posted by GetCloudAccountThread are handled there, where preference
	 * summaries and toasts can be touched.
	 */
	Handler mHandle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int cloudType;
			String t;

			switch(msg.what) {
			case HANDLER_GET_CLOUD_ACCOUNT_SUCCESS: {
				// Dismisses only while the hosting activity is alive and not finishing, since
				// dismissing a dialog whose window is going away can fail.
				if (mWaitDialog != null) {
					if (getActivity() != null && !getActivity().isFinishing())
						mWaitDialog.dismiss();
				}

				// Reads the cloud type from the current mCloudHelper, so the success case
				// refreshes the summary of the service whose name the thread just stored.
				cloudType = mCloudHelper.cloudType();
				Preference p;
				
				switch(cloudType) {
				case 1: // Dropbox
					p = findPreference("pref_key_dropbox_account_name");
					p.setSummary(AppSharedPrefs.getDropboxAccountName(getActivity()));
					break;
	
				case 2: // Google Drive
					p = findPreference("pref_key_googledrive_account_name");
					p.setSummary(AppSharedPrefs.getGoogleDriveAccountName(getActivity()));
					break;
				}

				return;
			}
				
			case HANDLER_GET_CLOUD_ACCOUNT_FAIL: {
				if (mWaitDialog != null) {
					if (getActivity() != null && !getActivity().isFinishing())
						mWaitDialog.dismiss();
				}

				// The failure message carries the helper's last error text in msg.obj; a null
				// error shows no toast.
				t = (String)msg.obj;

				if (t != null) {
					Toast toast = Toast.makeText(getActivity(), t, Toast.LENGTH_LONG);
					toast.show();
				}		
				return;
			}
					
			}			
		}
	};

	/**
	 * Fetches the account name off the main thread; on success it stores the name under the
	 * matching cloud type before posting, so the handler's summary refresh reads the new value.
	 */
	class GetCloudAccountThread extends Thread {
		@Override
		public void run() {
			// Success is decided by getLastErrorCode() being 0 after this call, not by the
			// returned name.
			String accountName = mCloudHelper.getAccountName(true);
			Message msg;
			int cloudType;

			if (mCloudHelper.getLastErrorCode() == 0) {
				cloudType = mCloudHelper.cloudType();

				switch(cloudType) {
				case 1: // Dropbox
					AppSharedPrefs.setDropboxAccountName(getActivity(), accountName);
					break;

				case 2: // Google Drive
					AppSharedPrefs.setGoogleDriveAccountName(getActivity(), accountName);
					break;
				}

				msg = new Message();
				msg.what = HANDLER_GET_CLOUD_ACCOUNT_SUCCESS;
				mHandle.sendMessage(msg);
			} else {
				msg = new Message();
				msg.what = HANDLER_GET_CLOUD_ACCOUNT_FAIL;
				msg.obj = mCloudHelper.getLastError();
				mHandle.sendMessage(msg);
			}
		}
	}

	/**
	 * Shows a non-cancellable spinner, then starts the account lookup; the spinner stays until
	 * mHandle receives the success or failure message.
	 */
	public void onEndAuthentication() {
		mWaitDialog = new ProgressDialog(new ContextThemeWrapper(getActivity(), R.style.DialogTheme));
		mWaitDialog.setCancelable(false);
		mWaitDialog.setCanceledOnTouchOutside(false);
		mWaitDialog.setMessage(getString(R.string.wait_for));
		mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mWaitDialog.show();
		new GetCloudAccountThread().start();
	}

	
	private String mDefaultSMSPackageName;
	/**
	 * Returns false if this app is already the default SMS package. Otherwise it records the
	 * current default in mDefaultSMSPackageName, shows a dialog with only an OK button that the
	 * user can't cancel, and returns true.
	 */
	public Boolean needChangeDefaultSMS() {
		String default_package_name = Telephony.Sms.getDefaultSmsPackage(getActivity());
		mDefaultSMSPackageName = null;
		if (getActivity().getPackageName().equals(default_package_name))
			return false;
		mDefaultSMSPackageName = default_package_name;

		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		};

		DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		};

		AlertDialog alert = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogTheme)).create();
		alert.setMessage(getString(R.string.message_change_sms));
		alert.setButton(getString(R.string.ok), okListener);
		alert.setCancelable(false);
		alert.setCanceledOnTouchOutside(false);
		alert.setTitle(getString(R.string.pref_key_save_sms_in_sent));
		alert.show();

		return true;
	}

	/**
	 * Lists the plugins that can still be downloaded in a dialog; tapping one opens its URL on
	 * Play Store builds or hands it to MyApp.downloadApkHelper otherwise.
	 */
	public void selectPlugin() {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogTheme));
    
		
		final ListView lv = new ListView(getActivity());

		final List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();  
		Map<String, Object> map;

		final String apps[] = CommonUtil.getPluginAppsCategory(getActivity());
		// A result with fewer than 11 entries ends the method without showing any dialog.
		if (apps.length < 11)
			return;

		// Index 0 is skipped, and each index i is the plugin number used in the name, package id,
		// URL and file name; only slots whose entry is null become list rows.
		for (int i = 1; i < apps.length; i++) {
			if (apps[i] == null) {
				map = new HashMap<String, Object>();
				if (MyApp.is_whitelabel_app) {
					map.put("icon", R.mipmap.wl_pluginicon);
					map.put("appname", "Group Text Plugin " + i);
					// Slot 12 uses a zero-padded id, "com.quasavo.excelsms.sendplugin012". Every
					// other slot uses its plain number.
					if (i != 12)
						map.put("appid", String.format(Locale.US, "com.quasavo.excelsms.sendplugin%d", i));
					else
						map.put("appid", String.format(Locale.US, "com.quasavo.excelsms.sendplugin0%d", i));
					// The download URL and the local file name are built from the same plugin
					// number, in white-label and regular variants.
					map.put("url", String.format(Locale.US, MyApp.appHost + "/download/excelsms/plugin%d-whitelabel-release.apk", i));
					map.put("filename", String.format(Locale.US, "plugin%d-whitelabel-release.apk", i));
				} else {
					map.put("icon", R.mipmap.pluginicon);
					map.put("appname", getString(R.string.plugin_app_name) + " " + i);
					if (i != 12)
						map.put("appid", String.format(Locale.US, "com.quasavo.excelsms.sendplugin%d", i));
					else
						map.put("appid", String.format(Locale.US, "com.quasavo.excelsms.sendplugin0%d", i));
					map.put("url", String.format(Locale.US, MyApp.appHost + "/download/excelsms/plugin%d-release.apk", i));
					map.put("filename", String.format(Locale.US, "plugin%d-release.apk", i));
				}
				data.add(map);
			}
		}

		// Only the name and icon are bound to the row layout; "appid", "url" and "filename" stay
		// in the map for the click handler.
		SimpleAdapter adapter = new SimpleAdapter(getActivity(), data, R.layout.pluginitem,
	        new String[] { "appname", "icon" },
	        new int[] { R.id.appname, R.id.pluginicon }
		);

		lv.setAdapter(adapter);

		builder.setView(lv);
		
		builder.setTitle(getString(R.string.title_download_group_sms_plugin));

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});

		final AlertDialog alert = builder.create();
		alert.setCancelable(false);
		alert.setCanceledOnTouchOutside(false);

		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		        // Positions match the data list rather than the apps array, because rows were
		        // added only for null slots; for example, if slots 1 and 3 are null, position 1 is
		        // plugin 3.
		        HashMap<String, Object> item = (HashMap<String, Object>) data.get(position);

				// Play Store builds open the download URL in a viewer; other builds download only
				// when a download helper exists, and otherwise the tap does nothing beyond the
				// steps below.
				if (MyApp.is_google_play_version) {
					String url = (String)item.get("url");
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);
				} else {
					if (MyApp.downloadApkHelper != null) {
						String url = (String)item.get("url");
						String appName = (String)item.get("appname");
						String fileName = (String)item.get("filename");
						MyApp.downloadApkHelper.downloadApk(getActivity(), appName, url, fileName);
					}
				}

				// Set whatever path was taken, so the next onResume checks plugin permissions once
				// at least one plugin is installed.
				mNeedCheckPluginsPermission = true;

				// Dismisses only while the activity is alive, the same guard used for the cloud
				// wait dialog.
				if (getActivity() != null && !getActivity().isFinishing())
					alert.dismiss();
			}
		});

		alert.show();
	}	


	/**
	 * Recomputes the plugin count and total capacity on every package event with the same formula
	 * as onViewCreated and onResume.
	 */
	class PackageBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			mPluginsCount = CommonUtil.getSendPluginsCount(getActivity());
			int sms_outgoing_check_max_count = CommonUtil.getSMSOutgoingCheckMaxCount(getActivity());
			final Preference pp_download_group_sms_plugin = (Preference)findPreference("pref_key_download_group_sms_plugin");			
			int total = sms_outgoing_check_max_count * mPluginsCount;
			if (MyApp.has_write_sms_permission)		
				total += sms_outgoing_check_max_count;
			String a = String.format(getString(R.string.installed_plugin_message), mPluginsCount, total);
			pp_download_group_sms_plugin.setSummary(a);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Paired with onStop, so the receiver listens only while the fragment is started;
		// RECEIVER_EXPORTED lets it get package broadcasts sent by the system.
		getActivity().registerReceiver(packageBroadcastReceiver, packageFilter, Context.RECEIVER_EXPORTED);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Must match the registration in onStart; unregistering a receiver that isn't registered
		// throws.
		getActivity().unregisterReceiver(packageBroadcastReceiver);
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		// Stops change callbacks while the screen is paused, so code elsewhere writing these
		// preferences doesn't trigger dialogs or summary updates here.
		final SharedPreferences sp = getPreferenceScreen().getSharedPreferences();
		sp.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		final SharedPreferences sp = getPreferenceScreen().getSharedPreferences();
		// Registered before the limit check below, so a write made by setSMSCheckMaxCount can
		// arrive as a change event, which the flag set with it then skips.
		sp.registerOnSharedPreferenceChangeListener(this);

		int sms_outgoing_check_max_count;
		sms_outgoing_check_max_count = CommonUtil.getSMSOutgoingCheckMaxCount(getActivity());

		final EditTextPreference etp_sms_outgoing_max_count = (EditTextPreference)findPreference("pref_key_sms_outgoing_max_count");
		String a = String.format("%d", sms_outgoing_check_max_count);
		etp_sms_outgoing_max_count.setSummary(a);

		// If the limit changed while the screen was away, the flag is raised before the stored
		// copy is updated, so the resulting change event is ignored instead of opening the
		// confirmation dialog.
		if (sms_outgoing_check_max_count != AppSharedPrefs.getSMSCheckMaxCount(getActivity())) {
			mUpdateSMSOutgoingLimitAnyway = true;
			AppSharedPrefs.setSMSCheckMaxCount(getActivity(), sms_outgoing_check_max_count);
		}

		Preference p = findPreference("pref_key_dropbox_account_name");
		// These lookups return null when the Dropbox or Google Drive category was removed in
		// onViewCreated, so each summary is set only when its row exists.
		if (p != null)
			p.setSummary(AppSharedPrefs.getDropboxAccountName(getActivity()));

		p = findPreference("pref_key_googledrive_account_name");
		if (p != null)
			p.setSummary(AppSharedPrefs.getGoogleDriveAccountName(getActivity()));

		sp.registerOnSharedPreferenceChangeListener(this);

		int total;

		// Finishes a Dropbox sign-in started from this screen; the flag is cleared first, so a
		// return that doesn't complete authentication is not retried.
		if (mCloudAuthenticating) {
			mCloudAuthenticating = false;
			if (mCloudHelper.endAuthenticationOnResume())
				onEndAuthentication();
		}

		Preference pp_download_group_sms_plugin = (Preference)findPreference("pref_key_download_group_sms_plugin");
		mPluginsCount = CommonUtil.getSendPluginsCount(getActivity());
		total = sms_outgoing_check_max_count * mPluginsCount;
		if (MyApp.has_write_sms_permission)		
			total += sms_outgoing_check_max_count;
		a = String.format(getString(R.string.installed_plugin_message), mPluginsCount, total);
		pp_download_group_sms_plugin.setSummary(a);

		// Runs after a plugin was picked from the download list, and only once at least one plugin
		// is installed.
		if (mNeedCheckPluginsPermission) {
			if (mPluginsCount > 0) {
				AppUtil appUtil = new AppUtil();
				appUtil.checkPermissionOfPlugins(getActivity());
			}
		}

		BaseActivity activity = (BaseActivity)getActivity();
		Preference pp_set_this_app_as_default = findPreference("pref_key_set_this_app_as_default_sms");
		// The row may already be gone after an earlier removal, so it is checked for null before
		// being removed when this app has become the default.
		if (pp_set_this_app_as_default != null) {
			if (MyApp.is_google_play_version || activity.isDefaultSMSApp()) {
				getPreferenceScreen().removePreference(pp_set_this_app_as_default);
			}
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// findPreference returns null for keys with no preference on screen, and null fails every
		// instanceof test below, so such changes are ignored.
		Preference pref = findPreference(key);
		String a;

		if (pref instanceof EditTextPreference) {
			EditTextPreference editTextPref = (EditTextPreference) pref;

			// A self-made write flagged by mUpdateSMSOutgoingLimitAnyway is skipped once;
			// otherwise the typed value is parsed and applied.
			if (key.compareToIgnoreCase("pref_key_sms_outgoing_max_count") == 0) {
				if (mUpdateSMSOutgoingLimitAnyway) {
					mUpdateSMSOutgoingLimitAnyway = false;
					return;
				}
				int sms_check_max_count = 0;
				try {
					// Text that isn't a whole number throws and leaves the value at 0, so input
					// such as "abc" or "0" is ignored and the summary keeps its old value.
					sms_check_max_count = Integer.parseInt(editTextPref.getText());
				} catch (Exception e) {
					
				}
				if (sms_check_max_count <= 0)
					return;
				// On rooted devices the value is written straight to the settings key and the
				// summary shows what getSettings reads back, followed by a reboot notice. If the
				// write fails, the confirmation path below is used, as on non-rooted devices.
				if (isRooted) { //rooted
					if (CommonUtil.setSettings(getActivity(), "sms_outgoing_check_max_count", String.format("%d", sms_check_max_count))) {
						a = CommonUtil.getSettings(getActivity(), "sms_outgoing_check_max_count");
						pref.setSummary(a);
						AppSharedPrefs.setSMSCheckMaxCount(getActivity(), sms_check_max_count);
						Toast.makeText(getActivity(), R.string.phone_need_reboot, Toast.LENGTH_SHORT).show();
						return;
					}
				}
				confirmUpdateSMSOutgoingLimit(sms_check_max_count, pref);

				return;
			}

			// This summary and the speed summary below are formatted from the stored value through
			// AppSharedPrefs rather than from the raw preference text.
			if (key.compareToIgnoreCase("pref_key_sms_send_foreground_max_count") == 0) {
				a = String.format(getString(R.string.send_foreground_max_count_summary), 
						AppSharedPrefs.getSMSSendForegroundMaxCount(getActivity()));
				pref.setSummary(a);
				return;
			}

			if (key.compareToIgnoreCase("pref_key_sms_transmission_speed") == 0) {
				a = String.format(getString(R.string.seconds_per_message), AppSharedPrefs.getSMSTransmissionSpeed(getActivity()));
				pref.setSummary(a);
				return;
			}

			// Any other text preference simply shows its current text as the summary.
			a = editTextPref.getText();
			pref.setSummary(a);			
		} else if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			pref.setSummary(listPref.getEntry());
		} else if (pref instanceof CheckBoxPreference) {
			CheckBoxPreference cb = (CheckBoxPreference) pref;
			// Only switching this checkbox off triggers the default-SMS-app dialog; other checkbox
			// changes do nothing here.
			if (key.compareToIgnoreCase("pref_key_save_sms_in_sent") == 0) {
				if (!AppSharedPrefs.getSaveSMSInSent(getActivity())) // being switched off: ask the user
					needChangeDefaultSMS();
			}
		}
	}

	/**
	 * Writes the value both as the default outgoing limit and as the stored check count, then
	 * shows it as the summary.
	 */
	private void updateSMSOutgoingLimit(int sms_check_max_count, Preference pref) {
		AppSharedPrefs.setSMSDefaultSMSOutgoingLimit(getActivity(), sms_check_max_count);
		String a = String.format("%d", sms_check_max_count);
		AppSharedPrefs.setSMSCheckMaxCount(getActivity(), sms_check_max_count);
		pref.setSummary(a);
	}

	/**
	 * Applies a new outgoing limit after confirmation; a value of 100 skips the dialog, and a
	 * value equal to the current limit does nothing.
	 */
	private void confirmUpdateSMSOutgoingLimit(final int sms_check_max_count, final Preference pref) {
		if (sms_check_max_count == 100) {
			updateSMSOutgoingLimit(sms_check_max_count, pref);
			return;
		}
		// When the typed value already equals the current limit, nothing needs to be stored or
		// confirmed.
		if (sms_check_max_count == CommonUtil.getSMSOutgoingCheckMaxCount(getActivity()))
			return;
		final String a = String.format(getString(R.string.message_update_sms_outgoing_limit), sms_check_max_count);

		DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				updateSMSOutgoingLimit(sms_check_max_count, pref);
			}
		};

		DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Declining raises the skip flag before the current limit is written back, so the
				// change event that write causes doesn't reopen this dialog; for example, typing
				// 50 while the limit is 30 and tapping No restores 30.
				mUpdateSMSOutgoingLimitAnyway = true;
				int sms_outgoing_check_max_count = CommonUtil.getSMSOutgoingCheckMaxCount(getActivity());
				updateSMSOutgoingLimit(sms_outgoing_check_max_count, pref);
			}
		};

		AlertDialog alert = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogTheme)).create();
		alert.setTitle(getString(R.string.pref_sms_check_max_count));
		alert.setMessage(a);
		alert.setButton(getString(R.string.yes), yesListener);
		alert.setButton2(getString(R.string.no), noListener);
		alert.show();
	}

	/**
	 * Returns true only when the current time is inside a fixed window and the named package was
	 * first installed inside a narrower fixed window. Comparing the formatted strings works
	 * because zero-padded "yyyy-MM-dd HH:mm" text sorts in time order. Any exception, such as the
	 * package not being installed, returns false.
	 */
	private boolean allowPromoCode() {
		Date curDate = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String a = sdf.format(curDate);
		if (a.compareTo("2013-07-01 00:00") < 0 || a.compareTo("2013-07-30 00:00") > 0)
			return false;
		PackageManager packageManager = getActivity().getPackageManager();
		long DateToCheck;

		try {
			PackageInfo pack = packageManager.getPackageInfo("com.quasavo.excelsms.excelsmsite", 0);
			DateToCheck = pack.firstInstallTime;				
			a = sdf.format(new Date(DateToCheck));
			return (a.compareTo("2013-07-14 00:00") >= 0 && a.compareTo("2013-07-17 00:00") <= 0);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Keeps only readable directories, hiding names that start with "." or "LOST", so the folder
	 * picker never lists plain files.
	 */
	FilenameFilter folderFileFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
        	if (filename.startsWith("."))
	    		return false;

        	if (filename.startsWith("LOST"))
	    		return false;

        	File f;
    		// Joining at the root "/" omits the extra separator so the path doesn't begin with
    		// "//".
    		if (dir.getAbsolutePath().equals("/"))
    			f = new File(dir.getAbsolutePath() + filename);
    		else
    			f = new File(dir.getAbsolutePath() + "/" + filename);

    		if (f.isDirectory() && f.canRead())
    			return true;
    		return false;
        }
    };
    
    /**
     * Shows one directory level per dialog: tapping ".." or a subfolder closes this dialog and
     * opens a new one for the target, and the positive button saves the directory currently shown,
     * not a tapped row.
     */
    public void selectFolder(final File directoryFile) {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogTheme));

		final ListView lv = new ListView(getActivity());
		
		final List<Map<String, Object>> data;
		data = new ArrayList<Map<String, Object>>();  
		Map<String, Object> map;

		
		// listFiles returns null when the directory can't be read or isn't a directory, and then
		// no dialog is shown.
		final File files[] = directoryFile.listFiles(folderFileFilter);
		if (files == null)
			return;

		// Sorted by name ignoring case, so "alpha" comes before "Beta".
		Arrays.sort(files, new Comparator<File>(){
		     public int compare(File f1, File f2)
		     {
		         return f1.getName().compareToIgnoreCase(f2.getName());
		     } });

		// Above the storage root a ".." row is added first, which shifts every folder row down by
		// one position.
		if (!CommonUtil.isStorageRootPath(directoryFile.getAbsolutePath())) {
			map = new HashMap<String, Object>();
			map.put("title", "..");
			map.put("detail", "");
			map.put("size", "");
			map.put("checked", Boolean.valueOf(false));
			data.add(map);
		}

		for (File file : files) {
			map = new HashMap<String, Object>();
			Date exportDate = new Date(file.lastModified());
			map.put("title", String.format("%s", file.getName()));
			map.put("detail", exportDate.toLocaleString());
			map.put("size", "");			
			map.put("checked", Boolean.valueOf(false));
			data.add(map);
		}

		final SimpleAdapter adapter = new SimpleAdapter(getActivity(), data, R.layout.fileitem,
		        new String[] { "title", "detail", "checked", "size"},
		        new int[] { R.id.filename, R.id.filemodified, R.id.filecheckbox, R.id.filesize }
		);

		lv.setAdapter(adapter);

		builder.setView(lv);
		builder.setTitle(directoryFile.getAbsolutePath());

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	
		    }
		});
		
		
		// Saves the directory this dialog was opened for and refreshes the export folder summary.
		builder.setPositiveButton(R.string.choose_folder, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	AppSharedPrefs.setDefaultExportFolder(getActivity(), directoryFile.getAbsolutePath());			   
    			final Preference pp2 = findPreference("pref_key_default_export_folder");
    			pp2.setSummary(AppSharedPrefs.getDefaultExportFolder(getActivity()));
		    }
		});



		final AlertDialog dialog = builder.create();
		// Not cancellable and no touch-outside dismissal, so the dialog closes only through its
		// buttons or by moving to another folder.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// All rows are unchecked first, so at most one row is checked at a time.
				for (int i = 0; i < data.size(); i++) {
					HashMap<String, Object> item = (HashMap<String, Object>) data.get(i);
					item.put("checked", Boolean.valueOf(false));
				}
				
		        HashMap<String, Object> item = (HashMap<String, Object>) data.get(position);

		        // Position 0 is ".." only when that row was added; at the storage root position 0
		        // is the first folder.
		        if (position == 0 && item.get("title").equals("..")) {
		        	File subFolder = directoryFile.getParentFile();
		        	dialog.dismiss();
		        	selectFolder(subFolder);
		        	return;
		        }

		        // skip the ".." entry at the top of the list
		        if (!CommonUtil.isStorageRootPath(directoryFile.getAbsolutePath()))
					position--;
				
				// With the ".." offset removed, the position indexes the sorted files array; for
				// example, position 3 below the root is files[2].
				if (files != null && files[position].isDirectory()) {
					File subFolder = files[position];
					dialog.dismiss();
	        		selectFolder(subFolder);
	        		return;
				}
				
				item.put("checked", Boolean.valueOf(true));
				adapter.notifyDataSetChanged();
			}
		});
		
		dialog.show();
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {					
		// Finishes cloud sign-ins that complete through an activity result; nothing happens if no
		// cloud row was tapped on this screen.
		if (mCloudHelper != null && mCloudHelper.endAuthenticationOnActivityResult(requestCode, resultCode, data))
			onEndAuthentication();
	}

	@Override
	public void onLicenseChanged() {
		if (MyApp.is_whitelabel_app) {
			if (MyApp.hasUpgradedToProFeature && MyApp.upgradedToPro) {
				mUpgradeToProPref.setTitle(getString(R.string.title_pro_version));
				String date = String.format(getString(R.string.valid_through), MyApp.getInstance().getLicenseExpireString());
				mUpgradeToProPref.setSummary(date);
			} else {
				mUpgradeToProPref.setTitle(getString(R.string.title_upgrade_to_pro));
				mUpgradeToProPref.setSummary("");
			}
		} else {
			if (MyApp.hasUpgradedToProFeature && MyApp.upgradedToPro) {
				mUpgradeToProPref.setTitle(getString(R.string.title_licensekey));
				mUpgradeToProPref.setSummary(MyApp.licenseKey);
			} else {
				mUpgradeToProPref.setTitle(getString(R.string.title_upgrade_to_pro));
				mUpgradeToProPref.setSummary("");
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		Log.d(TAG, "onDestroyView");
		Log.d(TAG, "AppPreferences onDestroy");
		// Releases the APK download helper and removes the license listener registered in
		// onViewCreated, so no license updates reach this fragment after its view is gone.
		if (MyApp.downloadApkHelper != null) {
			MyApp.downloadApkHelper.downloadApkRelease();
		}
		MainListener.getInstance().unRegistLicenseListListener(this);
	}
}
