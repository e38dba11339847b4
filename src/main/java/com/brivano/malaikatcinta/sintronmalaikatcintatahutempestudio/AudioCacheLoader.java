/*
 * Runs on an IntentService worker thread, one request at a time. Each request names a file in the
 * app's private storage, which read parses as a JSON cache map for AudioCacheService to register
 * under that name. Whatever the outcome, one local broadcast follows, its action ending in LOADED,
 * FILE_NOT_FOUND or ERROR, and it carries the file name and the request's merge-and-delete flag
 * back. read can also be called on its own by code that needs the map without the broadcast.
 */
package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Reads a cache map file from the app's private files, registers the map with
 * {@link AudioCacheService} under the file's name and reports back to the cache service.
 */
public class AudioCacheLoader extends IntentService {
    static final String PREFIX = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.";
    static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = PREFIX + "extra.MERGE_AND_DELETE";
    private static final String BROADCAST = PREFIX + "AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Stays LOADED unless reading fails; a missing file is reported apart from other read
        // errors.
        String result = "LOADED";
        try {
            AudioCacheService.registerCacheMap(fileName, read(this, fileName));
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch must come first or
            // the missing-file case would be reported as ERROR.
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The result is appended to the action, so a missing file sends the prefix followed by
        // "AudioCacheLoader.broadcast.FILE_NOT_FOUND".
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        // The request's flag is passed back unchanged, or false when the request had none.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Reads a cache map file that {@link AudioCacheSaver#write} wrote. */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // openFileInput throws FileNotFoundException when the file is absent, which onHandleIntent
        // reports as FILE_NOT_FOUND.
        InputStream in = context.openFileInput(fileName);
        try {
            byte[] buffer = new byte[8192];
            // Copies 8192-byte chunks until read returns -1, then decodes the whole content as
            // UTF-8.
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        }
        finally {
            in.close();
        }
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            AudioCacheMap map = new AudioCacheMap(null);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Each top-level key maps to a record that must hold fileName, status, flagged and
                // progress; any missing or mistyped field throws JSONException.
                JSONObject record = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.fileName = record.getString("fileName");
                // valueOf throws IllegalArgumentException when the stored name isn't a
                // CacheItem.Status constant.
                item.status = CacheItem.Status.valueOf(record.getString("status"));
                item.flagged = record.getBoolean("flagged");
                item.progress = record.getInt("progress");
                map.items.put(key, item);
            }
            return map;
        }
        catch (JSONException | IllegalArgumentException e) {
            // Bad JSON and unknown statuses are wrapped in IOException, so callers handle one
            // failure type and onHandleIntent reports ERROR.
            throw new IOException(e);
        }
    }
}
