/* Stands in for the phone's SMS provider (authority "sms": content://sms, /inbox, /sent) over an
 * in-memory SQLite table with the columns SMSDBHelper reads and writes. */
package com.quasavo.excelsms;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;

public class SmsProviderStandIn extends ContentProvider {
    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER DEFAULT 0,"
                        + " address TEXT, person TEXT, body TEXT, date INTEGER, read INTEGER DEFAULT 0,"
                        + " type INTEGER DEFAULT 1, status INTEGER DEFAULT -1, sub_id INTEGER DEFAULT -1)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    // The folder a path names as a type (inbox 1, sent 2), or 0 for all messages.
    private static int folder(Uri uri) {
        String seg = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        return "inbox".equals(seg) ? 1 : "sent".equals(seg) ? 2 : 0;
    }

    // The folder's type and the row id in the Uri narrow the caller's selection, as parameters
    // after the caller's own.
    private static String where(Uri uri, String selection) {
        String w = selection == null ? "1" : "(" + selection + ")";
        if (folder(uri) > 0)
            w += " AND type = ?";
        if (uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+"))
            w += " AND _id = ?";
        return w;
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        ArrayList<String> args = new ArrayList<String>();
        if (selectionArgs != null)
            args.addAll(Arrays.asList(selectionArgs));
        if (folder(uri) > 0)
            args.add(String.valueOf(folder(uri)));
        if (uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+"))
            args.add(uri.getLastPathSegment());
        return args.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mHelper.getReadableDatabase().query("sms", projection, where(uri, selection), args(uri, selectionArgs),
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        if (folder(uri) > 0) {
            v.put("type", folder(uri));
        }
        if (!v.containsKey("date")) {
            v.put("date", System.currentTimeMillis());
        }
        // thread_id stays 0 unless the caller supplies it; the real SMS provider finds or makes
        // the conversation thread for the address on insert.
        long id = mHelper.getWritableDatabase().insert("sms", null, v);
        return id < 0 ? null : ContentUris.withAppendedId(Uri.parse("content://sms"), id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().delete("sms", where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update("sms", values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every Uri, unlike the real SMS provider, which returns the MIME type of a
        // message or a list of messages.
        return null;
    }
}
