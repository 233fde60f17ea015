/*
 * Client side of the binder calls to a plugin's send service. asInterface returns the local
 * implementation when the binder lives in this process. Otherwise it wraps the binder in Proxy,
 * which writes each call into a Parcel, runs transact and reads the reply. The descriptor and both
 * transaction codes must match what the plugin's service expects.
 */
package com.quasavo.excelsms.sendplugin;

import android.app.PendingIntent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The interface a group-SMS plugin app serves (the form AIDL compiles to). The plugin sends the
 * SMS with its own SmsManager and fires the given PendingIntents with the sent and delivery
 * results, so they reach this app's receivers.
 */
public interface IBinarySendMessage extends IInterface {

    /** True when the plugin holds the SEND_SMS permission. */
    boolean checkPermission() throws RemoteException;

    /** 0 when the SMS was handed to the plugin's SmsManager, else an SmsManager error code. */
    int sendMessage(String phoneNumber, String message, PendingIntent sentIntent, PendingIntent deliveryIntent) throws RemoteException;

    abstract class Stub extends Binder implements IBinarySendMessage {
        /**
         * Written first in every request as the interface token.
         */
        private static final String DESCRIPTOR = "com.quasavo.excelsms.sendplugin.IBinarySendMessage";
        /**
         * Codes follow method order: checkPermission is the first call code and sendMessage the
         * next. Swapping them would run the wrong remote method.
         */
        static final int TRANSACTION_checkPermission = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_sendMessage = IBinder.FIRST_CALL_TRANSACTION + 1;

        /**
         * A null binder gives null, which leaves the carrier account's mService null and its
         * connection counted as failed.
         */
        public static IBinarySendMessage asInterface(IBinder obj) {
            if (obj == null)
                return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IBinarySendMessage)
                return (IBinarySendMessage) iin;
            return new Proxy(obj);
        }

        private static class Proxy implements IBinarySendMessage {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public boolean checkPermission() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_checkPermission, data, reply, 0);
                    // Rethrows an exception that the remote side wrote, before any result is read.
                    reply.readException();
                    // The boolean comes back as an int, and any non-zero value means true.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int sendMessage(String phoneNumber, String message, PendingIntent sentIntent, PendingIntent deliveryIntent) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The field order is part of the protocol: token, phone number, message, sent
                    // intent, then delivery intent.
                    data.writeString(phoneNumber);
                    data.writeString(message);
                    writePendingIntent(data, sentIntent);
                    writePendingIntent(data, deliveryIntent);
                    // Flags 0 make the call synchronous, so it waits for the plugin's result code.
                    mRemote.transact(TRANSACTION_sendMessage, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * A leading 1 or 0 says whether a PendingIntent follows, so a null intent keeps the
             * layout aligned.
             */
            private static void writePendingIntent(Parcel data, PendingIntent intent) {
                if (intent != null) {
                    data.writeInt(1);
                    intent.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
            }
        }
    }
}
