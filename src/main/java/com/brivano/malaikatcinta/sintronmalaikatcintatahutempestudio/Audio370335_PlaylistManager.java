/*
 * Handles load, expand and save requests one at a time on the IntentService worker thread and
 * reports each outcome as a local broadcast. Each step records a PlaylistStatus, both in the
 * status field and in private shared preferences, so the static isLoading, isSaving and
 * isExpanding helpers can read the last status from any ContextWrapper. A loaded or expanded
 * playlist is kept in the static lastPlaylist, which later EXPAND and SAVE intents read, so those
 * need a prior successful load or a setLastPlaylist call. A CANCEL intent is acted on in
 * onStartCommand, which sets the cancelled flag and cancels the current loader or expander.
 */
package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio370335_PlaylistManager extends IntentService {
    /**
     * All four action strings begin with the value returned by getActionPrefix.
     */
    private static final String ACTION_LOAD = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370335.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370335.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370335.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370335.PlaylistManager.action.CANCEL";
    /**
     * Extra keys lack the Audio370335 segment, so unlike the actions and broadcasts they do not
     * start with getActionPrefix.
     */
    private static final String PLAYLIST_FILENAME = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_MAX_AGE = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 86400000 ms is 24 hours; it applies only when a LOAD intent has no MAX_AGE extra.
     */
    private static final long PLAYLIST_DEFAULT_MAX_AGE = 86400000L;
    private static final String PLAYLIST_STATUS = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String TRACK_FILES_RES_ID = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.FILES_RES_ID";
    private static final String TRACK_NAMES_RES_ID = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String TRACK_DESCS_RES_ID = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String SHARED_PREFERENCES = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370335.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Broadcast actions also share the action prefix; they go through LocalBroadcastManager, so
     * only receivers in this process get them.
     */
    private static final String PLAYLIST_SAVED = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370335.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370335.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_LOADED = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370335.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370335.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives the service instance; IntentService stops after its queue empties, but
     * a later EXPAND or SAVE can still use it.
     */
    private static Playlist lastPlaylist = null;
    /**
     * Created in onCreate; every broadcast method depends on it.
     */
    private LocalBroadcastManager broadcaster = null;
    /**
     * Set on the main thread by onStartCommand and never reset, so it affects every intent this
     * instance still handles.
     */
    private volatile boolean cancelled = false;
    /**
     * Replaced by each load and save, and the expander by each expand, so a cancel reaches
     * whichever job is current.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;

    public Audio370335_PlaylistManager() {
        // Names the worker thread.
        super("Audio370335_PlaylistManager");
    }

    /** Builds a LOAD intent suitable for handling by the service. */
    static Intent newLoadIntent(Context context, String filename) {
        // Explicit intent, so it is delivered to this service only.
        Intent i = new Intent(ACTION_LOAD, null, context,
                Audio370335_PlaylistManager.class);
        i.putExtra(PLAYLIST_FILENAME, filename);
        // Ignore default of 24 hours
        i.putExtra(PLAYLIST_MAX_AGE, 0L);
        // With max age 0, the maxAge > 0 test in loadPlaylist fails and any file age is accepted.
        return i;
    }

    /**
     * Loads a playlist from the file with the given name.
     *
     * @param filename name of the playlist file
     * @param maxAge   maximum age of the file in milliseconds; 0 or less disables the age check
     * @return the loaded playlist, or null if it is stale or could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Stays null unless the file passes the cancel, failure and age checks, in which case the
        // second load call builds the playlist.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Example: maxAge 86400000 and loadedAtMillis 90000000 ms before now gives diff
                // 90000000, above maxAge, so the status is STALE and null is returned.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled or failed, no status is set here, so it stays
                // whatever the caller set, LOADING for a LOAD intent.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long diff = now - loader.loadedAtMillis;
                    if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
                        // Files older than maxAge, or with a timestamp in the future, are deemed stale.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Load the playlist
                        playlist = loader.load(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The playlist is handed to AudioService here, before onHandleIntent
                        // checks for cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it must be caught first to get
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the name persisted by setStatus and gives UNKNOWN if none was stored; valueOf throws
     * IllegalArgumentException for a string that is not a constant name.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPref = ctxWrapper.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains(STATUS_KEY)) {
            String name = sharedPref.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            s = PlaylistStatus.valueOf(name);
        }
        return s;
    }

    /**
     * Returns the action prefix for this service
     *
     * @return the prefix shared by this service's actions
     */
    public static String getActionPrefix() {
        return "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370335.PlaylistManager.";
    }

    /**
     * Set the last playlist reference, an alternative to having to load it again.
     *
     * @param playlist the playlist to remember
     */
    static void setLastPlaylist(Playlist playlist) {
        // Lets a caller supply the playlist that EXPAND and SAVE work on without a LOAD.
        lastPlaylist = playlist;
    }

    /**
     * Saves the given {@link Playlist} to a file with the given filename
     *
     * @param playlist the {@link Playlist} to save
     * @param filename name of the file to write
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field, so onDestroy and a cancel act on this save loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(PLAYLIST_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);

                    // Returning here skips the error status and broadcast at the end; an
                    // IOException falls through to them.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so getStoredStatus sees the new status once this returns; the
     * write blocks only the worker thread.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        // Store this status persistently so it can still be examined later
        SharedPreferences sharedPref = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor edit = sharedPref.edit();
            if (edit != null) {
                edit.putString(STATUS_KEY, s.name());
                edit.commit();
            }
        }
    }

    /**
     * Sends the current status name, so every caller sets the failure status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PLAYLIST_STATUS, status.name());
        if (filename != null) broadcast.putExtra(PLAYLIST_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcast);
    }


    /**
     * Return last playlist used by or produced by this service.
     *
     * @return a value which may be null
     */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Returns whether the last stored status of this service is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper ctxWrapper) {
        // Reads the persisted status, so it reflects the last recorded step even after the service
        // has stopped.
        return getStoredStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper ctxWrapper) {
        PlaylistStatus s = getStoredStatus(ctxWrapper);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving.
     */
    static boolean isSaving(ContextWrapper ctxWrapper) {
        PlaylistStatus s = getStoredStatus(ctxWrapper);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled, since every broadcast sends through this manager.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't interrupt a save in progress
        if (status != PlaylistStatus.SAVING) {
            // Only a load or save in progress is stopped; an expander is cancelled below whatever
            // the status.
            if (loader != null && (loader.isLoading() || loader.isSaving()))
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null) {
            if (expander.isExpanding() || expander.hasPendingExpand()) expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its worker thread, one queued intent at a time.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PLAYLIST_FILENAME);
                final long maxAge = intent.getLongExtra(PLAYLIST_MAX_AGE, PLAYLIST_DEFAULT_MAX_AGE);
                // A missing or empty filename fails at once with ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Load the playlist (will also send it to the music service)
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after loading, so a cancel during the load reports CANCELLED_LOADING
                // even when a playlist was built; an expander cancelled during an earlier intent
                // also counts.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    // Notify listeners
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // lastPlaylist changes only on a successful load.
                    lastPlaylist = playlist;
                    broadcast.putExtra(PLAYLIST_FILENAME, filename);
                    broadcast.putExtra(PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcast);
                } else {
                    // Load failed
                    Intent broadcast = new Intent();
                    // The status sent can be STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                    // when the loader failed without throwing.
                    broadcast.setAction(PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(PLAYLIST_STATUS, status.name());
                    broadcast.putExtra(PLAYLIST_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expands the playlist held in lastPlaylist using string arrays named by resource
                // IDs in the intent.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist incomplete = lastPlaylist;
                if (incomplete == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist playlist = null;
                String playlistId = incomplete.id, filename;
                int filesResId, namesResId, descsResId, typesResId;
                boolean saveAfterExpanding;
                // Absent resource ID extras default to 0.
                filesResId = intent.getIntExtra(TRACK_FILES_RES_ID, 0);
                namesResId = intent.getIntExtra(TRACK_NAMES_RES_ID, 0);
                descsResId = intent.getIntExtra(TRACK_DESCS_RES_ID, 0);
                typesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(PLAYLIST_FILENAME);
                // A null filename passes this test, since "".equals(null) is false; savePlaylist
                // then rejects it and reports ERROR_SAVING.
                saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    // Quick check in case several Expand intents queued
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, incomplete.id);
                    return;
                } else if (incomplete != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Kept in the expander field so onStartCommand and onDestroy can cancel
                        // it.
                        expander = new Playlist.PlaylistExpander(incomplete.id, incomplete.title);
                        if (expander != null) {
                            // Track data come from the intent's resource IDs, while the IDs
                            // recorded on the expander below are copied from the incomplete
                            // playlist.
                            String[] tracks = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(namesResId);
                            String[] descs = res.getStringArray(descsResId);
                            String[] types = res.getStringArray(typesResId);
                            expander.filesResId = incomplete.filesResId;
                            expander.titlesResId = incomplete.titlesResId;
                            expander.descriptionsResId = incomplete.descriptionsResId;
                            expander.trackTypesResId = incomplete.trackTypesResId;
                            // Expand the playlist
                            playlist = expander.expand(tracks, titles, descs, types).build();
                        }
                    }
                }
                // A cancel delivered while expand ran gives CANCELLED_EXPANDING and discards any
                // built playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    // EXPANDED is set before the optional save, which then moves the status to
                    // SAVING and SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Discard incomplete playlist from the service
                    AudioService.onPlaylistExpanded(incomplete);
                    if (playlist != null) {
                        // Notify listeners
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing lastPlaylist means a later SAVE writes the expanded playlist.
                        lastPlaylist = playlist;
                        broadcast.putExtra(PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves lastPlaylist; if none is held, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(lastPlaylist, intent.getStringExtra(PLAYLIST_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread when an intent arrives, before IntentService queues it, so a cancel
     * reaches the job the worker is running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle cancellation as soon as possible, even though subsequent intents will have to wait
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
