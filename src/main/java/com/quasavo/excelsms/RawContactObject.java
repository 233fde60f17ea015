package com.quasavo.excelsms;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One recipient row of an imported group message: the mobile, the cell values (aligned with the
 * group's columnHeaders) and the send, delivery, e-mail, pre-message and reply results. Result
 * codes: 0 not sent yet, -1 success, anything else a failure.
 */
public class RawContactObject implements Serializable {
    public String mobile;
    public String emailaddress;
    public ArrayList<String> fieldValues = new ArrayList<String>();
    public boolean unselected;

    public int resultCode;
    public String resultMessage;
    public String sendTimeStamp;
    public int sendPlugin;
    public String serviceType;
    public String serviceAccount;
    public int simSlot;

    public int deliveryResultCode;
    public String deliveryResultMessage;
    public String deliveryTimeStamp;

    public int sendEmailResultCode;
    public String sendEmailResultMessage;

    public int preMessageIndex;
    public String preMessage;
    public int preResultCode;
    public String preResultMessage;
    public String preSendTimeStamp;

    public String replyTime;
    public String replyMessage;
}
