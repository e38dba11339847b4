/*
 * Saves one registered cache map to disk as JSON and reports the outcome by local broadcast.
 * onHandleIntent runs on the IntentService worker thread. It goes foreground, looks up the map by
 * the file name extra through AudioCacheService.getCacheMap, and writes it with write. It then
 * leaves the foreground and broadcasts SAVED or ERROR with the file name. AudioCacheUpdater reuses
 * the static runInForeground and write, so a change to the JSON layout or to the notification
 * affects both services.
 */
package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the cache map that {@link AudioCacheService} registered under a file name to that file in
 * the app's private files, and reports back to the cache service.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * The result word, SAVED or ERROR, is appended to this prefix, so a receiver must register for
     * both full actions.
     */
    private static final String BROADCAST = AudioCacheLoader.PREFIX + "AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Going foreground comes before any file work, so the notification is up for the whole
        // save.
        runInForeground(this);
        String fileName = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            // A missing map is turned into an IOException, so it ends on the same ERROR path as a
            // failed write.
            if (map == null) {
                throw new IOException("no cache map is registered for " + fileName);
            }
            write(this, fileName, map);
        }
        catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // This runs after both outcomes because the catch does not return; true also removes the
        // notification.
        stopForeground(true);
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name tells the receiver which map's save finished.
        broadcast.putExtra(AudioCacheLoader.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Started with startForegroundService, a helper must show a notification while it works. */
    static void runInForeground(Service service) {
        service.startForeground(R.id.audio_cache_file_notification,
            new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .build());
    }

    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        try {
            JSONObject json = new JSONObject();
            // Each record becomes an object under its URL key with fileName, status name, flagged
            // and progress; a null fileName leaves that key out, since JSONObject.put with a null
            // value removes the mapping.
            for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("fileName", item.fileName)
                    .put("status", item.status.name()).put("flagged", item.flagged).put("progress", item.progress));
            }
            // MODE_PRIVATE replaces any earlier content, so each save writes a whole snapshot
            // rather than appending.
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            }
            finally {
                out.close();
            }
        }
        catch (JSONException e) {
            // A JSONException is wrapped so that callers deal with one exception type.
            throw new IOException(e);
        }
    }
}
