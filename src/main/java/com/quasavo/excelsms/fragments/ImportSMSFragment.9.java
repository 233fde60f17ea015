package com.quasavo.excelsms.fragments;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;
import android.util.Log;
import com.quasavo.excelsms.AccessSemaphore;
import com.quasavo.excelsms.AppSharedPrefs;
import com.quasavo.excelsms.CommonUtil;
import com.quasavo.excelsms.ExcelSMSDBHelper;
import com.quasavo.excelsms.MyApp;
import com.quasavo.excelsms.R;
import com.quasavo.excelsms.RawGroupSMSObject;
import com.quasavo.excelsms.listener.LicenseListener;
import com.quasavo.excelsms.listener.RewardAdListener;
import com.quasavo.excelsms.send_message.MessageService;
import com.quasavo.excelsms.send_message.MessageServiceAccount;
import com.quasavo.excelsms.send_message.MessageServiceAccountCarrier;
import com.quasavo.excelsms.sendplugin.IBinarySendMessage;
import com.quasavo.keystore.SAKeyStore;
import com.quasavo.mail.SAMail;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;

import javax.mail.AuthenticationFailedException;

public class ImportSMSFragment extends Fragment implements LicenseListener, RewardAdListener {
	public static final String TAG;
	private String mMessageBody;
	private String mEmailBody;
	private MessageService messageService;
	private String mMessagePhoneNumber;
	private Boolean mCanSendNext;
	private BroadcastReceiver mBroadcast;
	private BroadcastReceiver mDeliveryBroadcast;
	private IBinarySendMessage mSendService;
	private SendServiceConnection mSendServiceConnection;
	private String[] mAppsCategory;
	private int mCurrentAppId;
	private int mCurrentI;
	private int mCurrentJ;
	private int mRecipientsSelectedCount;
	private int mSendNo;
	private int mSentFail;
	private int mSentSucceed;
	private int mSpeedPerMessage;
	private Boolean mStopNow;

	class SendThread extends Thread {
		@Override
		public void run() {
			mBroadcast = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {

					int i = intent.getIntExtra("messageNo", 0);
					int j = intent.getIntExtra("contactNo", 0);
					int resultCode = getResultCode();
					ArrayList<RawGroupSMSObject> messages = MyApp.getGroupMessages();
					String errorMessage = intent.getStringExtra("errorMessage");
					// Indices come from the broadcast. Results that no longer fit the current
					// group list are dropped rather than indexed.
					if(i < 0 || i >= messages.size() || j < 0 || j >= messages.get(i).rawContacts.size())
						return;
					String phone_number = messages.get(i).rawContacts.get(j).mobile;
					String messageBody = intent.getStringExtra("message");
					int errorCode = 0;
					// A missing errorCode extra leaves 0. The catch also covers a broadcast with
					// no extras at all.
					try {
						errorCode = intent.getExtras().getInt("errorCode");
					}
					catch(Exception e){
					}
					new ReceiveTask(i,j,resultCode,errorCode,errorMessage,phone_number, messageBody).execute();
				}
			};

