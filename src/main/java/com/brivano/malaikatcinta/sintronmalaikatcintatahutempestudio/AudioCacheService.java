package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Audio cache service.
 * The service maintains file name associated cache maps. The current map is saved to disk every
 * time when another file with another cache map is opened. When the service is destroyed,
 * it saves the current cache map to disk, if it has changed.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    //region Private Fields

    /** The current file name associated with the current cache map. */
    private String currentFileName = "";

    /** The file name to be loaded later. */
    private String queuedFileName = "";

    /** The file name being loaded currently. */
    private String loadingFileName;

    /** The file name being saved currently. */
    private String savingFileName;

    //When deleting a item is complete:
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        // This listener is created before the cacheMap field, which takes it as its constructor
        // argument. Fields initialize in source order, so moving cacheMap above it would pass
        // null.
        @Override
        public void onDeleted(String key, String fileName, boolean success) {
            if (success) {
                //broadcast deleted:
                broadcastDeleted(key, fileName);
            }
            else {
                //broadcast error:
                broadcastErrorFor(key,
                        getString(R.string.unable_to_delete_file,fileName));
            }
        }
    };

    /** The audio cache map. */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);

    //The service's own downloader receiver:
    private FileDownloaderReceiver downloaderReceiver;
    //The service's own saver receiver:
    private AudioCacheSaverReceiver saverReceiver;
    //The service's own loader receiver:
    private AudioCacheLoaderReceiver loaderReceiver;
    //The service's own updater receiver:
    private AudioCacheUpdaterReceiver updaterReceiver;

    //---Private Methods---:

    /** Broadcast the item downloaded event. */
    final void broadcastDownloaded(
            String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        //Pass extras:
        intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.FROM_URI",key);
        intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.TO_PATH",path);
        // Local broadcasts reach only receivers registered in this process.
        localBroadcastManager.sendBroadcast(intent);
    }

    /** Starts the loader for the given file name. */
    final void startLoader(final String fileName) {
        // Null or empty names are ignored.
        if ((fileName == null) || (fileName.length() == 0))
            return;
        // A load already running for the same name is not started again. Starting the queued name
        // also clears the queue.
        if (fileName.equals(loadingFileName) == false) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(queuedFileName))
                queuedFileName = "";
        }
    }
    //######################################################################################
    //Helper routines for loading/storing data from/to static variables

    /**
     * Marks the fact that a file with the given file name cannot be found on the device storage.
     */
    private static void markFileNotFound(Context context, String fileName) {
        if (fileName == null)
            return;
        if (fileName.length() == 0)
            return;
        SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(),
                Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;
        // mergeAndDeleteFile reads this flag back with the same "notfound_" prefix from the same
        // preferences, which are named after this class's simple name. Both sides must change
        // together.
        editor.putBoolean("notfound_"+fileName,true);
        editor.apply();
    }

    /** Static audio cache maps dictionary, by file name. */
    private static Map<String, AudioCacheMap> cacheRegistry = null;

    /** Stores static audio cache map into memory. */
    public static void registerCacheMap(String fileName, AudioCacheMap map) {
        if ((fileName == null) || (fileName.length() <= 0))
            return;

        // The registry is static, so registered maps outlive a single service instance within the
        // process.
        if (cacheRegistry == null) {
            //create the registry:
            cacheRegistry = new ConcurrentHashMap<>();
        }
        if (cacheRegistry == null)
            return;
        // ConcurrentHashMap accepts no null values, so a null map removes the entry instead of
        // storing it. Null and empty names are already excluded above.
        if (map != null) {
            //update registry:
            cacheRegistry.put(fileName, map);
        }
        else {
            //remove from registry:
            cacheRegistry.remove(fileName);
        }
    }

    /** Retrieves static audio cache map from memory by the file name specified. */
    public static AudioCacheMap getCacheMap(String fileName) {
        // Returns null for a null or empty name, for an unknown name, and before any map was
        // registered.
        AudioCacheMap result = null;
        if ((fileName == null) || (fileName.length() <= 0))
            return result;
        if (cacheRegistry != null)
            result = cacheRegistry.get(fileName);
        return result;
    }
    //######################################################################################
    //The pending URLs set (URLs being downloaded in the background):

    private Set<String> pendingUrls;
    //Adds a pending URL:
    private void addPendingUrl(String url) {
        // pendingUrls is null whenever it is empty. Every remover sets it back to null, and
        // isPendingUrl treats null as no pending URLs.
        if (pendingUrls == null)
            pendingUrls = new ArraySet<String>();
        pendingUrls.add(url);
    }
    //Returns if a path has been pending download:
    final boolean isPendingUrl(String url) {
        return pendingUrls != null && url != null &&
                pendingUrls.contains(url);
    }

    //region Private Methods

    /** Returns the delete listener assigned to the cache maps. */
    private AudioCacheMap.DeleteListener getDeleteListener() {
        return mapDeleteListener;
    }

    //When changing a status of a URL:
    private StatusListener mapStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String url, CacheItem.Status status) {
            //Remember time:
            lastActivityTime = System.currentTimeMillis();
            //broadcast:
            Intent intent = new Intent();
            intent.setAction("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            //Pass extras:
            intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.STATUS",status.name());
            intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.FILE", url);
            localBroadcastManager.sendBroadcast(intent);
            //Trigger event:
            StatusListener listener = statusListener;
            if (listener != null)
                listener.onStatusChanged(url,status);
        }
    };

    /** Switches the current cache to one with the file name given. Registers a new map and
     * starts the background map loader service if no map is registered for the file name. */
    private void switchCacheFile(String fileName, boolean keepSource) {

        // With no registered map, a new one is registered at once so later lookups find it while
        // the loader runs; it holds the previous active map's items when keepSource is true. When
        // keepSource is false, the previous active map is not merged; it stays reachable only if
        // the caller registered it.
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            //create a new map:
            AudioCacheMap source = keepSource ? cacheMap : null;
            cacheMap = new AudioCacheMap(getDeleteListener());
            if (source != null)
                cacheMap.mergeFrom(source);
            cacheMap.statusListener = mapStatusListener;
            //register the map:
            registerCacheMap(fileName,cacheMap);
            //start the loader:
            startLoader(fileName);
        }
        else {
            //Update delete listener:
            map.deleteListener = getDeleteListener();
            map.statusListener = mapStatusListener;
            //Merge last changes into the registered map:
            if (keepSource && (cacheMap != null) && (map != cacheMap))
                map.mergeFrom(cacheMap);
            //set active cache:
            cacheMap = map;
        }
        currentFileName = fileName;
    }

    /** Last update time. */
    private long lastActivityTime;
    /** Last save time. */
    private long lastSavedTime;

    /** Returns if cache has changed since last save. */
    private boolean hasUnsavedChanges() {
        // Both times start at zero, so a fresh service reports no changes until a status change
        // stamps lastActivityTime. Example: activity at 1000 and save at 900 gives true; after a
        // save reply at 1200 it gives false.
        return lastActivityTime > lastSavedTime;
    }

    /** Saves the cache, if needed. */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            //save cache items:
            startSaver(currentFileName,cacheMap);
        }
    }

    /** Registers the map and starts the saver service for it, unless it is already being saved. */
    private void startSaver(String fileName, AudioCacheMap map) {
        // At most one save per file name runs until the saver reports back. A second request for
        // the same name is dropped, not queued.
        if ((fileName != null) && (fileName.length() > 0) && (map != null) && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under fileName before the saver starts, so the registry entry
            // for that name is this map when the saver runs. Only the name goes into the intent.
            registerCacheMap(fileName, map);
            intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.FILENAME", fileName);
            savingFileName = fileName;
            // ContextCompat calls startForegroundService on API 26 and later, and startService
            // below that.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    //region --- BroadCast Receivers ---:

    //The service's own updater receiver
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The updater reports a download recorded for another cache file. DOWNLOADED is
            // broadcast whether or not the key was pending, and the counter moves only for pending
            // keys.
            if ("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                //succeeded saving:

                //bring down downloader service, if no more pending urls:
                String key = intent.getStringExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.KEY");
                if ((key != null) && (key.length() > 0)) {

                    //Launch autoplay intent, if needed:
                    String path = intent.getStringExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            // A cancelled PendingIntent is ignored, and the download still counts
                            // as finished.
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                //do nothing
                            }
                        }
                    }

                    if (isPendingUrl(key)) {

                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;

                        broadcastDownloaded(key, path);
                        pendingDownloads--;
                        // Saving and leaving foreground both wait until the counter reaches zero.
                        // A surplus completion resets the counter to zero rather than leaving it
                        // negative for later requests.
                        if (pendingDownloads <= 0) {
                            pendingDownloads = 0;
                            //Now can save to disk safely too:
                            saveIfChanged();
                            //Now can cancel the foreground flag:
                            stopForeground(true);
                        }
                    }
                    else {
                        //just broadcast:
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                //bring down downloader service, if no more pending urls:
                String key = intent.getStringExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.KEY");
                if ((key != null) && (key.length() > 0)) {

                    // A cancelled or failed update only frees the pending slot; nothing is
                    // broadcast.
                    if (isPendingUrl(key)) {

                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        pendingDownloads--;
                        if (pendingDownloads <= 0) {
                            pendingDownloads = 0;
                            //Now can save to disk safely too:
                            saveIfChanged();
                            //Now can cancel the foreground flag:
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                //problem saving:

                //bring down downloader service, if no more pending urls:
                String key = intent.getStringExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.KEY");
                if ((key != null) && (key.length() > 0)) {

                    if (isPendingUrl(key)) {

                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        pendingDownloads--;
                        if (pendingDownloads <= 0) {
                            pendingDownloads = 0;
                            //Now can save to disk safely too:
                            saveIfChanged();
                            //Now can cancel the foreground flag:
                            stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    //The service's own loader receiver
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                //loading cache complete:
                String fileName = intent.getStringExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.FILENAME");
                if ((fileName != null) && (fileName.length() > 0)) {

                    //check if merge-and-delete:
                    boolean mergeAndDelete =
                            intent.getBooleanExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.MERGE_AND_DELETE",false);
                    if (mergeAndDelete) {
                        boolean done = false;
                        // A merge-and-delete never targets the current file. The loaded map
                        // absorbs the active map, takes its place and is registered under the
                        // current file name, so the other file's data ends up in the current
                        // file's cache.
                        if (!fileName.equals(currentFileName)) {
                            //find the map:
                            AudioCacheMap cacheMap = getCacheMap(fileName);
                            if (cacheMap != null) {

                                //attach the service's listeners:
                                cacheMap.deleteListener = mapDeleteListener;
                                cacheMap.statusListener = mapStatusListener;

                                //merge current cache:
                                if (cacheMap != AudioCacheService.this.cacheMap &&
                                        AudioCacheService.this.cacheMap != null)
                                    cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                AudioCacheService.this.cacheMap = cacheMap;

                                //register current map:
                                registerCacheMap(currentFileName, AudioCacheService.this.cacheMap);

                                //now we can delete the file:
                                java.io.File file = AudioCacheService.this.getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(
                                            new FileDeleteTask.FileDeleteCallback() {
                                                @Override
                                                public void onResult(boolean success) {
                                                    //result is ignored
                                                }
                                            });
                                    //delete file in parallel work:
                                    task.execute(path);
                                }
                                //mark file as not found for future/repeated delete calls:
                                markFileNotFound(AudioCacheService.this,fileName);
                                //delete inactive map from registry:
                                if ((fileName.length() > 0) && (cacheRegistry != null))
                                    cacheRegistry.remove(fileName);

                                //return completed state:
                                done = true;
                            }
                        }
                        if (done) {
                            //remember last update time:
                            lastActivityTime = System.currentTimeMillis();
                            //broadcast the loaded event:
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        //all clear:
                        switchCacheFile(fileName, true);
                        if (fileName.equals(queuedFileName))
                            queuedFileName = "";
                        //remember last update time:
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        //update loading filename:
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                //loading cache cancelled
                String fileName = intent.getStringExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.FILENAME");
                // Only a cancel for the file now being loaded is passed on.
                if ((fileName != null) && (fileName.equals(loadingFileName))) {
                    //pass broadcast:
                    broadcastCancelled(fileName);
                    //update loading filename:
                    loadingFileName = "";
                }
            }
            else if ("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                //file or folder not found:
                String fileName = intent.getStringExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.FILENAME");
                //check if merge-and-delete:
                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.MERGE_AND_DELETE",false);
                // For merge-and-delete, a missing file is only recorded so later requests skip it;
                // no error is broadcast.
                if (mergeAndDelete) {
                    //mark file as not found for future/repeated delete calls:
                    markFileNotFound(AudioCacheService.this, fileName);
                }
                else if ((fileName != null) && (fileName.equals(loadingFileName))) {
                    //broadcast error
                    broadcastError();
                    //update loading filename:
                    loadingFileName = "";
                }
            }
            else if ("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
               //problem loading cache
                String fileName = intent.getStringExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.FILENAME");
                //check if merge-and-delete:
                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.MERGE_AND_DELETE",false);
                // Errors from merge-and-delete loads are not broadcast.
                if (!mergeAndDelete && (fileName != null) && (fileName.equals(loadingFileName))) {
                    //broadcast error
                    broadcastError();
                    //update loading filename:
                    loadingFileName = "";
                }
            }
        }
    }

    //The service's own downloader receiver
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            //chose if looking for super/current item:
            String action = intent.getAction();

            String cacheFile = intent.getStringExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.AUDIO_CACHE_FILENAME");
            // forCurrent is true only when the event carries the current cache file name.
            // Otherwise the event still applies to the active map if that map already has the URL
            // marked downloaded.
            boolean forCurrent = (cacheFile != null) && (cacheFile.equals(currentFileName));

            if ("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {

                    if (forCurrent || cacheMap.isDownloaded(url)) {

                        String file = intent.getStringExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.TO_PATH");
                        // The status is set before the URL is added, so the status broadcast goes
                        // out before the consolidated DOWNLOADING event.
                        cacheMap.setStatus(url, CacheItem.Status.DOWNLOADING);

                        addPendingUrl(url);

                        //broadcast consolidated download started event:
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        //Pass extras:
                        broadcast.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.FROM_URI", url);
                        broadcast.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.TO_PATH", file);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            if ("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {

                    if (forCurrent || cacheMap.isDownloaded(url)) {

                        String path = intent.getStringExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.TO_PATH");

                        cacheMap.setFlag(url, true);
                        cacheMap.setStatus(url, CacheItem.Status.DOWNLOADED);

                        //Launch autoplay intent, if needed:
                        boolean autoPlay = intent.getBooleanExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    //do nothing
                                }
                            }
                        }
                        //now dec pending, if we need to:
                        boolean decrement = forCurrent || (isPendingUrl(url));

                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        //broadcast consolidated download completed event:
                        broadcastDownloaded(url, path);
                        //dec pending, only if needed:
                        if (decrement) {
                            //dec downloads:
                            pendingDownloads--;
                            if (pendingDownloads <= 0) {
                                pendingDownloads = 0;
                                //Now can save to disk safely too:
                                saveIfChanged();
                                //Now can cancel the foreground flag:
                                stopForeground(true);
                            }
                        }

                    }

                    //Store downloaded item in its own cache through the updater service:
                    if (!forCurrent) {
                        String path = intent.getStringExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.TO_PATH");

                        if ((cacheFile != null) && (cacheFile.length() > 0) && (path != null) && (path.length() > 0)) {
                            Intent updateIntent = new Intent("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.AUDIO_CACHE_FILENAME", cacheFile);
                            updateIntent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.KEY", url);
                            updateIntent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.PATH", path);
                            //Bring up the updater service in foreground mode
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    if (forCurrent || cacheMap.isDownloaded(url)) {

                        long progress = intent.getLongExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.TOTAL_BYTES", 0);
                        //update foreground download progress notification:

                        String title = "";
                        String fileName = intent.getStringExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.TO_PATH");
                        if (fileName != null) {
                            title = fileName;
                            // Only the last path segment is shown. Example: "/sdcard/cache/a.mp3"
                            // gives "a.mp3". A backslash is searched for only when there is no
                            // slash.
                            int index = title.lastIndexOf('/');
                            if (index < 0)
                                index = title.lastIndexOf('\\');
                            if (index >= 0) {
                                title = title.substring(index + 1);
                            }
                        }

                        int val = (int) progress;
                        int max = (int) total;

                        // The builder is shared, so the text set here stays on it until
                        // requestDownload sets it back to empty.
                        Notification notification = getNotificationBuilder()
                                .setContentText(title)
                                .setProgress(max, val, false)
                                .build();

                        // This uses the same id as startForeground, so each progress update
                        // replaces the foreground notification instead of adding another.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    //handle cancel event:
                    if (forCurrent || cacheMap.isDownloaded(url)) {

                        cacheMap.setStatus(url, CacheItem.Status.CANCELLED);

                        if (forCurrent || (isPendingUrl(url))) {

                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }

                            //dec downloads:
                            pendingDownloads--;
                            if (pendingDownloads <= 0) {
                                pendingDownloads = 0;
                                //Now can save to disk safely too:
                                saveIfChanged();
                                //Now can cancel the foreground flag:
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.FROM_URI");
                if ((url != null) && (url.length() > 0)) {
                    //broadcast error event:
                    if (forCurrent || cacheMap.isDownloaded(url)) {

                        cacheMap.setStatus(url, CacheItem.Status.ERROR);

                        String error = intent.getStringExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.ERROR_MESSAGE");
                        //broadcast error:
                        if (error != null && error.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.ERROR_MESSAGE", error);
                            broadcast.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.FILE", url);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                        else {
                            broadcastError();
                        }

                        if (forCurrent || (isPendingUrl(url))) {

                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }

                            pendingDownloads--;
                            if (pendingDownloads <= 0) {
                                pendingDownloads = 0;
                                //Now can save to disk safely too:
                                saveIfChanged();
                                //Now can cancel the foreground flag:
                                stopForeground(true);
                            }
                        }

                    }
                }
            }
        }
    }
    //The service's own saver receiver
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.FILENAME");
                // Saver results for a name other than savingFileName are ignored. A matching
                // result frees the save slot and starts any queued load.
                if ((fileName != null) && (fileName.equals(savingFileName))) {
                    //remember last saved time:
                    lastSavedTime = System.currentTimeMillis();
                    //pass broadcast:
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    //Pass extras:
                    broadcast.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(broadcast);
                    //update saving filename:
                    savingFileName = "";
                    //check if we have a queued loader:
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        // startLoader already clears the queue when it starts that name. This
                        // clear also covers the case where the name was already loading and
                        // startLoader did nothing.
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(savingFileName))) {
                    //pass broadcast:
                    broadcastCancelled(fileName);
                    //update saving filename:
                    savingFileName = "";
                    //check if we have a queued loader:
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(savingFileName))) {
                    //broadcast error
                    broadcastError();
                    //update saving filename:
                    savingFileName = "";
                    //check if we have a queued loader:
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }
    //#endregion BroadCast Receivers

    //#endregion Private Methods

    //region AudioCacheController Methods

    /** Broadcasts a generic error. */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        //Pass extras:
        intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /** Broadcasts the error. */
    final void broadcastErrorFor(String url, String error) {
        Intent intent = new Intent();
        intent.setAction("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        //Pass extras:
        intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.FILE", url);
        localBroadcastManager.sendBroadcast(intent);
    }

    /** Broadcast the cancel event with the file name given. */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        //Pass extras:
        intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /** Broadcast the cache loaded event with the file name given. */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        //Pass extras:
        intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /** Broadcast the item deleted event. */
    final void broadcastDeleted(
            String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        //Pass extras:
        intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.FROM_URI",url);
        intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.TO_PATH",path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /** Starts a cache saver service (if not started already) for the current cache map given. */
    private void saveCache(String fileName) {
        startSaver(fileName,cacheMap);
    }

    public final void setItemStatus(String url, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setStatus(url,status);
    }

    public final void setItemProgress(String url, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(url,progress);
    }

    public final void setItemFlag(String url, boolean flag) {
        if (cacheMap != null)
            cacheMap.setFlag(url,flag);
    }

    public final boolean isDownloaded(String url) {
        return (cacheMap != null) && (cacheMap.isDownloaded(url));
    }

    public final boolean isInCache(String url) { return ((cacheMap != null) && (cacheMap.isInCache(url))); }

    /**
     * With no active map, as after onDestroy, the accessors return CacheItem.empty(), "" or false
     * instead of null.
     */
    public final CacheItem getItem(String url) {
        if (cacheMap != null)
            return cacheMap.getItem(url);
        else
            return CacheItem.empty();
    }

    public final String getLocalPath(String url) {
        if (cacheMap != null)
            return cacheMap.getLocalPath(url);
        else
            return "";
    }

    /** Starts the downloader service for a given url. */
    public final boolean requestDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // A URL that is already pending reports success without a second request.
        if (isPendingUrl(url))
            return true;//already downloading

        boolean result = false;
        if (cacheMap != null) {
            if ((url != null) && (url.length() > 0)) {
                // Without overwrite, a tracked item whose file still exists is reported as already
                // cached and set to READY, and no download starts. If the file is missing, the
                // download goes ahead.
                if (!overwrite && cacheMap.isInCache(url)) {
                    //check if this file even exists:
                    String file = cacheMap.getLocalPath(url);
                    java.io.File localFile = new java.io.File(file);
                    if (localFile.exists()) {
                        //do nothing - the file exists and tracked
                        cacheMap.setStatus(url, CacheItem.Status.READY);
                        //broadcast file cached event:
                        Intent intent = new Intent();
                        intent.setAction("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        //Pass extras:
                        intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.FROM_URI", url);
                        intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.TO_PATH", file);
                        localBroadcastManager.sendBroadcast(intent);
                        return true;
                    }
                }
                // When CachePrefs.canDownload() is false, nothing is queued and the method returns
                // false.
                if (CachePrefs.canDownload()) {
                    //bring up in foreground mode - this will bring up Download notification
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // The counter rises and the service enters foreground only for a download
                    // that is queued here; each one counts once until its result comes back. A URL
                    // already in pendingUrls returns above and is not counted twice.
                    pendingDownloads++;
                    startForeground(R.id.audio_download_notification, notification);
                    cacheMap.setStatus(url, CacheItem.Status.QUEUED);
                    //create folder, if needed:
                    new java.io.File(cacheMap.getCacheDir()).mkdirs();
                    //store the new local path right away:
                    String localPath = cacheMap.generatePath(url);
                    // The local path is stored before the downloader starts, so getLocalPath
                    // returns it at once and the same value goes into TO_PATH.
                    cacheMap.setLocalPath(url, localPath);
                    //Invisible intent in background mode:
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.FROM_URI", url);
                    intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.TO_PATH", cacheMap.getLocalPath(url));
                    intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.AUTOPLAY",autoplay);
                    // FileDownloaderReceiver reads this extra from the downloader's broadcasts and
                    // compares it with currentFileName to decide which cache the result belongs
                    // to.
                    intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.AUDIO_CACHE_FILENAME",currentFileName);
                    //Put timestamp with the intent:
                    intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.TIMESTAMP", System.currentTimeMillis());
                    //add autoplay intent, if it is not null:
                    if (autoplayIntent != null)
                        intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.AUTOPLAY_INTENT",autoplayIntent);
                    // The overwrite parameter only decides the cache check above; the downloader
                    // always gets false.
                    intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.OVERWRITE", false);
                    java.util.ArrayList<String> types = new java.util.ArrayList<>();
                    types.add("text/html");
                    intent.putStringArrayListExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.UNACCEPTABLE_MIME_TYPES", types);
                    startService(intent);
                    //Put the download request into pending queue:
                    addPendingUrl(url);
                    result = true;
                }
            }
        }
        return result;
    }

    /** Schedules a download for a file for the given url in the current cache map. */
    public final boolean download(String url) {
        return requestDownload(url,false, false, null);
    }

    /** Stops the download for the given file (if any).
     * Does not remove the item from the cache;
     * does not remove the downloaded file. */
    public final void cancelDownload(String url) {
        if (cacheMap != null) {
            if ((url != null) && (url.length() > 0)) {
                CacheItem.Status status = cacheMap.getStatus(url);
                // Only queued or downloading items get a cancel request. Items in other states are
                // left alone without any broadcast.
                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                    //Invisible intent in background mode:
                    Intent intent = new Intent("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.FileDownloader.action.CANCEL",
                            null, getApplicationContext(), FileDownloader.class);
                    //Download item's URL:
                    intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.FROM_URI", url);
                    //Put timestamp with the intent:
                    intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.AUDIO_CACHE_FILENAME",currentFileName);
                    startService(intent);
                }
            }
        }
    }

    /** Deletes the downloaded file of the item given and marks the item as not downloaded. */
    public final boolean deleteItem(final String key) {
        boolean result = false;
        // Deleting needs CachePrefs.canDownload() as well as a non-empty key.
        if ((cacheMap != null) && (key != null) && (key.length() > 0) && CachePrefs.canDownload()) {
            if (cacheMap.isInCache(key)) {

                // true means a delete was started or the item was reset, not that the file is
                // gone. The outcome arrives later as a DELETED or ERROR broadcast.
                result = true;
                final String path = cacheMap.getLocalPath(key);
                if ((path != null) && (path.length() > 0)) {

                    //check if the file even exists:
                    java.io.File localFile = new java.io.File(path);
                    // When the file is already missing, the item is reset synchronously and no
                    // DELETED broadcast is sent.
                    if (localFile.exists()) {

                        //remove file:
                        FileDeleteTask task = new FileDeleteTask(
                                new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void onResult(boolean success) {
                                        if (success) {
                                            //mark as deleted:
                                            cacheMap.setFlag(key, false);
                                            //mark as ready to download again:
                                            cacheMap.setStatus(key, CacheItem.Status.READY);
                                            //broadcast deleted event:
                                            broadcastDeleted(key, path);
                                        } else {
                                            //broadcast error
                                            broadcastErrorFor(key,
                                                    getString(R.string.unable_to_delete_file,path));
                                        }
                                    }
                                });

                        //delete asynchronously:
                        task.execute(path);
                    }
                    else {
                        //mark as not downloaded:
                        cacheMap.setFlag(key,false);
                        //mark as ready to download again:
                        cacheMap.setStatus(key, CacheItem.Status.READY);
                    }
                }
            }
        }
        return result;
    }

    /** Makes a request for merging current cache data with the cache for a different file
     * and delete the second target file. */
    public final void mergeAndDeleteFile(String fileName) {
        if (fileName.length() > 0) {
            //Check if that cache has been checked before:
            boolean notFoundFlag = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(),
                        Context.MODE_PRIVATE);
                if (prefs != null) {
                    // The key must match the one markFileNotFound writes: "notfound_" plus the
                    // file name.
                    notFoundFlag = prefs.getBoolean("notfound_" + fileName, false);
                }
            }
            // The current file is never merged into itself. Names marked not found are skipped
            // without starting a loader.
            if (!notFoundFlag && (!fileName.equals(currentFileName))) {
                //request a loader:
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.FILENAME", fileName);
                intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.MERGE_AND_DELETE",true);
                startService(intent);
            }
        }
    }

    /** Sets current cache file name. Saves registry and starts the loader for this file name, if not found. */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                // Selecting the current file again changes nothing and saves nothing.
                if (fileName.equals(currentFileName)) {
                    //nothing changed - just return
                    return;
                }
                // With no previous file, the changes already in the active map are kept and merged
                // into the new file's map.
                if ((currentFileName == null) || (currentFileName.length() <= 0)) {
                    //no previous file - keep current changes:
                    switchCacheFile(fileName, true);
                    return;
                }
                //save the registry:
                registerCacheMap(currentFileName, cacheMap);
                //save the disk:
                saveCache(currentFileName);
            }
            // This line is also reached when cacheMap is null, and in that case nothing is saved
            // first.
            switchCacheFile(fileName,false);
        }
    }
    //#endregion AudioCacheController Methods

    /** Returns binder object. */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    //region Lifecycle Methods
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        //region Setup Notification Channel:
        //Setup custom notification channel for 8.0 (Oreo)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String id = "audio_cache";
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;//don't annoy user
            NotificationChannel channel = new NotificationChannel(id,name,importance);
            // Secret visibility keeps the download notification off the lock screen. Low
            // importance means it makes no sound.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        //#endregion Setup Notification Channel

        //Create cache map, if needed:
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(getDeleteListener());
        }
        cacheMap.statusListener = mapStatusListener;

        //register downloader receiver:
        if (downloaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            //track results events
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        //register saver receiver:
        if (saverReceiver == null) {

            IntentFilter filter = new IntentFilter("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            //track results events
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                //zero out last save filename:
                savingFileName = "";
            }
        }

        //register loader receiver:
        if (loaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            //track results events
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                //zero out last load filename:
                loadingFileName = "";
            }
        }

        //register updater receiver:
        if (updaterReceiver == null) {

            IntentFilter filter = new IntentFilter("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            //track results events
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    @Override
    public void onDestroy() {

        //unregister receiver:
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        //unregister saver receiver:
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        //unregister loader receiver:
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        //unregister updater receiver:
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        
        // saveIfChanged runs after the receivers are unregistered but before cacheMap is cleared.
        // startSaver skips a null map, so clearing cacheMap first would skip this final save. The
        // saver's SAVED reply for this save cannot reach this instance, because its saver receiver
        // is already gone.
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    //#endregion Lifecycle Methods

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCache.action.START")) {

        }
        else if (action.equals("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCache.action.SAVE_CACHE")) {

            //Save current cache:
            String fileName = intent.getStringExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.FILENAME");
            //Fill in default if needed:
            if ((fileName == null) || (fileName.length() == 0)) {
                // An empty name falls back to currentFileName. If both are empty, startSaver
                // ignores the request.
                if ((currentFileName != null) && (currentFileName.length() > 0))
                    fileName = currentFileName;
            }

            //Only save if changed, when requested:
            boolean checkChanged = intent.getBooleanExtra(
                    "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.ONLY_IF_CHANGED", false);

            //perform the actual save:
            if ((checkChanged == false) || hasUnsavedChanges())
                saveCache(fileName);
        }
        else if (action.equals("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCache.action.LOAD_CACHE")) {

            //Load cache:
            String fileName = intent.getStringExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.FILENAME");
            //Fill in default:
            if ((fileName == null) || (fileName.length() == 0)) {
                if ((currentFileName != null) && (currentFileName.length() > 0))
                    fileName = currentFileName;
            }
            // An empty name with no current file makes startLoader return without effect.
            startLoader(fileName);
        }
        else if (action.equals("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCache.action.SET_ITEM")) {
            //nothing to do
        }
        else if (action.equals("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCache.action.DELETE")) {

            String url = intent.getStringExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.FROM_URI");
            deleteItem(url);
        }
        else if (action.equals("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCache.action.DOWNLOAD")) {

            String url = intent.getStringExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.OVERWRITE",false);
            boolean autoplay = intent.getBooleanExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.AUTOPLAY",false);
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.AUTOPLAY_INTENT");
            requestDownload(url,overwrite,autoplay,autoplayIntent);
        }
        // With START_NOT_STICKY, the system does not restart the service after killing it until a
        // new start request arrives.
        return Service.START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        //Always get rebound
        return true;
    }

    //Notification manager for the download notification
    private NotificationManager notificationManager;
    //Single notification builder for download notifications
    private NotificationCompat.Builder notificationBuilder;
    //Returns the shared notification builder, creating it if needed:
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id must match the one created in onCreate. On API 26 and later, a
            // notification posted to a channel that does not exist is not shown.
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    //Local broadcast manager used for firing service event
    LocalBroadcastManager localBroadcastManager;

    //Current status listener;
    //As soon as the current cache map notifies its listener of an event,
    //  the service dispatches the event to this listener:
    private StatusListener statusListener;

    //region Private Fields

    /**
     * Counter for total number of files ready to download or actively loading now, in any cache.
     */
    private int pendingDownloads;
    //#endregion Private Fields

}
