package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.Data;

/**
 * Plain stand-in of the Android contacts provider, which Robolectric lacks: runs and tests
 * register it under ContactsContract.AUTHORITY. It keeps one in-memory table of data rows with the
 * ContactsContract.Data columns the app reads (each row with its contact id and the contact's
 * display name), answers queries on Data.CONTENT_URI and on one row's URI, and takes inserts
 * of rows on Data.CONTENT_URI.
 */
public class ContactsProvider extends ContentProvider {

    private static final String TABLE = "data";

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE " + TABLE + " (" + Data._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Data.CONTACT_ID + " INTEGER, " + Data.DISPLAY_NAME + " TEXT, " + Data.MIMETYPE + " TEXT, "
                + Data.DATA1 + " TEXT, " + Data.DATA2 + " TEXT, " + Data.DATA3 + " TEXT, " + Data.DATA4 + " TEXT, "
                + Data.DATA5 + " TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!uri.equals(Data.CONTENT_URI)) {
            selection = DatabaseUtils.concatenateWhere(Data._ID + "=?", selection);
            String[] row = {Long.toString(ContentUris.parseId(uri))};
            selectionArgs = selectionArgs == null ? row : DatabaseUtils.appendSelectionArgs(row, selectionArgs);
        }
        return mDb.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(Data.CONTENT_URI, mDb.insertOrThrow(TABLE, null, values));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the stand-in contacts provider takes inserts only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the stand-in contacts provider takes inserts only");
    }
}
