/*
 * Exercises AudioCacheService against the local stub HTTP server. The service is bound through a
 * ServiceRunner that records the cache's broadcasts. Before each test, setup starts the stub
 * server, mounts external storage, registers the cache map "audio_cache.dat", binds the service,
 * selects that file, and runs the start intents collected so far, in that order. The tests cover:
 * a completed download with its autoplay intent; cancelling; deleting; refused and unreachable
 * sources; read-only storage; a save and reload of the cache map; and merging an older cache file.
 */
package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the cache's broadcasts; the runner listens for six of them and tests look them up
     * by suffix.
     */
    static final String BROADCAST = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCache.broadcast.";
    /**
     * Served by the stub server from stubs/media/evening-talk.ogg, whose length the download is
     * compared with.
     */
    static final String EPISODE = StubServer.BASE + "media/evening-talk.ogg";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceRunner runner = new ServiceRunner().listen(BROADCAST + "DOWNLOADED", BROADCAST + "DELETED",
        BROADCAST + "ERROR", BROADCAST + "LOADED", BROADCAST + "SAVED", BROADCAST + "STATUS_CHANGE");
    private AudioCacheService cache;

    @Before
    public void bindTheCache() throws Exception {
        StubServer.ensureRunning();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The map must be registered under this name before the service is bound and the file is
        // chosen.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        cache = bind(runner);
        cache.setCurrentFile("audio_cache.dat");
        // Runs the start intents the runner has collected, so work queued during setup is handled
        // before the test begins.
        runner.deliverStarts();
    }

    @SuppressWarnings("unchecked")
    private static AudioCacheService bind(ServiceRunner runner) {
        AudioCacheService service = runner.service(AudioCacheService.class);
        // onBind returns a ServiceBinder whose serviceRef holds the running service instance; the
        // cast is unchecked because the binder is generic.
        return ((ServiceBinder<AudioCacheService>)service.onBind(new Intent())).serviceRef.get();
    }

    @Test
    public void aDownloadLandsAtTheItemsLocalPathThenSendsItsAutoplayIntent() throws Exception {
        // A one-element array lets the anonymous receiver record the call, since a captured local
        // must be effectively final.
        final boolean[] autoplayed = new boolean[1];
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                autoplayed[0] = true;
            }
        }, new IntentFilter("test.AUTOPLAY"));
        // The cache sends this broadcast once the download finishes, which sets autoplayed[0].
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 1, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);

        // The request is accepted and queued, and while queued the service runs in the foreground
        // with a status_downloading notification.
        assertTrue(cache.requestDownload(EPISODE, false, true, autoplay));
        assertEquals(CacheItem.Status.QUEUED, cache.getItem(EPISODE).status);
        assertEquals(app.getString(R.string.status_downloading),
            shadowOf(shadowOf(cache).getLastForegroundNotification()).getContentTitle());
        runner.waitFor(() -> runner.received(BROADCAST + "DOWNLOADED") && autoplayed[0]);

        File file = new File(cache.getLocalPath(EPISODE));
        // Equal lengths show that the whole body reached the item's local path.
        assertEquals(new File("stubs/media/evening-talk.ogg").length(), file.length());
        assertEquals(file.getPath(), runner.last(BROADCAST + "DOWNLOADED").getStringExtra(
            "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.TO_PATH"));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(EPISODE).status);
        assertTrue(cache.getItem(EPISODE).flagged && cache.isInCache(EPISODE));
        // Once the download completes, the service leaves the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A file already cached is not fetched again, and the service stays out of the foreground.
        assertTrue(cache.requestDownload(EPISODE, false, false, null));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aCancelledDownloadStopsAndLeavesNoFile() throws Exception {
        // The stub's live endpoint keeps sending, so the cancel lands while the item is
        // DOWNLOADING.
        String live = StubServer.BASE + "live";
        cache.download(live);
        runner.waitFor(() -> cache.getItem(live).status == CacheItem.Status.DOWNLOADING);
        cache.cancelDownload(live);
        runner.waitFor(() -> cache.getItem(live).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(cache.getLocalPath(live)).exists());
        // Neither the final file nor its ".part" companion may remain.
        assertFalse(new File(cache.getLocalPath(live) + ".part").exists());
    }

    @Test
    public void aDeletedDownloadIsGoneAndReadyAgain() throws Exception {
        cache.download(EPISODE);
        runner.waitFor(() -> runner.received(BROADCAST + "DOWNLOADED"));
        String path = cache.getLocalPath(EPISODE);

        // Deleting returns true, removes the file, and resets the item to READY and unflagged.
        assertTrue(cache.deleteItem(EPISODE));
        runner.waitFor(() -> runner.received(BROADCAST + "DELETED"));
        assertFalse(new File(path).exists());
        assertEquals(CacheItem.Status.READY, cache.getItem(EPISODE).status);
        assertFalse(cache.getItem(EPISODE).flagged);
    }

    @Test
    public void aRefusedTypeAndAnUnreachableServerEndInErrors() throws Exception {
        // The stub's base URL answers with text/html, a type the cache refuses. The ERROR
        // broadcast names that type and carries the URL in its FILE extra.
        cache.download(StubServer.BASE);
        runner.waitFor(() -> cache.getItem(StubServer.BASE).status == CacheItem.Status.ERROR);
        Intent error = runner.last(BROADCAST + "ERROR");
        assertTrue(error.getStringExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.ERROR_MESSAGE")
            .contains("text/html"));
        assertEquals(StubServer.BASE, error.getStringExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.FILE"));

        // Nothing listens on loopback port 9, so the download ends in ERROR and leaves no file.
        String unreachable = "http://127.0.0.1:9/gone.ogg";
        cache.download(unreachable);
        runner.waitFor(() -> cache.getItem(unreachable).status == CacheItem.Status.ERROR);
        assertFalse(new File(cache.getLocalPath(unreachable)).exists());
    }

    @Test
    public void nothingIsDownloadedWithoutWritableStorage() {
        // With storage mounted read-only, download returns false and nothing is marked as
        // downloaded.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertFalse(cache.download(EPISODE));
        assertFalse(cache.isDownloaded(EPISODE));
    }

    @Test
    public void theCacheMapSurvivesASaveAndALoad() throws Exception {
        // The status and progress are set in memory, then persisted through the service's
        // SAVE_CACHE action; SAVED confirms the write.
        cache.setItemStatus(EPISODE, CacheItem.Status.PAUSED);
        cache.setItemProgress(EPISODE, 1234);
        cache.startService(new Intent("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCache.action.SAVE_CACHE",
            null, app, AudioCacheService.class));
        runner.waitFor(() -> runner.received(BROADCAST + "SAVED"));

        // Stopping the service and re-registering the map makes the next bind act like a fresh
        // start that has to reload from disk.
        runner.stop(AudioCacheService.class);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService fresh = bind(runner);
        // A change made before the first cache file is chosen is merged into what the file holds.
        String live = StubServer.BASE + "live";
        fresh.setItemStatus(live, CacheItem.Status.STOPPED);
        fresh.setCurrentFile("audio_cache.dat");
        // LOADED follows reading the chosen file; afterwards the saved PAUSED/1234 and the earlier
        // in-memory STOPPED are both present.
        runner.waitFor(() -> runner.received(BROADCAST + "LOADED"));
        assertEquals(CacheItem.Status.PAUSED, fresh.getItem(EPISODE).status);
        assertEquals(1234, fresh.getItem(EPISODE).progress);
        assertEquals(CacheItem.Status.STOPPED, fresh.getItem(live).status);
    }

    @Test
    public void anOlderCacheFileIsMergedIntoTheCurrentOneAndDeleted() throws Exception {
        // An older map is written under another file name so that there is something to merge.
        AudioCacheMap older = new AudioCacheMap(null);
        older.setProgress(EPISODE, 42);
        AudioCacheSaver.write(app, "Audio370332_cache.dat", older);
        cache.setItemStatus(StubServer.BASE + "live", CacheItem.Status.STOPPED);

        // Merging reads the older file into the current map and deletes the file. The in-memory
        // STOPPED status survives alongside the merged progress of 42.
        cache.mergeAndDeleteFile("Audio370332_cache.dat");
        runner.waitFor(() -> runner.received(BROADCAST + "LOADED")
            && !app.getFileStreamPath("Audio370332_cache.dat").exists());
        assertEquals(42, cache.getItem(EPISODE).progress);
        assertEquals(CacheItem.Status.STOPPED, cache.getItem(StubServer.BASE + "live").status);
        // The current map stays registered under its own name after the merge.
        assertNotNull(AudioCacheService.getCacheMap("audio_cache.dat"));
    }
}
