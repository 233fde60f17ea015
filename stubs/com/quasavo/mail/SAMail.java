// Stands in for the maker's SMTP mail sender: hands the message on to JavaMail. Without setHost/setPort
// it uses Gmail (smtp.gmail.com:465, SSL); STARTTLS is on unless setEnableTLS(false).
package com.quasavo.mail;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class SAMail {
    private static final String TAG = "SAMail";

    private String mUser;
    private String mPassword;
    private String mHost = "smtp.gmail.com";
    private String mPort = "465";
    private boolean mEnableSSL = true;
    private boolean mEnableTLS = true;
    private String mFrom;
    private String[] mTo;
    private String mSubject = "";
    private String mBody = "";

    public SAMail(String user, String password) {
        mUser = user;
        mPassword = password;
    }

    public void setHost(String host) {
        mHost = host;
    }

    public void setPort(String port) {
        mPort = port;
    }

    public void setEnableSSL(boolean enable) {
        mEnableSSL = enable;
    }

    public void setEnableTLS(boolean enable) {
        mEnableTLS = enable;
    }

    public void setFrom(String from) {
        mFrom = from;
    }

    public void setTo(String[] to) {
        mTo = to;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    public void setBody(String body) {
        mBody = body;
    }

    // Sends a plain-text mail: true = sent, false = no sender or recipient; a refused login throws
    // AuthenticationFailedException, other failures MessagingException.
    public boolean send() throws MessagingException {
        List<InternetAddress> to = new ArrayList<InternetAddress>();
        if (mTo != null) {
            for (String address : mTo) {
                if (address != null && address.trim().length() > 0)
                    to.add(new InternetAddress(address.trim()));
            }
        }
        if (mFrom == null || mFrom.trim().length() == 0 || to.isEmpty())
            return false;

        Properties props = new Properties();
        props.put("mail.smtp.host", mHost);
        props.put("mail.smtp.port", mPort);
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.ssl.enable", String.valueOf(mEnableSSL));
        props.put("mail.smtp.starttls.enable", String.valueOf(mEnableTLS));
        props.put("mail.smtp.connectiontimeout", "30000");
        props.put("mail.smtp.timeout", "30000");
        Session session = Session.getInstance(props);

        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(mFrom.trim()));
        message.setRecipients(Message.RecipientType.TO, to.toArray(new InternetAddress[0]));
        message.setSubject(mSubject, "UTF-8");
        message.setText(mBody, "UTF-8");
        message.setSentDate(new Date());

        Transport transport = session.getTransport("smtp");
        try {
            transport.connect(mHost, Integer.parseInt(mPort.trim()), mUser, mPassword);
            transport.sendMessage(message, message.getAllRecipients());
        } finally {
            transport.close();
        }
        Log.d(TAG, "sent to " + to.size() + " recipient(s) via " + mHost);
        return true;
    }
}
