package com.quasavo.excelsms.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.TextView;
import android.widget.Toast;
import com.quasavo.excelsms.AppSharedPrefs;
import com.quasavo.excelsms.CommonUtil;
import com.quasavo.excelsms.ExcelSMSDBHelper;
import com.quasavo.excelsms.MainListener;
import com.quasavo.excelsms.MyApp;
import com.quasavo.excelsms.NanoHTTPD;
import com.quasavo.excelsms.R;
import com.quasavo.excelsms.RawGroupSMSObject;
import com.quasavo.excelsms.SMSSendResultObject;
import com.quasavo.excelsms.listener.LicenseListener;
import com.quasavo.excelsms.listener.RewardAdListener;
import com.quasavo.excelsms.sendplugin.IBinarySendMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class ImportSMSFragment extends Fragment implements LicenseListener, RewardAdListener {
    public final static String TAG = ImportSMSFragment.class.getSimpleName();
    private class MyHTTPD extends NanoHTTPD {
        private static final String TAG = "MyHTTPD";

        public MyHTTPD() throws IOException {
            super(8081);
        }

        @Override
        public Response serve(IHTTPSession session) {
            Collections.unmodifiableMap(session.getHeaders());
            String uri = session.getUri();
            Log.d(TAG, "uri=" + uri);
            // Home page URL built from the device's Wi-Fi IP address
            WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            int ipAddr = wifiManager.getConnectionInfo().getIpAddress();
            String ipAddrFormat = "http://%d.%d.%d.%d:%d";
            String homeLink = String.format(ipAddrFormat, ipAddr & 0xFF, (ipAddr >> 8) & 0xFF, (ipAddr >> 16) & 0xFF, (ipAddr >> 24) & 0xFF, 8081);
            if (uri.equalsIgnoreCase("/upload")) {
                String fsFileName;
                String origFileName;
                Boolean saved = false;
                Map<String, String> files = new HashMap<String, String>();
                try {
                    session.parseBody(files);
                    for (String parm : files.keySet()) {
                        origFileName = session.getParms().get(parm);
                        fsFileName = files.get(parm);
                        Log.d(TAG, "origFileName=" + origFileName);
                        Log.d(TAG, "fsFileName=" + fsFileName);
                        String shared_folder = AppSharedPrefs.getDefaultExportFolder(getActivity());
                        File dir = new File(shared_folder);
                        String unusedName = CommonUtil.ununsedFileNameInPath(origFileName, dir);
                        File newFile = new File(dir, unusedName);
                        if (!isInsideFolder(dir, newFile)) {
                            Log.d(TAG, "rejected file name " + origFileName);
                            continue;
                        }
                        newFile.delete();
                        if (CommonUtil.copyFile(fsFileName, newFile.getAbsolutePath())) {
                            saved = true;
                            Message m = new Message();
                            m.what = 15;
                            m.obj = newFile.getAbsolutePath();
                            mHandler.sendMessage(m);

                        }
                    }
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                } catch (ResponseException re) {
                    re.printStackTrace();
                }
                if (saved == true) {
                    String uploadOk = String.format(getString(R.string.wifi_upload_ok), Build.MODEL);
                    homeLink = String.format("<A href=\"%s\">Home</A>", homeLink);
                    String html = "<html><head><meta http-equiv='content-type' content='text/html; charset=UTF-8'/><title>Import Contacts</title></head><body><table border=\"0\"  cellspacing=\"10\" cellpadding=\"1\" width=\"100%%\" style=\"MARGIN-TOP: 20px;\" >" +
                            "<tr><td align=\"center\" style=\"FONT-SIZE: 16px; FONT-FAMILY: Arial,Helvetica,sans-serif; color:blue\">" + uploadOk + "</td>" +
                            "<tr><td align=\"center\" style=\"FONT-SIZE: 16px; FONT-FAMILY: Arial,Helvetica,sans-serif; color:black\">" + homeLink + "</td></table></body></html>";
                    return new Response(html);
                } else {
                    String invalidName = getString(R.string.wifi_upload_invalid_filename);
                    String retry = getString(R.string.wifi_upload_retry);
                    retry = String.format(retry, homeLink);
                    String html = "<html><head><meta http-equiv='content-type' content='text/html; charset=UTF-8'/><title>Import Contacts</title></head><body><table border=\"0\"  cellspacing=\"10\" cellpadding=\"1\" width=\"100%%\" style=\"MARGIN-TOP: 20px;\" >" +
                            "<tr><td align=\"center\" style=\"FONT-SIZE: 16px; FONT-FAMILY: Arial,Helvetica,sans-serif; color:red\">" + invalidName + "</td>" +
                            "<tr><td align=\"center\" style=\"FONT-SIZE: 16px; FONT-FAMILY: Arial,Helvetica,sans-serif; \">" + retry + "</td></table></body></html>";
                    return new Response(html);
                }
            } else {
                String note = getString(R.string.wifi_upload_note);
                String form = "<input type='file' name='file' size=40> <br> <br> <input type='submit' name='Submit' value='%s'>";
                form = String.format(form, getString(R.string.tab_import));
                String html = "<html><head><meta http-equiv='content-type' content='text/html; charset=UTF-8'/><title>Import Contacts</title></head><body><table border=\"0\"  cellspacing=\"10\" cellpadding=\"1\" width=\"100%%\" style=\"MARGIN-TOP: 20px;\" >" +
                        "<tr><td align=\"center\" style=\"FONT-SIZE: 16px; FONT-FAMILY: Arial,Helvetica,sans-serif; \">" + note + "</td>" +
                        "<tr><td align=\"center\"><form name='form' method='post' action='upload' enctype='multipart/form-data'>" + form + "</td></table></body></html>";
                return new Response(html);
            }
        }

        private boolean isInsideFolder(File dir, File file) throws IOException {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        }

        private Response createResponse(Response.Status status, String mimeType, String message) {
            Response res = new Response(status, mimeType, message);
            res.addHeader("Accept-Ranges", "bytes");
            return res;
        }
    }

    class LoadThread extends Thread {
        public void importFailed(String message) {
            Message m = new Message();
            m.what = 100;
            m.obj = message;
            mHandler.sendMessage(m);
        }
    }

    class CalculateMessagesThread extends Thread {
        public void calMessagesCount() {
            mMessagesCount = 0;
            mTotalElapsedSeconds = 0;
            mRowNo = 0;
            ArrayList<RawGroupSMSObject> groupMessages = MyApp.getGroupMessages();
            for (int i = 0; i < groupMessages.size(); i++) {
                String[] all_tags = CommonUtil.getAllTags(groupMessages.get(i).rawMessage);
                for (int j = 0; j < groupMessages.get(i).rawContacts.size(); j++) {
                    if (groupMessages.get(i).rawContacts.get(j).resultCode == -1)
                        continue;
                    if (groupMessages.get(i).rawContacts.get(j).unselected == true)
                        continue;
                    String mobile = groupMessages.get(i).rawContacts.get(j).mobile;
                    if (mobile == null || mobile.length() == 0)
                        continue;
                    if (mStopNow) break;
                    mRowNo++;
                    Message m = new Message();
                    m.what = 11;
                    m.arg1 = mRowNo;
                    mHandler.sendMessage(m);
                    String msg_content = "";
                    for (int k = 0; k < groupMessages.get(i).columnHeaders.size(); k++) {
                        if (groupMessages.get(i).columnHeaders.get(k).equalsIgnoreCase("Message")) {
                            msg_content = groupMessages.get(i).rawContacts.get(j).fieldValues.get(k);
                        }
                    }
                    String[] msg_tags;
                    if (msg_content.length() > 0) {
                        msg_tags = CommonUtil.getAllTags(msg_content);
                    } else {
                        msg_tags = all_tags;
                        msg_content = groupMessages.get(i).rawMessage;
                    }
                    String content = msg_content;
                    for (int k = 0; k < msg_tags.length; k++) {
                        if (groupMessages.get(i).rawDefines.size() > 0) {
                            for (int n = 0; n < groupMessages.get(i).rawDefines.size(); n++) {
                                if (CommonUtil.spaceInsensitiveCompare(groupMessages.get(i).rawDefines.get(n).label, msg_tags[k]) == 0) {
                                    content = content.replaceAll("(?i)\\{" + msg_tags[k] + "\\}", Matcher.quoteReplacement(groupMessages.get(i).rawDefines.get(n).value));
                                }
                            }
                        }
                        for (int n = 0; n < groupMessages.get(i).columnHeaders.size(); n++) {
                            if (CommonUtil.spaceInsensitiveCompare(groupMessages.get(i).columnHeaders.get(n), msg_tags[k]) == 0) {
                                content = content.replaceAll("(?i)\\{" + msg_tags[k] + "\\}", Matcher.quoteReplacement(groupMessages.get(i).rawContacts.get(j).fieldValues.get(n)));
                            }
                        }
                    }
                    ArrayList<String> divMsgs = SmsManager.getDefault().divideMessage(content);
                    mMessagesCount += divMsgs.size();
                }
            }
            double sms_speed = AppSharedPrefs.getSMSTransmissionSpeed(getActivity());
            mSpeedPerMessage = (int) (1000 * sms_speed + 0.9);
            mTotalElapsedSeconds = (int) (mMessagesCount * sms_speed + 0.9);
        }

        @Override
        public void run() {

            mRowNum = mRecipientsSelectedCount;
            Message m = new Message();
            m.what = 10;
            m.arg1 = mRowNum;
            mHandler.sendMessage(m);
            calMessagesCount();
            m = new Message();
            m.what = 12;
            mHandler.sendMessage(m);
        }
    }

    class SendServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mSendService = IBinarySendMessage.Stub.asInterface(service);
            Log.d("ImportSMSActivity", "classname=" + name + " service connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mSendService = null;
            Log.d("ImportSMSActivity", "classname=" + name + " service disconnected");
        }

    }
    private IBinarySendMessage mSendService;

    private int mRecipientsCount;
    private int mRecipientsSelectedCount;
    private int mRowNum;
    private int mRowNo;
    private int mMessagesCount;
    private int mTotalElapsedSeconds;
    private int mSpeedPerMessage;
    private int mSentSucceed;
    private int mSentFail;
    private Boolean mStopNow;
    private Boolean mIsSent;
    private Boolean mIsSaved;
    private String mImportFileName;
    private String mFilePath;
    public void saveStates() {
        String defaultFolder = AppSharedPrefs.getDefaultExportFolder(getActivity());
        File file = new File(defaultFolder, "importsms_states.dat");
        file.delete();

        ArrayList<RawGroupSMSObject> groupMessages = MyApp.getGroupMessages();
        try {
            FileOutputStream fos = new FileOutputStream(file);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(groupMessages);
            oos.writeObject(mSpeedPerMessage);
            oos.writeObject(mFilePath);
            oos.writeObject(mImportFileName);
            oos.writeObject(mMessagesCount);
            oos.writeObject(mTotalElapsedSeconds);
            oos.writeObject(mIsSent.booleanValue());
            oos.writeObject(mRecipientsCount);
            oos.writeObject(mRecipientsSelectedCount);
            oos.writeObject(mSentSucceed);
            oos.writeObject(mSentFail);
            oos.writeObject(mIsSaved.booleanValue());
            oos.close();
            Log.d(TAG, "mSpeedPerMessage=" + mSpeedPerMessage);
            Log.d(TAG, "mMessagesCount=" + mMessagesCount);
            Log.d(TAG, "mIsSent=" + mIsSent);
            Log.d(TAG, "mSentSucceed=" + mSentSucceed);
            Log.d(TAG, "mSentFail=" + mSentFail);
            Log.d(TAG, "mIsSaved="+mIsSaved);
            Log.d(TAG, "save states to " + file.getAbsolutePath());
            ExcelSMSDBHelper.Shared(getActivity()).deleteTask(-1);
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
        }
    }

    public void clearStates() {
    	if(getActivity()==null) return;
        String defaultFolder = AppSharedPrefs.getDefaultExportFolder(getActivity());
        File file = new File(defaultFolder, "importsms_states.dat");
        file.delete();
    }

    public static Boolean needRestoreStates(Context context) {
        String defaultFolder = AppSharedPrefs.getDefaultExportFolder(context);
        File file = new File(defaultFolder, "importsms_states.dat");
        if (file.exists()) {
            return true;
        } else {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    public Boolean restoreStates() {

        Boolean result = false;
        String defaultFolder = AppSharedPrefs.getDefaultExportFolder(getActivity());
        File file = new File(defaultFolder, "importsms_states.dat");
        if (file.exists() == false) return result;

        ArrayList<RawGroupSMSObject> groupMessages = new ArrayList<RawGroupSMSObject>();

        try {
            FileInputStream fis = new FileInputStream(file);
            ObjectInputStream ois = new ObjectInputStream(fis);
            groupMessages = (ArrayList<RawGroupSMSObject>) ois.readObject();
            mSpeedPerMessage = (Integer) ois.readObject();
            mFilePath = (String) ois.readObject();
            mImportFileName = (String) ois.readObject();
            mMessagesCount = (Integer) ois.readObject();
            mTotalElapsedSeconds = (Integer) ois.readObject();
            mIsSent = (Boolean) ois.readObject();
            mRecipientsCount = (Integer) ois.readObject();
            mRecipientsSelectedCount = (Integer) ois.readObject();
            mSentSucceed = (Integer) ois.readObject();
            mSentFail = (Integer) ois.readObject();
            mIsSaved = (Boolean) ois.readObject();
            ois.close();
            Log.d(TAG, "restore states ok, import filename = " + mImportFileName);
            Log.d(TAG, "mSpeedPerMessage=" + mSpeedPerMessage);
            Log.d(TAG, "mMessagesCount=" + mMessagesCount);
            Log.d(TAG, "mIsSent=" + mIsSent);
            Log.d(TAG, "mSentSucceed=" + mSentSucceed);
            Log.d(TAG, "mSentFail=" + mSentFail);
            Log.d(TAG,"mIsSaved="+mIsSaved);
            List<SMSSendResultObject> resutls = ExcelSMSDBHelper.Shared(getActivity()).fetchAllSendResults(-1);
            if (resutls != null) {
                for (int i = 0; i < resutls.size(); i++) {
                    SMSSendResultObject rowResult = resutls.get(i);
                    int groupNo = rowResult.mGroupMessageNo;
                    int rowNo = rowResult.mRowNo;
                    if (groupNo >= groupMessages.size())
                        continue;
                    if (rowNo >= groupMessages.get(groupNo).rawContacts.size())
                        continue;
                    groupMessages.get(groupNo).rawContacts.get(rowNo).resultCode = rowResult.mResult;
                    groupMessages.get(groupNo).rawContacts.get(rowNo).serviceType = rowResult.mServiceType;
                    groupMessages.get(groupNo).rawContacts.get(rowNo).serviceAccount = rowResult.mServiceAccount;
                    groupMessages.get(groupNo).rawContacts.get(rowNo).sendTimeStamp = rowResult.mSendTimeStamp;
                }
            }
            if (groupMessages != null) {
                MyApp.setGroupMessages(groupMessages);
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public void onLicenseChanged() {
        if(mNoteTextView==null) return;
        if(MyApp.hasUpgradedToProFeature && MyApp.upgradedToPro){
            mNoteTextView.setText("");
        }else{
            String note = getString(R.string.note_lite_limit_click_here);
            if (MyApp.is_whitelabel_app) {
				mNoteTextView.setText(String.format(note, MyApp.LITE_RECIPIENT_MAXCOUNT));
			} else {
				mNoteTextView.setText(String.format(note, AppSharedPrefs.getTotalSMSLimit(getActivity())));
			}
        }
    }

    private void loadRewardAD() {
        if(MyApp.adPresentHelper==null) return;
        mDialog = new ProgressDialog(new ContextThemeWrapper(getActivity(), R.style.DialogTheme));
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setMessage(getString(R.string.loading_reward_ad));
        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        if(getActivity()!=null && !getActivity().isFinishing()) {
            mDialog.show();
            MyApp.adPresentHelper.loadRewardAD(0,getActivity(),this);
        }
    }
    @Override
	public void onADRewardSuccess() {
		int success_smslimit = AppSharedPrefs.getSuccessSMSLimit(getActivity());
		success_smslimit += 200;
		AppSharedPrefs.setSuccessSMSLimit(getActivity(), success_smslimit);
	}
    @Override
	public void onADRewardFailed() {
    	if(mDialog!=null && getActivity()!=null && !getActivity().isFinishing()) mDialog.dismiss();
		mDialog=null;
        String str = getString(R.string.load_reward_video_failed);
        Toast.makeText(getActivity(), str, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onADRewardLoaded() {
		if(mDialog!=null && getActivity()!=null && !getActivity().isFinishing()) mDialog.dismiss();
		mDialog=null;
	}
	@Override
	public void onADRewardClose() {
		String note = getString(R.string.note_lite_limit_click_here);
		if(mNoteTextView!=null) {
            if(MyApp.is_whitelabel_app){
                mNoteTextView.setText(String.format(note, MyApp.LITE_RECIPIENT_MAXCOUNT));
            }else{
                mNoteTextView.setText(String.format(note, AppSharedPrefs.getTotalSMSLimit(getActivity())));
            }
		}
	}
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView");
        MainListener.getInstance().unRegistLicenseListListener(this);
    }
    private ProgressDialog mDialog;
    private TextView mNoteTextView;
}
