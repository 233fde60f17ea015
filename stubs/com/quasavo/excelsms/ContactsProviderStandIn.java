/* Stands in for the phone's contacts provider (authority "com.android.contacts") over an in-memory
 * SQLite db: one raw contact per contact, so contacts, raw_contacts, data, data/phones, groups and
 * groups_summary are views over three tables. Contacts go in by inserting into raw_contacts (starred)
 * and data (raw_contact_id, mimetype, data1..); groups by inserting into groups (title). */
package com.quasavo.excelsms;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactsProviderStandIn extends ContentProvider {
    static final String PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
    static final String MEMBER = ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE;
    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, starred INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
                        + " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT)");
                db.execSQL("CREATE TABLE contact_groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, deleted INTEGER DEFAULT 0)");
                db.execSQL("CREATE VIEW view_data AS SELECT data._id AS _id, raw_contact_id, raw_contact_id AS contact_id, mimetype,"
                        + " data1, data2, data3, data4, data5, data6, display_name, starred FROM data JOIN contacts ON contacts._id = raw_contact_id");
                db.execSQL("CREATE VIEW view_phones AS SELECT * FROM view_data WHERE mimetype = '" + PHONE + "'");
                String members = "FROM data m WHERE m.mimetype = '" + MEMBER + "' AND m.data1 = contact_groups._id";
                db.execSQL("CREATE VIEW view_groups_summary AS SELECT _id, title, deleted,"
                        + " (SELECT count(DISTINCT m.raw_contact_id) " + members + ") AS summ_count,"
                        + " (SELECT count(DISTINCT m.raw_contact_id) " + members + " AND EXISTS (SELECT 1 FROM data p"
                        + " WHERE p.raw_contact_id = m.raw_contact_id AND p.mimetype = '" + PHONE + "')) AS summ_phones FROM contact_groups");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    // The table or view a path names: contacts, raw_contacts, data, data/phones, groups, groups_summary.
    private static String table(Uri uri, boolean forInsert) {
        // Any id or further path segments are ignored, so contacts/5 or groups/2 reaches the whole
        // table in query, update and delete; the real contacts provider narrows such a Uri to that
        // one row.
        String path = uri.getPath();
        if (path.startsWith("/data/phones")) return forInsert ? null : "view_phones";
        if (path.startsWith("/data")) return forInsert ? "data" : "view_data";
        if (path.startsWith("/groups_summary")) return forInsert ? null : "view_groups_summary";
        if (path.startsWith("/groups")) return "contact_groups";
        if (path.startsWith("/contacts") || path.startsWith("/raw_contacts")) return "contacts";
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mHelper.getReadableDatabase().query(table(uri, false), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri, true);
        if (table == null) throw new IllegalArgumentException("Cannot insert into " + uri);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        long id = db.insert(table, null, values);
        // The contact's display name comes from its structured name, as on a phone.
        if (id >= 0 && ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype"))) {
            // Only a structured-name row sets display_name here, so a contact with only a phone
            // keeps a null display_name; the real provider falls back to a nickname, organization,
            // phone number or email instead.
            String name = values.getAsString("data1");
            if (name == null) {
                name = (CommonUtil.emptyIfNull(values.getAsString("data2")) + " " + CommonUtil.emptyIfNull(values.getAsString("data3"))).trim();
            }
            db.execSQL("UPDATE contacts SET display_name = ? WHERE _id = ?", new Object[]{name, values.getAsLong("raw_contact_id")});
        }
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().delete(table(uri, true), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update(table(uri, true), values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every Uri, unlike the real contacts provider, which returns the MIME type
        // of contact, data or group rows.
        return null;
    }
}