			mDeliveryBroadcast = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					int i = intent.getIntExtra("messageNo", 0);
					int j = intent.getIntExtra("contactNo", 0);
					int resultCode = getResultCode();
					final ArrayList<RawGroupSMSObject> messages = MyApp.getGroupMessages();
					String errorMessage = intent.getStringExtra("errorMessage");
					// Same bounds check as the sent receiver; stale delivery reports are ignored.
					if(i < 0 || i >= messages.size() || j < 0 || j >= messages.get(i).rawContacts.size())
						return;
					int errorCode = 0;
					try {
						errorCode = intent.getExtras().getInt("errorCode");
					}
					catch(Exception e){
					}
					new DeliveryTask(i, j, resultCode, errorCode, errorMessage).execute();
				}
			};

			// Only one sending run may hold the semaphore. If it is taken, a failure text is
			// posted and nothing is sent. The release is at the end of run().
			AccessSemaphore semaphore = new AccessSemaphore();
			if(!semaphore.canAccess())
			{
				Message msg = new Message();
				msg.what = 100;
				msg.obj = getString(R.string.fail_wait_for_sending_sms);
				mHandler.sendMessage(msg);
				return;
			}
			else {
				semaphore.beginAccess();
				Log.d(TAG,"begin Semaphore Access SendThread");
			}

			Message msg = new Message();
			msg.what = 4;
			msg.arg1 = mRecipientsSelectedCount;
			mHandler.sendMessage(msg);

			saveStates();
			mSentSucceed = 0;
			mSentFail = 0;
			mCanSendNext = true;

			final ExcelSMSDBHelper excelSMSDBHelper = ExcelSMSDBHelper.Shared(getActivity());
			excelSMSDBHelper.deleteSMSTimeStampADayAgo();

			mAppsCategory = CommonUtil.getPluginAppsCategory(getActivity());
			mCurrentAppId = 0;
			int maxTryCount = CommonUtil.getSMSOutgoingCheckMaxCount(getActivity());
			mSendServiceConnection = null;
			mSendService = null;

			int speed = mSpeedPerMessage;

			messageService = new MessageService(getActivity());
			messageService.setMessageSentBoardcast(mBroadcast);

			Boolean bv1 = false;
			if (AppSharedPrefs.getSentSMSWaitForDelivery(getActivity())) {
				messageService.setMessageDeliveryBoardcast(mDeliveryBroadcast);
				bv1 = true;
			}
			if(true) {
				Log.d(TAG,"Enable Carrier");
				// The default carrier account (id "0") is added only with write-SMS permission.
				// Plugin accounts use their array index as a decimal id and are added only for
				// non-null categories from index 1 on.
				if(MyApp.has_write_sms_permission) {
					MessageServiceAccountCarrier carrier = new MessageServiceAccountCarrier(getActivity(), 0, "0", maxTryCount);
					carrier.setDefault(true);
					carrier.setReceiveDelivery(bv1);
					messageService.addServiceAccount(carrier);
				}
				for(int appid = 1; appid < mAppsCategory.length; appid++) {
					if(mAppsCategory[appid]!= null || appid == 0){
						MessageServiceAccountCarrier carrier = new MessageServiceAccountCarrier(getActivity(),0,String.format(Locale.US, "%d",appid),maxTryCount);
						carrier.setCategory(mAppsCategory[appid]);
						carrier.setReceiveDelivery(bv1);
						messageService.addServiceAccount(carrier);
					}
				}
			}
			messageService.start();

			mSendNo = 0;
			ArrayList<RawGroupSMSObject> groupMessages = MyApp.getGroupMessages();
			final SAKeyStore keyStore = new SAKeyStore();
			Boolean bv = AppSharedPrefs.getEnableSendMail(getActivity());

			// subscription ids are only collected when more than one SIM is active
			List<Integer> subscriptionIds = new ArrayList<Integer>();
			Boolean hasSimSubscription = false;
			Boolean google_play = MyApp.is_google_play_version;
			if(!google_play) {
				SubscriptionManager subscriptionManager = SubscriptionManager.from(getActivity());
				List<SubscriptionInfo> subscriptionList = subscriptionManager.getActiveSubscriptionInfoList();
				if (subscriptionList != null && subscriptionList.size() > 1) {
					hasSimSubscription = true;
					for (int sim_slot = 0; sim_slot < subscriptionList.size(); sim_slot++) {
						subscriptionIds.add(subscriptionList.get(sim_slot).getSubscriptionId());
					}
				}
			}

			// 0 = default SIM, -1 = random slot, 1/2 = fixed slot
			int sim_slot = 0;
			if(hasSimSubscription) {
				String simSlotOption = AppSharedPrefs.getSimSlotOption(getActivity());
				// Any option other than default, random, 1 or 2 leaves slot 0, the default SIM.
				if(simSlotOption.compareToIgnoreCase("default") != 0) {
					if(simSlotOption.compareToIgnoreCase("random") == 0){
						sim_slot = -1;
					}
					else {
						if (simSlotOption.compareToIgnoreCase("1") == 0) {
							sim_slot = 1;
						} else if (simSlotOption.compareToIgnoreCase("2") == 0) {
							sim_slot = 2;
						}
					}
				}
			}

			Random r = new Random();
			for (int i = 0; !mStopNow && i < groupMessages.size(); i++) {
				groupMessages.get(i).loadPreMessages();
				for (int j = 0; !mStopNow && j < groupMessages.get(i).rawContacts.size(); j++) {
					// Preferences and the database need the activity. If it is gone, the run stops
					// instead of continuing without it.
					if(getActivity()==null){
						mStopNow = true;
						break;
					}

					if (groupMessages.get(i).rawContacts.get(j).unselected) {
						continue;
					}
					mSendNo++;
					// Contacts already marked -1 from an earlier run are counted as sent and
					// skipped, so a rerun sends only what is still outstanding.
					if (groupMessages.get(i).rawContacts.get(j).resultCode == -1) {
						mSentSucceed++;
						continue;
					}

					// n stays 0 and the pre-message stays empty when pre-messages are disabled.
					int n = 0;
					String preMessage3 = "";

					if(groupMessages.get(i).preMessageEnabled()) {
						n = groupMessages.get(i).preMessageTriggeredIndex();
						preMessage3 = groupMessages.get(i).getPreMessageWithIndex(n);
					}

					String preMessage = new String(preMessage3);


					// Cleared before a new attempt so an earlier failure code or time stamp does
					// not remain if this attempt ends early.
					groupMessages.get(i).rawContacts.get(j).resultCode = 0;
					groupMessages.get(i).rawContacts.get(j).sendTimeStamp = null;

					String messageTemplate="";
					String emailMsgTemplate="";
					String messageBody;
					for (int k = 0; k < groupMessages.get(i).columnHeaders.size(); k++) {
						String columnTitle = groupMessages.get(i).columnHeaders.get(k);
						if(columnTitle.equalsIgnoreCase("Message")) {
							messageTemplate = groupMessages.get(i).rawContacts.get(j).fieldValues.get(k);
						}
						if(columnTitle.equalsIgnoreCase("EmailMessage")) {
							emailMsgTemplate = groupMessages.get(i).rawContacts.get(j).fieldValues.get(k);
						}
					}
					if (messageTemplate.length() > 0) {
						messageBody = new String(messageTemplate);
					} else {
						messageBody = new String(groupMessages.get(i).rawMessage);
					}

					// Tags are collected from the body and the pre-message together, so one pass
					// fills both. Defines are replaced before column values, so a define whose
					// label matches a column header wins; its placeholder is already gone when the
					// column is tried. quoteReplacement keeps '$' and '\' in values literal.
					String[] allTags = CommonUtil.getAllTags(messageBody + " " + preMessage);
					for (int m = 0; m < allTags.length; m++) {
						if(groupMessages.get(i).rawDefines.size()>0){
							for(int t = 0;t<groupMessages.get(i).rawDefines.size();t++) {
								if (CommonUtil.spaceInsensitiveCompare(groupMessages.get(i).rawDefines.get(t).label, allTags[m]) == 0) {
									String pattern = "(?i)\\{" + allTags[m] + "\\}";
									String value = groupMessages.get(i).rawDefines.get(t).value;
									messageBody = messageBody.replaceAll(pattern, Matcher.quoteReplacement(value));
									preMessage = preMessage.replaceAll(pattern, Matcher.quoteReplacement(value));
								}
							}
						}
						for (int k = 0; k < groupMessages.get(i).columnHeaders.size(); k++) {
							if (CommonUtil.spaceInsensitiveCompare(groupMessages.get(i).columnHeaders.get(k), allTags[m]) == 0) {
								String pattern = "(?i)\\{" + allTags[m] + "\\}";
								String value = groupMessages.get(i).rawContacts.get(j).fieldValues.get(k);
								messageBody = messageBody.replaceAll(pattern, Matcher.quoteReplacement(value));
								preMessage = preMessage.replaceAll(pattern, Matcher.quoteReplacement(value));
							}
						}
					}

					mMessageBody = messageBody;

					String emailBody;
					if(emailMsgTemplate.length() > 0) {
						emailBody = new String(emailMsgTemplate);
					}
					else {
						emailBody = new String(groupMessages.get(i).rawEmailMessage);
					}
					// A blank email body falls back to the already substituted SMS text.
					if(emailBody.trim().length() == 0){
						emailBody = messageBody;
					}
					else {
						allTags = CommonUtil.getAllTags(emailBody);
						for (int m = 0; m < allTags.length; m++) {
							if(groupMessages.get(i).rawDefines.size()>0){
								for(int t = 0;t<groupMessages.get(i).rawDefines.size();t++) {
									if (CommonUtil.spaceInsensitiveCompare(groupMessages.get(i).rawDefines.get(t).label, allTags[m]) == 0) {
										emailBody = emailBody.replaceAll("(?i)\\{" + allTags[m] + "\\}", Matcher.quoteReplacement(groupMessages.get(i).rawDefines.get(t).value));
									}
								}
							}
							for (int k = 0; k < groupMessages.get(i).columnHeaders.size(); k++) {
								if (CommonUtil.spaceInsensitiveCompare(groupMessages.get(i).columnHeaders.get(k), allTags[m]) == 0) {
									emailBody = emailBody.replaceAll("(?i)\\{" + allTags[m] + "\\}", Matcher.quoteReplacement(groupMessages.get(i).rawContacts.get(j).fieldValues.get(k)));
								}
							}
						}
					}

					mEmailBody = emailBody;

					String emailSubject = groupMessages.get(i).rawSubject;
					String subject;
					if(emailSubject==null||emailSubject.length()==0) {
						subject = "New message";
					}
					else {
						subject = new String(emailSubject);
						// Only tags found in the email body are replaced in the subject; when that
						// body was blank, the tags come from the SMS text instead.
						for (int m = 0; m < allTags.length; m++) {
							if(groupMessages.get(i).rawDefines.size()>0){
								for(int t = 0;t<groupMessages.get(i).rawDefines.size();t++) {
									if (CommonUtil.spaceInsensitiveCompare(groupMessages.get(i).rawDefines.get(t).label, allTags[m]) == 0) {
										subject = subject.replaceAll("(?i)\\{" + allTags[m] + "\\}", Matcher.quoteReplacement(groupMessages.get(i).rawDefines.get(t).value));
									}
								}
							}
							for (int k = 0; k < groupMessages.get(i).columnHeaders.size(); k++) {
								if (CommonUtil.spaceInsensitiveCompare(groupMessages.get(i).columnHeaders.get(k), allTags[m]) == 0) {
									subject = subject.replaceAll("(?i)\\{" + allTags[m] + "\\}", Matcher.quoteReplacement(groupMessages.get(i).rawContacts.get(j).fieldValues.get(k)));
								}
							}
						}
					}
					Boolean bSendMessage = false;
					Boolean bSendMail = false;

					mMessagePhoneNumber = groupMessages.get(i).rawContacts.get(j).mobile;
					// Cleared before sending. The paths below that finish synchronously set it
					// back to true so the waits are skipped.
					mCanSendNext = false;
					mCurrentI = i;
					mCurrentJ = j;
					if (mMessagePhoneNumber != null && mMessagePhoneNumber.length() > 0) {
						bSendMessage = true;
						// The duplicate check uses the substituted body, so the same template with
						// different field values is not a duplicate.
						if (AppSharedPrefs.getSentSMSCheckDuplicates(getActivity()) && excelSMSDBHelper.sentSMS_Exist(mMessagePhoneNumber, mMessageBody)) {
							mCanSendNext = true;
							groupMessages.get(i).rawContacts.get(j).resultCode = 99;
							groupMessages.get(i).rawContacts.get(j).resultMessage = "Duplicated";
							String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";
							SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
							String updateDate = sdf.format(new Date());
							groupMessages.get(i).rawContacts.get(j).sendTimeStamp = updateDate;
							mSentFail++;
							notifySendResult(groupMessages.get(i).rawContacts.get(j).mobile, messageBody, groupMessages.get(i).rawContacts.get(j).resultCode, groupMessages.get(i).rawContacts.get(j).resultMessage);
							Log.d("ExcelSMS","sendMessage fail, messageNo=" + i + ",contactNo=" +  j + " resultCode=" + groupMessages.get(i).rawContacts.get(j).resultCode + " errorMessage=" + groupMessages.get(i).rawContacts.get(j).resultMessage);
							continue;
						}
						if (excelSMSDBHelper.isDNCNumber(mMessagePhoneNumber)) {
							mCanSendNext = true;
							groupMessages.get(i).rawContacts.get(j).resultCode = 98;
							groupMessages.get(i).rawContacts.get(j).resultMessage = "Blocked";
							String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";
							SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
							String updateDate = sdf.format(new Date());
							groupMessages.get(i).rawContacts.get(j).sendTimeStamp = updateDate;
							mSentFail++;
							notifySendResult(groupMessages.get(i).rawContacts.get(j).mobile, messageBody, groupMessages.get(i).rawContacts.get(j).resultCode, groupMessages.get(i).rawContacts.get(j).resultMessage);
							Log.d("ExcelSMS","sendMessage fail, messageNo=" + i + ",contactNo=" +  j + " resultCode=" + groupMessages.get(i).rawContacts.get(j).resultCode + " errorMessage=" + groupMessages.get(i).rawContacts.get(j).resultMessage);
							continue;
						}

						int actual_sim_slot = 0;
						if(sim_slot == -1){
							// Random mode only ever picks slot 1 or 2, even when more SIMs are
							// active.
							actual_sim_slot = r.nextInt(2) + 1;
						}
						else if(sim_slot > 0)
							actual_sim_slot = sim_slot;
						groupMessages.get(i).rawContacts.get(j).simSlot = actual_sim_slot;

						Map<String, Object> settings = new HashMap<String, Object>();
						settings.put("messageNo", i);
						settings.put("contactNo", j);
						settings.put("message", messageBody);

						// Slot 1 maps to subscriptionIds[0]. If there are fewer active
						// subscriptions than the slot number, no id is set and the message goes
						// through the default SIM.
						if(actual_sim_slot > 0 && subscriptionIds.size() > actual_sim_slot - 1){
							settings.put("simSubscriptionId", subscriptionIds.get(actual_sim_slot - 1));
						}

						// Cleared first so pre-message data from an earlier run is not kept when
						// no pre-message is sent now.
						groupMessages.get(i).rawContacts.get(j).preMessage = "";
						groupMessages.get(i).rawContacts.get(j).preMessageIndex = 0;
						if(preMessage!=null && preMessage.length() > 0) {
							groupMessages.get(i).rawContacts.get(j).preMessageIndex = n;
							groupMessages.get(i).rawContacts.get(j).preMessage = preMessage;
							Map<String, Object> settings2 = new HashMap<String, Object>();
							settings2.put("messageNo", i);
							settings2.put("contactNo", j);
							settings2.put("message", preMessage);
							if(actual_sim_slot > 0 && subscriptionIds.size() > actual_sim_slot - 1){
								settings2.put("simSubscriptionId", subscriptionIds.get(actual_sim_slot - 1));
							}

							// A failed pre-message is recorded in the pre* fields only. The main
							// message is still sent and the contact's counters are not changed.
							if(!messageService.sendMessage(mMessagePhoneNumber, preMessage, settings2, false)) {
								mCanSendNext = true;
								groupMessages.get(i).rawContacts.get(j).preResultCode = messageService.getLastErrorCode();
								groupMessages.get(i).rawContacts.get(j).preResultMessage = messageService.getLastError();
								String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";
								SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
								String updateDate = sdf.format(new Date());
								groupMessages.get(i).rawContacts.get(j).preSendTimeStamp = updateDate;
								Log.d(TAG,"send PreMessage fail, messageNo=" + i + ",contactNo=" +  j + " resultCode=" + groupMessages.get(i).rawContacts.get(j).preResultCode + " errorMessage=" + groupMessages.get(i).rawContacts.get(j).preResultMessage);
							}
							else{
								Log.d(TAG,"send PreMessage ok, messageNo=" + i + ",contactNo=" +  j);
							}

							// Pre-message pause is random between 0.8 and 1.4 times speed. With
							// speed 5000 it is 4000 to 6999 ms, waited as 4 to 6 whole seconds;
							// under 1000 ms nothing is waited, because the loop counts whole
							// seconds only.
							int premsg_delay = (int)(speed*0.8 + (int)(speed*0.6*Math.random()));
							Log.d(TAG,"premessage begin wait " + premsg_delay + "ms");
							for(int waitTime = 0; waitTime < premsg_delay/1000; waitTime++){
								doSomeWork(1000);
							}
							Log.d(TAG,"premessage end wait " + premsg_delay + "ms");
							// After the pause, waits up to 30 more seconds for the pre-message
							// result before sending the main message.
							for(int waitTime = 0; !mCanSendNext && waitTime < 30; waitTime++) {
								doSomeWork(1000);
							}
							if(!mCanSendNext){
								Log.d(TAG,"wait for premessage send result timeout");
							}
							// Reset so a result reported for the pre-message cannot end the wait
							// for the main message early.
							mCanSendNext=false;
						}

						// An empty body is counted as sent without calling the service. Any
						// pre-message has already gone out above.
						if(TextUtils.isEmpty(messageBody.trim())) {
							mCanSendNext = true;
							groupMessages.get(i).rawContacts.get(j).resultCode = -1;
							groupMessages.get(i).rawContacts.get(j).resultMessage = "";
							String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";
							SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
							String updateDate = sdf.format(new Date());
							groupMessages.get(i).rawContacts.get(j).sendTimeStamp = updateDate;
							mSentSucceed++;
							notifySendResult(groupMessages.get(i).rawContacts.get(j).mobile, messageBody, groupMessages.get(i).rawContacts.get(j).resultCode, groupMessages.get(i).rawContacts.get(j).resultMessage);
							Log.d("ExcelSMS","sendMessage ok, messageNo=" + i + ",contactNo=" +  j + " resultCode=" + groupMessages.get(i).rawContacts.get(j).resultCode + " message is empty");
						}
						else {
							Boolean bvr = messageService.sendMessage(mMessagePhoneNumber, messageBody, settings);
							// The account is recorded even when the send fails, so the result
							// shows which account was tried.
							MessageServiceAccount ac = messageService.getCurrentAccount();
							if(ac != null) {
								groupMessages.get(i).rawContacts.get(j).serviceType = String.format(Locale.US, "%d", ac.getAccountType());
								groupMessages.get(i).rawContacts.get(j).serviceAccount = ac.getAccount();
							}
							if(!bvr) {
								mCanSendNext = true;
								groupMessages.get(i).rawContacts.get(j).resultCode = messageService.getLastErrorCode();
								groupMessages.get(i).rawContacts.get(j).resultMessage = messageService.getLastError();
								String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";
								SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
								String updateDate = sdf.format(new Date());
								groupMessages.get(i).rawContacts.get(j).sendTimeStamp = updateDate;
								mSentFail++;
								notifySendResult(groupMessages.get(i).rawContacts.get(j).mobile,messageBody,groupMessages.get(i).rawContacts.get(j).resultCode,groupMessages.get(i).rawContacts.get(j).resultMessage);
								Log.d("ExcelSMS","sendMessage fail, messageNo=" + i + ",contactNo=" +  j + " resultCode=" + groupMessages.get(i).rawContacts.get(j).resultCode + " errorMessage=" + groupMessages.get(i).rawContacts.get(j).resultMessage);
							}
						}
					}
					else {
						mCanSendNext = true;
					}

					String emailaddress = groupMessages.get(i).rawContacts.get(j).emailaddress;
					if(emailaddress == null)
						emailaddress = "";
					else
						emailaddress = emailaddress.trim();
					// An email already attempted in an earlier run is not sent again. It is
					// counted here only when this contact has no SMS, so each contact adds to the
					// totals once.
					if(groupMessages.get(i).rawContacts.get(j).sendEmailResultCode != 0) {
						bSendMail = true;
						if(!bSendMessage) {
							if(groupMessages.get(i).rawContacts.get(j).sendEmailResultCode == -1) {
								mSentSucceed++;
							}
							else {
								mSentFail++;
							}
						}
					}
					if(groupMessages.get(i).rawContacts.get(j).sendEmailResultCode == 0 && emailaddress.length() > 0) {
						if (bv) {
							bSendMail = true;
							String username = AppSharedPrefs.getMailAccountUserName(getActivity());
							String password = AppSharedPrefs.getMailAccountPassword(getActivity());
							int resultCode = 0;
							String resultMessage = "";
							if(username.length()==0||password.length()==0){
								resultCode = 1;
								resultMessage = "Empty username or password";
								password = "";
							}
							else {
								try {
									password = keyStore.decryptString("key_mailpassword", password, getActivity());
								} catch (Exception e) {
									e.printStackTrace();
									resultCode = 2;
									resultMessage = "Failed to decrypt password";
									password = "";
								}
							}
							if(password==null){
								resultCode = 2;
								resultMessage = "empty password";
							}
							if(resultCode==0) {
								SAMail m = new SAMail(username, password);
								int accountType = AppSharedPrefs.getMailAccountType(getActivity());
								if(accountType == 0){
									m.setFrom(username);
								}
								else if(accountType == 1){
									m.setHost("smtp-mail.outlook.com");
									m.setPort("587");
									m.setFrom(username);
									m.setEnableSSL(false);
								}
								else if(accountType == 2) {
									m.setHost("smtp.sendgrid.net");
									String mailAddress = AppSharedPrefs.getMailAccountMailAddress(getActivity());
									if (mailAddress == null)
										mailAddress = username;
									m.setFrom(mailAddress);
								}
								else{
									String hostName = AppSharedPrefs.getMailAccountHostName(getActivity());
									int port = AppSharedPrefs.getMailAccountPort(getActivity());
									String mailAddress = AppSharedPrefs.getMailAccountMailAddress(getActivity());
									if (mailAddress == null)
										mailAddress = username;

									Boolean bvSSL = AppSharedPrefs.getMailAccountEnableSSL(getActivity());
									Boolean bvTLS = AppSharedPrefs.getMailAccountEnableTLS(getActivity());
									// A port of 0 is treated as not set.
									if(hostName==null||hostName.length()==0||port==0){
										resultCode = 1;
										resultMessage = "Empty hostname or port";
									}
									else {
										m.setHost(hostName);
										m.setPort(String.format(Locale.US, "%d", port));
										m.setFrom(mailAddress);
										m.setEnableSSL(bvSSL);
										m.setEnableTLS(bvTLS);
									}
								}
								if(resultCode==0) {
									// One cell may hold several addresses, one per line.
									String[] emailrecipients = emailaddress.split("[\n]");
									m.setTo(emailrecipients);
									m.setSubject(subject);
									m.setBody(mEmailBody);
									try {
										if (m.send()) {
											resultCode = -1;
										} else {
											resultCode = 3;
											resultMessage = "Failed to send email";
										}
									} catch(AuthenticationFailedException e) {
										e.printStackTrace();
										resultCode = 4;
										resultMessage = "Username and password are not accepted.";
									} catch (Exception e) {
										e.printStackTrace();
										Log.d(TAG,"e.getLocalizedMessage() = " + e.getLocalizedMessage());
										resultCode = 5;
										resultMessage = e.getLocalizedMessage();
									}
								}
							}


							// Every outcome is stored, including setup errors 1 and 2. Because the
							// check above skips any nonzero code, a failed email is not retried on
							// a later run.
							groupMessages.get(i).rawContacts.get(j).sendEmailResultCode = resultCode;
							groupMessages.get(i).rawContacts.get(j).sendEmailResultMessage = resultMessage;
							if(!bSendMessage){

								if (resultCode == -1) {
									mSentSucceed++;
								}
								else {
									mSentFail++;
								}
								String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";
								SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
								String updateDate = sdf.format(new Date());
								groupMessages.get(i).rawContacts.get(j).sendTimeStamp = updateDate;
								notifySendResult(emailaddress, mMessageBody, resultCode, resultMessage);
							}
						}
					}
					// Neither a phone number nor an email was used, so the contact is marked 97
					// and counted as failed.
					if(!bSendMessage && !bSendMail){
						groupMessages.get(i).rawContacts.get(j).resultCode = 97;
						groupMessages.get(i).rawContacts.get(j).resultMessage = "No recipient";
						String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";
						SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
						String updateDate = sdf.format(new Date());
						groupMessages.get(i).rawContacts.get(j).sendTimeStamp = updateDate;
						mSentFail++;
						notifySendResult(groupMessages.get(i).rawContacts.get(j).mobile,messageBody,groupMessages.get(i).rawContacts.get(j).resultCode,groupMessages.get(i).rawContacts.get(j).resultMessage);
					}
					else if(bSendMessage) {
						// No pacing pause is needed for an empty body, since nothing was sent.
						if (!TextUtils.isEmpty(messageBody.trim())) {
							// wait once per SMS part the message is split into
							ArrayList<String> messages = SmsManager.getDefault().divideMessage(messageBody);
							if (messages != null && messages.size() > 0) {
								doSomeWork(speed * messages.size());
							} else {
								doSomeWork(speed);
							}
						}

						// Waits up to 120 one-second rounds for mCanSendNext. Each synchronous
						// failure path above sets it true, so those skip the wait.
						for (int wait_i = 0; !mCanSendNext && wait_i < 120; wait_i++) {
							doSomeWork(1000);
						}
					}
				}
			}

			messageService.end();
			// Waits up to unsentCount rounds of 30 seconds for send callbacks, leaving as soon as
			// none are outstanding. With 4 unsent this is at most two minutes. The receiver is
			// unregistered only afterwards, so late results can still be recorded.
			if(messageService.messageSentBoardcastIsRegistered()) {
				if (!mStopNow) {
					int unsentCount = getUnsentCount();
					if (unsentCount > 0) {
						for (int i = 0; !mStopNow && i < unsentCount; i++) {
							doSomeWork(1000 * 30);
							if (getUnsentCount() == 0)
								break;
						}
					}
				}
				messageService.unregisterMessageSentBoardcast(getActivity());
			}
			// Delivery reports get two waiting passes, each up to the outstanding count times 30
			// seconds. The second count is taken after the first pass ends. Only done when waiting
			// for delivery is enabled and the run was not stopped.
			if(messageService.messageDeliveryBoardcastIsRegistered()) {
				if (AppSharedPrefs.getSentSMSWaitForDelivery(getActivity()) && !mStopNow){
					int undeliveriedCount = getUndeliveriedCount();
					if(undeliveriedCount > 0){
						for (int i = 0; !mStopNow && i < undeliveriedCount; i++) {
							doSomeWork(1000*30);
							if (getUndeliveriedCount() == 0)
								break;
						}
					}
					int undeliveriedCount1 = getUndeliveriedCount();
					if(undeliveriedCount1 > 0){
						for (int i = 0; !mStopNow && i < undeliveriedCount1; i++) {
							doSomeWork(1000*30);
							if (getUndeliveriedCount() == 0)
								break;
						}
					}
				}
				messageService.unregisterMessageDeliveryBoardcast(getActivity());
			}

			// Released only after the waiting for sent and delivery results is over.
			semaphore.endAccess();
			Log.d(TAG,"end Semaphore Access SendThread");

			// Totals are recounted from the stored result codes, so results that arrived through
			// callbacks after the loop are included. A contact counts as a success if either SMS
			// or email reached -1. It counts as a failure if either code is nonzero otherwise.
			// Contacts with both codes still 0 are not counted.
			mSentSucceed = 0;
			mSentFail = 0;
			for (int i = 0; i < groupMessages.size(); i++) {
				for (int j = 0; j < groupMessages.get(i).rawContacts.size(); j++) {
					if (groupMessages.get(i).rawContacts.get(j).unselected) {
						continue;
					}
					if(groupMessages.get(i).rawContacts.get(j).resultCode == -1 || groupMessages.get(i).rawContacts.get(j).sendEmailResultCode == -1){
						mSentSucceed++;
					}
					else if(groupMessages.get(i).rawContacts.get(j).resultCode != 0 || groupMessages.get(i).rawContacts.get(j).sendEmailResultCode != 0) {
						mSentFail++;
					}
				}
			}
			clearStates();

			Message msg2 = new Message();
			msg2.what = 6;
			mHandler.sendMessage(msg2);
		}
	}

}
