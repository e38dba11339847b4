/*
 * Stands in for the media store in tests: a ContentProvider set up under MediaStore.AUTHORITY that
 * keeps each inserted ContentValues in a list. A row's id is its list position plus one. getType
 * and openFile find a row by the id at the end of the URI. delete blanks every row whose DATA path
 * matches rather than removing it, so the ids of other rows never shift. query returns null and
 * update changes nothing.
 */
package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/** The device's media store in a test: it keeps the rows the app inserts and opens their files. */
public class FakeMediaStore extends ContentProvider {
    /**
     * Position i holds the row with id i+1.
     */
    final List<ContentValues> rows = new ArrayList<ContentValues>();

    static FakeMediaStore install() {
        return Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
    }

    private ContentValues row(Uri uri) {
        // Id 1 maps to index 0; an out-of-range id, including a missing one that parses to -1,
        // gives null.
        int index = (int)ContentUris.parseId(uri) - 1;
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.add(values);
        // The id is the new size, so the first insert returns id 1.
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int deleted = 0;
        for (int i = 0; i < rows.size(); i++) {
            // Only selectionArgs[0] is compared with each row's DATA path; the selection string is
            // ignored.
            if (selectionArgs[0].equals(rows.get(i).getAsString(MediaStore.MediaColumns.DATA))) {
                // The row is replaced by an empty ContentValues rather than removed, so later ids
                // still match their positions; a blanked row then has no type.
                rows.set(i, new ContentValues());
                deleted++;
            }
        }
        return deleted;
    }

    @Override
    public String getType(Uri uri) {
        ContentValues row = row(uri);
        return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row = row(uri);
        if (row == null) {
            throw new FileNotFoundException(uri.toString());
        }
        // The row's DATA path is opened read-only, whatever mode was asked for.
        return ParcelFileDescriptor.open(new File(row.getAsString(MediaStore.MediaColumns.DATA)),
            ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
