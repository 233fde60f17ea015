package com.quasavo.excelsms;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Message;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.TextView;
import com.quasavo.excelsms.listener.LicenseListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class ImportSMSActivity extends BaseActivity implements LicenseListener{

    private TextView mNoteTextView;
	private String mFilePath;
	private String mImportFileName;
	private Boolean mIsSent;
	private int mRecipientsCount;
	private int mRecipientsSelectedCount;
	private int mSentSucceed;
	private int mSentFail;
	private Boolean mIsSaved;
	
	
	private int mMessagesCount;
	private int mRowNo;
	private int mSpeedPerMessage; //ms
	private int mTotalElapsedSeconds;
	
	//user has clicked Stop button
	private Boolean mStopNow;
	
	private int mRowNum;
	
	
    @Override
    public void onDestroy() {
        super.onDestroy();
        MainListener.getInstance().unRegistLicenseListListener(this);
    }
    
    @Override
    public void onLicenseChanged() {
    	if (mNoteTextView == null){
    		return;
    	}
    	if (MyApp.hasUpgradedToProFeature && MyApp.upgradedToPro){
    		mNoteTextView.setText("");
    	}else{
    		String strMsg = this.getString(R.string.note_lite_limit_click_here);
    		mNoteTextView.setText( String.format(strMsg, MyApp.LITE_RECIPIENT_MAXCOUNT) );
    	}
    }
	
	public Boolean restoreStates(){
		String strDefaultExportFolder = AppSharedPrefs.getDefaultExportFolder(ImportSMSActivity.this);
        File aryFile = new File(strDefaultExportFolder, "importsms_states.dat");
        if (!aryFile.exists()){
        	return false;
        }

        ArrayList<RawGroupSMSObject> rawGroups = new ArrayList<RawGroupSMSObject>();

        /**restore contents**/
        FileInputStream fis;
        ObjectInputStream ois;
        try {
            fis = new FileInputStream(aryFile);
            ois = new ObjectInputStream(fis);
            rawGroups = (ArrayList<RawGroupSMSObject>) ois.readObject();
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
            Log.d("ImportSMS", "restore states ok, import filename = " + mImportFileName);
            Log.d("ImportSMS", "mSpeedPerMessage=" + mSpeedPerMessage);
            Log.d("ImportSMS", "mMessagesCount=" + mMessagesCount);
            Log.d("ImportSMS", "mIsSent=" + mIsSent);
            Log.d("ImportSMS", "mSentSucceed=" + mSentSucceed);
            Log.d("ImportSMS", "mSentFail=" + mSentFail);
            Log.d("ImportSMS", "mIsSaved=" + mIsSaved);
            
            //retrieve every send result
            List<SMSSendResultObject> results = ExcelSMSDBHelper.Shared(ImportSMSActivity.this).fetchAllSendResults(-1L);
    		if (results != null){
    			for (int i = 0; i < results.size(); i++){
    				SMSSendResultObject result = results.get(i);
    				int nGroupMessageNo = result.mGroupMessageNo;
    				int nRowNo = result.mRowNo;
    				if (nGroupMessageNo < rawGroups.size() && 
    				    nRowNo < rawGroups.get(nGroupMessageNo).rawContacts.size()){
    					rawGroups.get(nGroupMessageNo).rawContacts.get(nRowNo).resultCode = result.mResult;
    					rawGroups.get(nGroupMessageNo).rawContacts.get(nRowNo).serviceType = result.mServiceType;
    					rawGroups.get(nGroupMessageNo).rawContacts.get(nRowNo).serviceAccount = result.mServiceAccount;
    					rawGroups.get(nGroupMessageNo).rawContacts.get(nRowNo).sendTimeStamp = result.mSendTimeStamp; 
    				}
    			}
    		}
            
            
            if (rawGroups != null){
                MyApp.setGroupMessages(rawGroups);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        
        return false;
	}
	
	class CalculateMessagesThread extends Thread{
		public void run(){
		    mRowNum = mRecipientsSelectedCount;
    		Message msg = new Message();
            msg.what = 10;
            msg.arg1 = mRowNum;
            mHandler.sendMessage(msg);
            
            calMessagesCount();
            
            msg = new Message();
            msg.what = 12;
            mHandler.sendMessage(msg);
		}
		public void calMessagesCount(){
			mMessagesCount = 0;
			mTotalElapsedSeconds = 0;
			mRowNo = 0;
			ArrayList<RawGroupSMSObject> rawGroups = MyApp.getGroupMessages();
	        for (int i = 0; i < rawGroups.size(); i++){
	        	String strMessage = rawGroups.get(i).rawMessage;
	        	String[] arrayAllTags = CommonUtil.getAllTags(strMessage);
	        	for (int j = 0; j < rawGroups.get(i).rawContacts.size(); j++){
	        		//skip sent records
	        		if (rawGroups.get(i).rawContacts.get(j).resultCode == -1){
	        			continue;
	        		}
	        		
	        		//skip unselected records
	        		if( rawGroups.get(i).rawContacts.get(j).unselected == true){
    					continue;
    				}
	        		
	        		String strMobile = rawGroups.get(i).rawContacts.get(j).mobile;
	        		if (strMobile == null || strMobile.length() == 0){
	        			continue;
	        		}
        		
	        		if (mStopNow == true){
			        	break;
			        }
			        
	        		mRowNo++;
	        		Message msg = new Message();
                    msg.what = 11;
                    msg.arg1 = mRowNo;
                    mHandler.sendMessage(msg);
	        		
	        		String strParsedMessageBody = "";
	        		for (int col = 0; col < rawGroups.get(i).columnHeaders.size(); col++){
	        			if (rawGroups.get(i).columnHeaders.get(col).equalsIgnoreCase("Message")){
	        				strParsedMessageBody = rawGroups.get(i).rawContacts.get(j).fieldValues.get(col);
	        			}
        			}
	        		String[] arrayTags;
	        		if (strParsedMessageBody.length() > 0){
	        			arrayTags = CommonUtil.getAllTags(strParsedMessageBody);
	        		}else{
	        			strParsedMessageBody = strMessage;
	        			arrayTags = arrayAllTags;
	        		}
	        		
	        		for (int k = 0; k < arrayTags.length; k++){
	        			if (rawGroups.get(i).rawDefines.size() > 0){
	        				for (int l = 0; l < rawGroups.get(i).rawDefines.size(); l++){
	        					if (CommonUtil.spaceInsensitiveCompare(rawGroups.get(i).rawDefines.get(l).label, arrayTags[k]) == 0){
	        						//has subsituted for rustom values, case insensitive
		        					String strReplaceFrom = "(?i)\\{" + arrayTags[k] + "\\}";
									String strReplaceTo = Matcher.quoteReplacement(rawGroups.get(i).rawDefines.get(l).value);
		        					strParsedMessageBody = strParsedMessageBody.replaceAll(strReplaceFrom, strReplaceTo);
	        					}
	        				}
	        			}
	        			
	        			for (int l = 0; l < rawGroups.get(i).columnHeaders.size(); l++){
	        				if (CommonUtil.spaceInsensitiveCompare(rawGroups.get(i).columnHeaders.get(l), arrayTags[k]) == 0){
	        					//has subsituted for field values
	        					String strReplaceFrom = "(?i)\\{" + arrayTags[k] +  "\\}";
	        					String strReplaceTo = Matcher.quoteReplacement( rawGroups.get(i).rawContacts.get(j).fieldValues.get(l));
	        					strParsedMessageBody = strParsedMessageBody.replaceAll(strReplaceFrom, strReplaceTo); //case insensitive
	        				}
	        			}
	        		}

	        		SmsManager smsmgr = SmsManager.getDefault();
		        	ArrayList<String> list = smsmgr.divideMessage(strParsedMessageBody);
		        	mMessagesCount += list.size();
	        	}
	        }//end of groups
	        
	        double fSpeedPerMessage = AppSharedPrefs.getSMSTransmissionSpeed(ImportSMSActivity.this);
	        mSpeedPerMessage = (int)(1000.0 * fSpeedPerMessage + 0.9);
	        mTotalElapsedSeconds = (int)(mMessagesCount * fSpeedPerMessage + 0.9);
		}
	}
	
	private class MyHTTPD extends NanoHTTPD {
		private static final String TAG = "MyHTTPD";

		public MyHTTPD() throws IOException {
			super(8081);
		}
		
		@Override
		public Response serve(IHTTPSession session) {
			String msg = "";
			Collections.unmodifiableMap(session.getHeaders());
			String uri = session.getUri();
			Log.d(TAG, "uri=" + uri);
			final String mime = "text/html";
			
			WifiManager wifiMan = (WifiManager)ImportSMSActivity.this.getApplicationContext().getSystemService(
			          Context.WIFI_SERVICE);
			    WifiInfo wifiInf = wifiMan.getConnectionInfo();
			    int ipAddress = wifiInf.getIpAddress();
			    String ipaddr = String.format(
			            "http://%d.%d.%d.%d:%d",
			            (ipAddress & 0xff),
			            (ipAddress >> 8 & 0xff),
			            (ipAddress >> 16 & 0xff),
			            (ipAddress >> 24 & 0xff),
			            8081);
			    

			if ( uri.equalsIgnoreCase("/upload") ) {
				Boolean bUploadOK = false;
				Map<String, String> files = new HashMap<String, String>();
				try {
					session.parseBody(files);
					for(String key : files.keySet()){
						String strOrigFilename = session.getParms().get(key);
						String fsFilename = files.get(key);
			            Log.d(TAG, "origFileName=" + strOrigFilename);
			            Log.d(TAG, "fsFileName=" + fsFilename);
			            
			            String strDefaultExportFolder = AppSharedPrefs.getDefaultExportFolder(ImportSMSActivity.this);
			            File aryFile = new File(strDefaultExportFolder);
			            
			            //keep only the file name so the upload stays inside the export folder
			            if (strOrigFilename != null){
			            	strOrigFilename = new File(strOrigFilename).getName();
			            }
			            strOrigFilename = CommonUtil.ununsedFileNameInPath(strOrigFilename, aryFile);
			            aryFile = new File(aryFile, strOrigFilename);
			            aryFile.delete();
			            
			            if ( CommonUtil.copyFile(fsFilename, aryFile.getAbsolutePath())) {
			            	bUploadOK = true;
			            	//import messages to sms
			            	Message message = new Message();
			    			message.what = 15;
			    			message.obj = aryFile.getAbsolutePath();
			    			mHandler.sendMessage(message);
			            }
					}
				} catch(IOException ioe) {
					ioe.printStackTrace();
				} catch(ResponseException re) {
					re.printStackTrace();
				}
				if (bUploadOK){
					String strUploadOKMsg = ImportSMSActivity.this.getString(R.string.wifi_upload_ok);
					strUploadOKMsg = String.format(strUploadOKMsg, Build.MODEL);
					String strHomeHint = "Home";
					String strHomeLink = String.format("<A href=\"%s\">%s</A>", ipaddr, strHomeHint);
					msg = "<html><head><meta http-equiv='content-type' content='" + mime + "; charset=UTF-8'/>" + 
				"<title>Import Contacts</title>" + 
			     "</head><body>" +
				"<table border=\"0\"  cellspacing=\"10\" cellpadding=\"1\" width=\"100%%\" style=\"MARGIN-TOP: 20px;\" >"+
				"<tr><td align=\"center\" style=\"FONT-SIZE: 16px; FONT-FAMILY: Arial,Helvetica,sans-serif; color:blue\">" +
				strUploadOKMsg + "</td>" + 
				"<tr><td align=\"center\" style=\"FONT-SIZE: 16px; FONT-FAMILY: Arial,Helvetica,sans-serif; color:black\">" +
				strHomeLink + 
				"</td>" +
				"</table>" +
			     "</body></html>";
				return new Response(msg );
				}
				
				String strInvalidFilenameMsg = ImportSMSActivity.this.getString(R.string.wifi_upload_invalid_filename);
				String strRetryMsg = ImportSMSActivity.this.getString(R.string.wifi_upload_retry);
				strRetryMsg = String.format(strRetryMsg, ipaddr);
				String strInvalidFilenameTableRows = "<tr><td align=\"center\" style=\"FONT-SIZE: 16px; FONT-FAMILY: Arial,Helvetica,sans-serif; color:red\">" +
						strInvalidFilenameMsg + "</td><tr><td align=\"center\" style=\"FONT-SIZE: 16px; FONT-FAMILY: Arial,Helvetica,sans-serif; \">" +
						   strRetryMsg + "</td></table>";
				msg = "<html><head><meta http-equiv='content-type' content='" + mime + "; charset=UTF-8'/>" +
					     "<title>Import Contacts</title>" +
					     "</head><body>" +
						"<table border=\"0\"  cellspacing=\"10\" cellpadding=\"1\" width=\"100%%\" style=\"MARGIN-TOP: 20px;\" >" +
						strInvalidFilenameTableRows +
					     "</body></html>";
				return new Response(msg );
				
			}
			String strUploadIntro = ImportSMSActivity.this.getString(R.string.wifi_upload_note);
			String strSubmitForm = "<input type='file' name='file' size=40> <br> <br> <input type='submit' name='Submit' value='%s'>";
			strSubmitForm = String.format(strSubmitForm, ImportSMSActivity.this.getString(R.string.tab_import));
			msg = "<html><head><meta http-equiv='content-type' content='" + mime + "; charset=UTF-8'/>" + 
					     "<title>Import Contacts</title>" +
					"</head><body>" +
					 "<table border=\"0\"  cellspacing=\"10\" cellpadding=\"1\" width=\"100%%\" style=\"MARGIN-TOP: 20px;\" >"+
					 "<tr><td align=\"center\" style=\"FONT-SIZE: 16px; FONT-FAMILY: Arial,Helvetica,sans-serif; \">" +
					 strUploadIntro + "</td><tr><td align=\"center\"><form name='form' method='post' action='upload' enctype='multipart/form-data'>" +
					 strSubmitForm +
					 "</td></table></body></html>";
			return new Response(msg );
		} //end of serving
		
		@SuppressWarnings({"deprecation", "unused" })
		private Response createResponse(Response.Status status, String mimeType, String content) {
        Response res = new Response(status, mimeType, content);
        res.addHeader("Accept-Ranges", "bytes");
			return res;
		}
	} //end of MyHTTPD

}
