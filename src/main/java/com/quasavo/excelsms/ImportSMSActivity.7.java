package com.quasavo.excelsms;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Message;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.Log;
import com.quasavo.excelsms.listener.LicenseListener;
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

public class ImportSMSActivity extends BaseActivity implements LicenseListener  {
	private int mSentSucceed;
	private int mSentFail;
	private Boolean mCanSendNext;

	private int mRecipientsSelectedCount;
	private int mSendNo;
	private int mSpeedPerMessage;
	private Boolean mStopNow;

	private String mMessagePhoneNumber;
	private String mMessageBody;
	private String mEmailBody;
	private int mCurrentI;
	private int mCurrentJ;

	private BroadcastReceiver mBroadcast;
	private BroadcastReceiver mDeliveryBroadcast;
	private MessageService messageService;
	private SendServiceConnection mSendServiceConnection;
	private IBinarySendMessage mSendService;
	private int mCurrentAppId;
	private String[] mAppsCategory;

	class SendThread extends Thread {
		@Override
		public void run(){
			mBroadcast = new BroadcastReceiver () {
			    @Override
			    public void onReceive(Context context, Intent intent) {
			    	int messageNo = intent.getIntExtra("messageNo", 0);
			    	int contactNo = intent.getIntExtra("contactNo", 0);
			    	int resultCode = getResultCode();
			    	ArrayList<RawGroupSMSObject> groupMessages = MyApp.getGroupMessages();
					String errorMessage = intent.getStringExtra("errorMessage");

					// A result may name indices outside the current group list. Such results are
					// ignored.
					if (messageNo >= groupMessages.size()) {
						return;
					}
					if (contactNo >= groupMessages.get(messageNo).rawContacts.size()) {
						return;
					}

					String phoneNumber = groupMessages.get(messageNo).rawContacts.get(contactNo).mobile;

					String message = intent.getStringExtra("message");
					int errorCode = 0;
					try {
						// getExtras() may be null or lack the key. The exception is swallowed and
						// errorCode stays 0.
						errorCode = intent.getExtras().getInt("errorCode");
					}
					catch (Exception ex) {

					}

					new ReceiveTask(messageNo, contactNo, resultCode, errorCode, errorMessage, phoneNumber, message).execute();
			    }
			};

			mDeliveryBroadcast = new BroadcastReceiver () {
			    @Override
			    public void onReceive(Context context, Intent intent) {
			    	int messageNo = intent.getIntExtra("messageNo", 0);
			    	int contactNo = intent.getIntExtra("contactNo", 0);
			    	int resultCode = getResultCode();
			    	ArrayList<RawGroupSMSObject> groupMessages = MyApp.getGroupMessages();
					String errorMessage = intent.getStringExtra("errorMessage");

					if (messageNo >= groupMessages.size()) {
						return;
					}
					if (contactNo >= groupMessages.get(messageNo).rawContacts.size()) {
						return;
					}

					int errorCode = 0;
					try {
						errorCode = intent.getExtras().getInt("errorCode");
					}
					catch (Exception ex) {
					}

					new DeliveryTask(messageNo, contactNo, resultCode, errorCode, errorMessage).execute();
			    }
			};

			// Only one send run may hold the semaphore. A second run posts message 100 with the
			// error text and returns without sending.
			AccessSemaphore accessSemaphore = new AccessSemaphore();
			if (!accessSemaphore.canAccess()) {
				Message msg = new Message();
		        msg.what = 100;
		        msg.obj = getString(R.string.fail_wait_for_sending_sms);
		        mHandler.sendMessage(msg);
				return;
			}
			accessSemaphore.beginAccess();

			Log.d("ImportSMS", "begin Semaphore Access SendThread");

			// Message 4 carries the selected recipient count in arg1.
			Message msg = new Message();
	        msg.what = 4;
	        msg.arg1 = mRecipientsSelectedCount;
	        mHandler.sendMessage(msg);

	        saveStates();

	        mSentSucceed = 0;
      		mSentFail = 0;
	        mCanSendNext = true;

			ExcelSMSDBHelper db = ExcelSMSDBHelper.Shared(ImportSMSActivity.this);
			db.deleteSMSTimeStampADayAgo();

			mAppsCategory = CommonUtil.getPluginAppsCategory(ImportSMSActivity.this);
			mCurrentAppId = 0;

			int waitSendSMSResultTime = CommonUtil.getSMSOutgoingCheckMaxCount(ImportSMSActivity.this);

			mSendServiceConnection = null;
			mSendService = null;

			int interval = mSpeedPerMessage;

      		messageService = new MessageService(ImportSMSActivity.this);
      		messageService.setMessageSentBoardcast(mBroadcast);
      		Boolean enableDeliveryReport = false;
      		if (AppSharedPrefs.getSentSMSWaitForDelivery(ImportSMSActivity.this)) {
      			messageService.setMessageDeliveryBoardcast(mDeliveryBroadcast);
      			enableDeliveryReport = true;
      		}

			if (true) {
				Log.d("ImportSMS", "Enable Carrier");
				// The default carrier account "0" is added only with write-SMS permission. The
				// other accounts are numbered from index 1 of mAppsCategory.
				if (MyApp.has_write_sms_permission) {
					MessageServiceAccountCarrier account = new MessageServiceAccountCarrier(ImportSMSActivity.this, 0, "0", waitSendSMSResultTime);
					account.setDefault(true);
					account.setReceiveDelivery(enableDeliveryReport);
					messageService.addServiceAccount(account);
				}

				for (int i = 1; i < mAppsCategory.length; i++) {
					if (mAppsCategory[i] != null || i == 0) {
						MessageServiceAccountCarrier account = new MessageServiceAccountCarrier(ImportSMSActivity.this, 0, String.format(Locale.US, "%d", i), waitSendSMSResultTime);
						account.setCategory(mAppsCategory[i]);
						account.setReceiveDelivery(enableDeliveryReport);
						messageService.addServiceAccount(account);
					}
				}
			}

      		messageService.start();

			mSendNo = 0;
			ArrayList<RawGroupSMSObject> groupMessages = MyApp.getGroupMessages();

			SAKeyStore ks = new SAKeyStore();

			Boolean enableEmail = AppSharedPrefs.getEnableSendMail(ImportSMSActivity.this);

			////////////////////////////////////////////////
			List<Integer> simSubscriptionIds = new ArrayList<Integer>();
			Boolean canSetSystemSmsManagerSimId = false;

			if (!MyApp.is_google_play_version && Build.VERSION.SDK_INT >= 22) {
				SubscriptionManager subscriptionManager = SubscriptionManager.from(ImportSMSActivity.this);
				List<SubscriptionInfo> subscriptionList = subscriptionManager.getActiveSubscriptionInfoList();
				if (subscriptionList != null && subscriptionList.size() > 1) {
					canSetSystemSmsManagerSimId = true;
					for (int i = 0; i < subscriptionList.size(); i++) {
						SubscriptionInfo subscriptionInfo = subscriptionList.get(i);
						simSubscriptionIds.add(subscriptionInfo.getSubscriptionId());
					}
				}
			}

			// 0 = default SIM, -1 = random SIM, 1/2 = fixed SIM slot
			int useSimSlotId = 0;
			// An unrecognised option leaves the default SIM (0).
			if (canSetSystemSmsManagerSimId) {
				String simslot = AppSharedPrefs.getSimSlotOption(ImportSMSActivity.this);
				if (simslot.compareToIgnoreCase("default") == 0) {
					useSimSlotId = 0;
				}
				else if (simslot.compareToIgnoreCase("random") == 0) {
					useSimSlotId = -1;
				}
				else if (simslot.compareToIgnoreCase("1") == 0) {
					useSimSlotId = 1;
				}
				else if (simslot.compareToIgnoreCase("2") == 0) {
					useSimSlotId = 2;
				}
			}

			Random implicitRandom = new Random();
			////////////////////////////////////////////////
			for (int i = 0; i < groupMessages.size() && mStopNow == false; i++) {
				for (int j = 0; j < groupMessages.get(i).rawContacts.size() && mStopNow == false; j++) {
					if (groupMessages.get(i).rawContacts.get(j).unselected)
						continue;

					// mSendNo counts every selected contact, including those skipped or already
					// sent.
					mSendNo++;

					//skip oK message
					if (groupMessages.get(i).rawContacts.get(j).resultCode == -1) {
						mSentSucceed++;
						continue;
					}
					// The previous SMS result is cleared so that a pending attempt is not mistaken
					// for an old one.
					groupMessages.get(i).rawContacts.get(j).resultCode = 0;
					groupMessages.get(i).rawContacts.get(j).sendTimeStamp = null;

					String message = "";
					String emailMessage = "";
					String emailSubject = "";
					// Per-row Message and EmailMessage columns override the group templates. If
					// several columns match, the last one wins.
					for (int k = 0; k < groupMessages.get(i).columnHeaders.size(); k++) {
						String header = groupMessages.get(i).columnHeaders.get(k);
						if (header.equalsIgnoreCase("Message")) {
							message = groupMessages.get(i).rawContacts.get(j).fieldValues.get(k);
						}
						if (header.equalsIgnoreCase("EmailMessage")) {
							emailMessage = groupMessages.get(i).rawContacts.get(j).fieldValues.get(k);
						}
					}

					String sourceBody = message;
					// An empty row message falls back to the group template.
					if (sourceBody.length() <= 0) {
						sourceBody = new String(groupMessages.get(i).rawMessage);
					}

					// Each tag is replaced by a matching define first, then by a matching column.
					// replaceAll removes every {tag}, so a define hides a column with the same
					// label. quoteReplacement keeps $ and \ in values literal. For example, "Hi
					// {Name}" with column Name = "Ann" gives "Hi Ann".
					String[] allTags = CommonUtil.getAllTags(sourceBody);
					for (int k = 0; k < allTags.length; k++) {

						if (groupMessages.get(i).rawDefines.size() > 0) {
							for (int l = 0; l < groupMessages.get(i).rawDefines.size(); l++) {
								if (CommonUtil.spaceInsensitiveCompare(groupMessages.get(i).rawDefines.get(l).label, allTags[k]) == 0) {
									sourceBody = sourceBody.replaceAll("(?i)\\{" + allTags[k] + "\\}",
											Matcher.quoteReplacement(groupMessages.get(i).rawDefines.get(l).value));

								}
							}
						}

						for (int l = 0; l < groupMessages.get(i).columnHeaders.size(); l++) {
							if (CommonUtil.spaceInsensitiveCompare(groupMessages.get(i).columnHeaders.get(l), allTags[k]) == 0) {
								sourceBody = sourceBody.replaceAll("(?i)\\{" + allTags[k] + "\\}",
										Matcher.quoteReplacement(groupMessages.get(i).rawContacts.get(j).fieldValues.get(l)));
							}
						}
					}
					String smsBody = sourceBody;
					mMessageBody = smsBody;
					//////////////////////////////////////////////////////////////////
					sourceBody = emailMessage;
					if (sourceBody.length() <= 0) {
						sourceBody = new String(groupMessages.get(i).rawEmailMessage);
					}

					// A blank email template reuses the substituted SMS body.
					if (sourceBody.trim().length() == 0) {
						sourceBody = mMessageBody;
					}
					else {
						allTags = CommonUtil.getAllTags(sourceBody);
						for (int k = 0; k < allTags.length; k++) {

							if (groupMessages.get(i).rawDefines.size() > 0) {
								for (int l = 0; l < groupMessages.get(i).rawDefines.size(); l++) {
									if (CommonUtil.spaceInsensitiveCompare(groupMessages.get(i).rawDefines.get(l).label, allTags[k]) == 0) {
										sourceBody = sourceBody.replaceAll("(?i)\\{" + allTags[k] + "\\}",
												Matcher.quoteReplacement(groupMessages.get(i).rawDefines.get(l).value));
									}
								}
							}

							for (int l = 0; l < groupMessages.get(i).columnHeaders.size(); l++) {
								if (CommonUtil.spaceInsensitiveCompare(groupMessages.get(i).columnHeaders.get(l), allTags[k]) == 0) {
									sourceBody = sourceBody.replaceAll("(?i)\\{" + allTags[k] + "\\}",
											Matcher.quoteReplacement(groupMessages.get(i).rawContacts.get(j).fieldValues.get(l)));
								}
							}
						}
					}

					mEmailBody = sourceBody;
					//////////////////////////////////////////////////////////////////
					sourceBody = groupMessages.get(i).rawSubject;
					// A missing or empty subject becomes "New message".
					if (sourceBody == null || sourceBody.length() == 0) {
						sourceBody = "New message";
					}
					else {
						sourceBody = new String(sourceBody);
						// The subject reuses allTags: the email-body tags when the email template
						// is non-blank, otherwise the SMS tags. A tag found only in the subject
						// stays as written.
						for (int k = 0; k < allTags.length; k++) {
							if (groupMessages.get(i).rawDefines.size() > 0) {
								for (int l = 0; l < groupMessages.get(i).rawDefines.size(); l++) {
									if (CommonUtil.spaceInsensitiveCompare(groupMessages.get(i).rawDefines.get(l).label, allTags[k]) == 0) {
										sourceBody = sourceBody.replaceAll("(?i)\\{" + allTags[k] + "\\}",
												Matcher.quoteReplacement(groupMessages.get(i).rawDefines.get(l).value));
									}
								}
							}

							for (int l = 0; l < groupMessages.get(i).columnHeaders.size(); l++) {
								if (CommonUtil.spaceInsensitiveCompare(groupMessages.get(i).columnHeaders.get(l), allTags[k]) == 0) {
									sourceBody = sourceBody.replaceAll("(?i)\\{" + allTags[k] + "\\}",
											Matcher.quoteReplacement(groupMessages.get(i).rawContacts.get(j).fieldValues.get(l)));
								}
							}
						}
					}
					emailSubject = sourceBody;
					//////////////////////////////////////////////////////////////////
					Boolean sentSMSSuc = false;
					Boolean sentEmailSuc = false;

					int resultCode = 0;
					String errorMessage = "";

					mMessagePhoneNumber = groupMessages.get(i).rawContacts.get(j).mobile;

					// mCanSendNext is cleared before each attempt, and every path that needs no
					// wait sets it back to true. The wait loop below polls it.
					mCanSendNext = false;
					mCurrentI = i;
					mCurrentJ = j;
					// sentSMSSuc records that an SMS was attempted, not that it succeeded.
					if (mMessagePhoneNumber != null && mMessagePhoneNumber.length() > 0) {
						sentSMSSuc = true;

						//Use Message History
						if (AppSharedPrefs.getSentSMSCheckDuplicates(ImportSMSActivity.this)) {
							if (db.sentSMS_Exist(mMessagePhoneNumber, mMessageBody)) {
								mCanSendNext = true;
								groupMessages.get(i).rawContacts.get(j).resultCode = 99;
								groupMessages.get(i).rawContacts.get(j).resultMessage = "Duplicated";
								String dateTimeNowStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
								groupMessages.get(i).rawContacts.get(j).sendTimeStamp = dateTimeNowStr;
								mSentFail++;
								notifySendResult(groupMessages.get(i).rawContacts.get(j).mobile, smsBody, groupMessages.get(i).rawContacts.get(j).resultCode, groupMessages.get(i).rawContacts.get(j).resultMessage);
								Log.d("ExcelSMS", "sendMessage fail, messageNo=" + i + ",contactNo=" + j + " resultCode=" + groupMessages.get(i).rawContacts.get(j).resultCode + " errorMessage=" + groupMessages.get(i).rawContacts.get(j).resultMessage);
								continue;
							}
						}

						// Do-not-contact numbers are always checked, whatever the duplicate
						// setting. As with duplicates, the email is skipped too.
						if (db.isDNCNumber(mMessagePhoneNumber)) {
							mCanSendNext = true;
							groupMessages.get(i).rawContacts.get(j).resultCode = 98;
							groupMessages.get(i).rawContacts.get(j).resultMessage = "Blocked";
							String dateTimeNowStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
							groupMessages.get(i).rawContacts.get(j).sendTimeStamp = dateTimeNowStr;
							mSentFail++;
							notifySendResult(groupMessages.get(i).rawContacts.get(j).mobile, smsBody, groupMessages.get(i).rawContacts.get(j).resultCode, groupMessages.get(i).rawContacts.get(j).resultMessage);
							Log.d("ExcelSMS", "sendMessage fail, messageNo=" + i + ",contactNo=" + j + " resultCode=" + groupMessages.get(i).rawContacts.get(j).resultCode + " errorMessage=" + groupMessages.get(i).rawContacts.get(j).resultMessage);
							continue;
						}

					int simslot = 0;
					if (useSimSlotId == -1) {
						simslot = implicitRandom.nextInt(2) + 1;
					}
					else if (useSimSlotId > 0) {
						simslot = useSimSlotId;
					}

					groupMessages.get(i).rawContacts.get(j).simSlot = simslot;

					// These keys match the extras the sent and delivery receivers read to find the
					// contact.
					Map<String, Object> user = new HashMap<String, Object>();
					user.put("messageNo", i);
					user.put("contactNo", j);
					user.put("message", smsBody);
					// simslot is 1-based on the contact but 0-based in the list. For example,
					// option "2" stores 2 and sends with simSubscriptionIds.get(1). Slots above 0
					// only arise when at least two subscriptions were collected, so index 0 or 1
					// exists.
					if (simslot > 0) {
						simslot = simslot - 1;
						user.put("simSubscriptionId", simSubscriptionIds.get(simslot));
					}

					Boolean simsending = messageService.sendMessage(mMessagePhoneNumber, smsBody, user);
					// The account is recorded even when the send is rejected.
					MessageServiceAccount currentAccount = messageService.getCurrentAccount();
					if (currentAccount != null) {
						groupMessages.get(i).rawContacts.get(j).serviceType = String.format(Locale.US, "%d", currentAccount.getAccountType());
						groupMessages.get(i).rawContacts.get(j).serviceAccount = currentAccount.getAccount();
					}

					// A send rejected at once takes its code and text from messageService and is
					// not waited for.
					if (!simsending) {
						mCanSendNext = true;

						groupMessages.get(i).rawContacts.get(j).resultCode = messageService.getLastErrorCode();
						groupMessages.get(i).rawContacts.get(j).resultMessage = messageService.getLastError();

            					String dateTimeNowStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
						groupMessages.get(i).rawContacts.get(j).sendTimeStamp = dateTimeNowStr;
						mSentFail++;
						notifySendResult(groupMessages.get(i).rawContacts.get(j).mobile, smsBody, groupMessages.get(i).rawContacts.get(j).resultCode, groupMessages.get(i).rawContacts.get(j).resultMessage);
						Log.d("ExcelSMS", "sendMessage fail, messageNo=" + i + ",contactNo=" + j + " resultCode=" + groupMessages.get(i).rawContacts.get(j).resultCode + " errorMessage=" + groupMessages.get(i).rawContacts.get(j).resultMessage);
					}
					}
					else {
						// With no phone number there is no sent result to wait for.
						mCanSendNext = true;
					}

					//////////////////////////////////////////////////////////////////
					String mailAddress = groupMessages.get(i).rawContacts.get(j).emailaddress;
					if (mailAddress == null)
						mailAddress = "";

					mailAddress = mailAddress.trim();
					// A nonzero email code means a previous run already handled this address. It
					// is not sent again, and it only affects the totals when no SMS was attempted.
					if (groupMessages.get(i).rawContacts.get(j).sendEmailResultCode != 0)
					{
						sentEmailSuc = true;
						if (!sentSMSSuc) {
							if (groupMessages.get(i).rawContacts.get(j).sendEmailResultCode == -1)
								mSentSucceed++;
							else
								mSentFail++;
						}
					}

					if (groupMessages.get(i).rawContacts.get(j).sendEmailResultCode == 0) {
						if (mailAddress.length() > 0 && enableEmail) {
							sentEmailSuc = true;
							String username = AppSharedPrefs.getMailAccountUserName(ImportSMSActivity.this);
							String password = AppSharedPrefs.getMailAccountPassword(ImportSMSActivity.this);
							resultCode = 0;
							String srcPassword = "";

							// Email result codes: 1 missing settings, 2 password problem, 3 send
							// returned false, 4 authentication refused, 5 other exception, -1
							// sent.
							if (username.length() == 0 || password.length() == 0) {
								resultCode = 1;
								errorMessage = "Empty username or password";
							}
							else {
								try {
									srcPassword = ks.decryptString("key_mailpassword", password, ImportSMSActivity.this);
								} catch (Exception e) {
									resultCode = 2;
									errorMessage = "Failed to decrypt password";
									srcPassword = "";
									e.printStackTrace();
								}

							}

							if (srcPassword == null) {
								resultCode = 2;
								errorMessage = "empty password";
							}

							if (resultCode == 0) {
								SAMail mail = new SAMail(username, srcPassword);

								int defaultHost = AppSharedPrefs.getMailAccountType(ImportSMSActivity.this);
								// Type 0 sets only the sender and leaves host and port to SAMail.
								if (defaultHost == 0) {
									mail.setFrom(username);
								}
								else if (defaultHost == 1) {
									mail.setHost("smtp-mail.outlook.com");
									mail.setPort("587");
									mail.setFrom(username);
									mail.setEnableSSL(false);
								}
								else if (defaultHost == 2) {
									mail.setHost("smtp.sendgrid.net");
									username = AppSharedPrefs.getMailAccountMailAddress(ImportSMSActivity.this);
									if (username == null) {
										username = AppSharedPrefs.getMailAccountUserName(ImportSMSActivity.this);
									}
									mail.setFrom(username);
								}
								else {
									String hostname = AppSharedPrefs.getMailAccountHostName(ImportSMSActivity.this);
									int port = AppSharedPrefs.getMailAccountPort(ImportSMSActivity.this);
									username = AppSharedPrefs.getMailAccountMailAddress(ImportSMSActivity.this);
									if (username == null) {
										username = AppSharedPrefs.getMailAccountUserName(ImportSMSActivity.this);
									}
									Boolean enableSSL = AppSharedPrefs.getMailAccountEnableSSL(ImportSMSActivity.this);
									Boolean enableTLS = AppSharedPrefs.getMailAccountEnableTLS(ImportSMSActivity.this);

									if (hostname == null || hostname.length() == 0 || port == 0) {
										resultCode = 1;
										errorMessage = "Empty hostname or port";
									}
									else {
										mail.setHost(hostname);
										mail.setPort(String.format(Locale.US, "%d", port));
										mail.setFrom(username);
										mail.setEnableSSL(enableSSL);
										mail.setEnableTLS(enableTLS);
									}
								}

								if (resultCode == 0) {
									// One cell may hold several addresses, one per line.
									String[] toArr = mailAddress.split("[\n]");
									mail.setTo(toArr);
									mail.setSubject(emailSubject);
									mail.setBody(mEmailBody);
									try {
										if (mail.send()) {
											resultCode = -1;
										}
										else {
											resultCode = 3;
											errorMessage = "Failed to send email";
										}

									}
									catch (AuthenticationFailedException e) {
							            e.printStackTrace();
							            resultCode = 4;
										errorMessage = "Username and password are not accepted.";

							        } catch (Exception e) {
							            e.printStackTrace();
							            Log.d("ImportSMS", "e.getLocalizedMessage() = " + e.getLocalizedMessage());
							            resultCode = 5;
							            errorMessage = e.getLocalizedMessage();
							        }
								}
							}

							// The email result is stored so that a rerun does not send it again.
							groupMessages.get(i).rawContacts.get(j).sendEmailResultCode = resultCode;
							groupMessages.get(i).rawContacts.get(j).sendEmailResultMessage = errorMessage;
							// The email result drives the totals and the notification only when no
							// SMS was attempted. Otherwise the SMS outcome is what gets counted.
							if (!sentSMSSuc) {
								if (resultCode == -1)
									mSentSucceed++;
								else
									mSentFail++;

              							String dateTimeNowStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
								groupMessages.get(i).rawContacts.get(j).sendTimeStamp = dateTimeNowStr;
								notifySendResult(mailAddress, mMessageBody, resultCode, errorMessage);
							}
						}
					}

					// A contact with neither a phone number nor a usable email address gets 97.
					if (!sentSMSSuc && !sentEmailSuc) {
						groupMessages.get(i).rawContacts.get(j).resultCode = 97;
						groupMessages.get(i).rawContacts.get(j).resultMessage = "No recipient";

            					String dateTimeNowStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
						groupMessages.get(i).rawContacts.get(j).sendTimeStamp = dateTimeNowStr;

						mSentFail++;
						notifySendResult(groupMessages.get(i).rawContacts.get(j).mobile, smsBody, groupMessages.get(i).rawContacts.get(j).resultCode, groupMessages.get(i).rawContacts.get(j).resultMessage);
					}
					else if (sentSMSSuc) {
						// The pause scales with the number of SMS parts. For example, an interval
						// of 2000 for a 3-part message waits 6000 before the result poll.
						ArrayList<String> parts = SmsManager.getDefault().divideMessage(smsBody);
						if (parts != null && parts.size() > 0) {
							doSomeWork(interval * parts.size());
						}
						else {
							doSomeWork(interval);
						}

						// wait up to 120 seconds for the sent result
						for (int k = 0; k < 120; k++) {
							if (mCanSendNext)
								break;

							doSomeWork(1000);
						}
					}
				}
			}

			messageService.end();

			if (messageService.messageSentBoardcastIsRegistered()) {
				if (mStopNow == false) {//only wait when not cancelled
					// After end(), late sent results are awaited in rounds of 30000, at most one
					// round per unsent message. For example, 4 unsent allows up to 120 seconds. A
					// cancel stops the wait early.
					int unsentCount = getUnsentCount();
					if (unsentCount > 0) {
						for (int k = 0; k < unsentCount; k++) {
							if (mStopNow)
								break;

							doSomeWork(30000);
							if (getUnsentCount() == 0)
								break;
						}
					}
				}

				// The receiver is unregistered only after waiting, so results that arrive during
				// the wait are still recorded.
				messageService.unregisterMessageSentBoardcast(ImportSMSActivity.this);
			}

			if (messageService.messageDeliveryBoardcastIsRegistered()) {
				// The delivery wait runs only when delivery reports were requested and the run was
				// not cancelled. Each pass allows 30000 per undelivered message.
				if (AppSharedPrefs.getSentSMSWaitForDelivery(ImportSMSActivity.this) && mStopNow == false) {//only wait when not cancelled
					int undeliveriedCount = getUndeliveriedCount();
					if (undeliveriedCount > 0) {
						for (int k = 0; k < undeliveriedCount; k++) {
							if (mStopNow)
								break;

							doSomeWork(30000);
							if (getUndeliveriedCount() == 0)
								break;
						}
					}

					undeliveriedCount = getUndeliveriedCount();
					if (undeliveriedCount > 0) {
						for (int k = 0; k < undeliveriedCount; k++) {
							if (mStopNow)
								break;

							doSomeWork(30000);
							if (getUndeliveriedCount() == 0)
								break;
						}
					}
				}

				messageService.unregisterMessageDeliveryBoardcast(ImportSMSActivity.this);
			}

			// The semaphore is released before the recount, so a new run may start while this
			// thread finishes.
			accessSemaphore.endAccess();
			Log.d("ImportSMS", "end Semaphore Access SendThread");
			mSentSucceed = 0;
      		mSentFail = 0;
			// The totals are rebuilt from the stored results. A contact succeeds if either its SMS
			// or its email code is -1, and fails if either is nonzero. A contact with both codes
			// at 0 is counted in neither. For example, SMS 99 with email -1 counts as a success.
			for (int i = 0; i < groupMessages.size(); i++) {
				for (int j = 0; j < groupMessages.get(i).rawContacts.size(); j++) {
					if (groupMessages.get(i).rawContacts.get(j).unselected)
						continue;

					if (groupMessages.get(i).rawContacts.get(j).resultCode == -1
							||
						groupMessages.get(i).rawContacts.get(j).sendEmailResultCode == -1) {
						mSentSucceed++;
					}
					else {
						if (groupMessages.get(i).rawContacts.get(j).resultCode != 0 ||
								groupMessages.get(i).rawContacts.get(j).sendEmailResultCode != 0)
							mSentFail++;
					}
				}
			}

			clearStates();
			msg = new Message();
	        // Message 6 is posted after clearStates, at the end of every run that got the
	        // semaphore.
	        msg.what = 6;
	        mHandler.sendMessage(msg);
		}
	}
	////////////////////////////////////////////////////
}
