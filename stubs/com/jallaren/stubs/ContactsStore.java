// Stands in for the phone's contacts provider (authority com.android.contacts); used only by the
// start and the tests, which register it with Robolectric.setupContentProvider.
package com.jallaren.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

/**
 * Keeps contacts in an in-memory SQLite database. It serves what the app asks of ContactsContract:
 * contacts (query), raw_contacts (insert) and data (insert, query). A raw contact and its contact
 * share one id.
 */
public class ContactsStore extends ContentProvider {

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " display_name TEXT)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " contact_id INTEGER, raw_contact_id INTEGER, mimetype TEXT,"
                        + " data1 TEXT, data2 TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String table = uri.getPathSegments().get(0);
        if (!table.equals("contacts") && !table.equals("data")) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return mHelper.getReadableDatabase().query(table, projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        switch (uri.getPathSegments().get(0)) {
            case "raw_contacts":
                // The values given for a raw contact, such as its account, are dropped, unlike the
                // real provider, which stores them.
                return ContentUris.withAppendedId(uri,
                        db.insert("contacts", "display_name", new ContentValues()));
            case "data":
                ContentValues row = new ContentValues(values);
                row.put("contact_id", values.getAsLong("raw_contact_id"));
                long id = db.insert("data", null, row);
                if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype"))) {
                    ContentValues name = new ContentValues();
                    name.put("display_name", values.getAsString("data1"));
                    db.update("contacts", name, "_id=?",
                            new String[] {row.getAsString("contact_id")});
                }
                return ContentUris.withAppendedId(uri, id);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Always throws, whereas the real contacts provider supports updates and deletes.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every URI, unlike the real provider, which gives MIME types.
        return null;
    }
}
