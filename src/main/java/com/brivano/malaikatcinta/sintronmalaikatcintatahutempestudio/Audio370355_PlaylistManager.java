/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * keeping the working playlist in a static field that every caller shares. Callers start it with
 * action intents, and createLoadIntent builds the load one. onHandleIntent dispatches on the
 * action, then calls loadPlaylist or savePlaylist or expands the current playlist, and reports
 * each outcome through LocalBroadcastManager with filename, playlist id or status extras. Each
 * step records a PlaylistStatus both in a field and in private SharedPreferences, so the static
 * helpers can tell from any context whether work is in progress. A CANCEL intent is caught in
 * onStartCommand on the main thread, which flags the live loader and expander, and the worker
 * checks those flags when each step returns.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio370355_PlaylistManager extends IntentService {
    /**
     * Static, so the playlist outlives a single service instance. It is replaced only after a
     * successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the last value passed to setStatus. It is volatile because the worker thread writes
     * it while onDestroy reads it on the main thread. broadcastError copies it into the error
     * intent, so it must be set before that call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced by each load or save and read on the main thread by onStartCommand and onDestroy to
     * mark it cancelled, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Replaced by each expand and cancelled from the main thread in the same way as the loader.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only onStartCommand assigns it and nothing resets it. Once it is set, every later load or
     * expand handled by this instance reports a cancelled result.
     */
    private volatile boolean cancelled;

    /**
     * These are the actions matched in onHandleIntent and onStartCommand; each one is
     * getActionPrefix plus a suffix.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * These are the actions of outgoing local broadcasts. Every broadcast this class sends also
     * carries CATEGORY_DEFAULT.
     */
    private static final String PLAYLIST_LOADED_BROADCAST_ACTION
            = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    private static final String PLAYLIST_SAVED_BROADCAST_ACTION
            = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION
            = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION
            = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    private static final String ERROR_BROADCAST_ACTION = getActionPrefix() + "broadcast.ERROR";

    /**
     * Extra keys read in onHandleIntent; when an extra is absent, the defaults given there apply,
     * for example 0 for the resource ids.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS
            = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILENAME
            = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS
            = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID
            = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID
            = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public Audio370355_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio370355_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because only positive limits
     * are compared.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio370355_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, or when the loader was cancelled or
     * failed during the load; the reason is left in the stored status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Kept in the field rather than a local so that onStartCommand and onDestroy can cancel it
        // while load runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before the file load, so age is measured from this moment back to the
                // loader's loadedAtMillis.
                long timestamp = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // In either of these loader states nothing is read and playlist stays null.
                // onHandleIntent then reports a cancelled loader as a cancelled load.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // Nothing to read
                } else {
                    long age = timestamp - playlistLoader.loadedAtMillis;
                    // Only a positive limit is enforced, and a negative age (loadedAtMillis later
                    // than timestamp) also counts as stale. Example: timestamp 10,000,
                    // loadedAtMillis 8,500 and limit 1,000 give an age of 1,500 and STALE. With
                    // limit 0 the playlist is read regardless of age.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only this branch yields a non-null result. AudioService is told about it
                        // before onHandleIntent stores it as currentPlaylist.
                        playlist = playlistLoader.load(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so it works from any context without a service
     * instance, and yields UNKNOWN when nothing is stored. The preference file name must match the
     * one in setStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370355.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370355.PlaylistManager.";
    }

    /**
     * Sets the shared playlist that ACTION_EXPAND and ACTION_SAVE read.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist (for instance ACTION_SAVE before anything was loaded) or a null or empty
        // filename fails at once. It gets ERROR_SAVING and an error broadcast that carries the
        // filename if there is one.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field, but onDestroy skips cancelling the loader while status
            // is SAVING, so teardown does not flag a save in progress.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    // SAVED is stored before the broadcast, so receivers that call getStatus
                    // already see it.
                    setStatus(PlaylistStatus.SAVED);
                    Intent statusIntent = new Intent();
                    statusIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(statusIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit() writes synchronously on the calling thread, so the persisted value is in place
     * before the next broadcast goes out. The file name and the STATUS key here are what getStatus
     * reads.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370355.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are attached only when non-null: load and save errors carry the
     * filename, and expand errors carry the id when a playlist existed.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intentPlaylistError = new Intent();
        intentPlaylistError.setAction(ERROR_BROADCAST_ACTION);
        intentPlaylistError.addCategory(Intent.CATEGORY_DEFAULT);
        intentPlaylistError.putExtra(EXTRA_STATUS,status.name());
        if ( filename != null) {
            intentPlaylistError.putExtra(EXTRA_FILENAME,filename);
        }
        if ( playlistId != null) {
            intentPlaylistError.putExtra(EXTRA_PLAYLIST_ID,playlistId);
        }
        broadcastManager.sendBroadcast(intentPlaylistError);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they reflect the last step
     * any instance recorded.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Needed by onHandleIntent and every broadcast helper; onCreate runs before any intent is
        // delivered.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone so the write can complete. Otherwise a
        // loader that is still loading or saving is flagged CANCELLED, and loadPlaylist and
        // onHandleIntent then see that flag.
        if ( status != PlaylistStatus.SAVING && playlistLoader != null ) {
            if ( playlistLoader.isLoading() || playlistLoader.isSaving() ) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        if ( playlistExpander != null ) {
            // The expander is cancelled whether it is mid-expansion or only has an expand pending.
            if ( playlistExpander.isExpanding() || playlistExpander.hasPendingExpand() ) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the limit is 86,400,000 ms (24 hours); createLoadIntent
                // passes 0 instead.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel request, or a loader or expander cancelled by the time the load
                    // returns, is reported as a cancelled load. In that case currentPlaylist keeps
                    // its previous value.
                    if ( cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent intentPlaylist = new Intent();
                                intentPlaylist.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
                                intentPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only on this success path, so a failed
                                // or cancelled load keeps the previous playlist.
                                currentPlaylist = playlist;
                                intentPlaylist.putExtra(EXTRA_FILENAME, filename);
                                intentPlaylist.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(intentPlaylist);
                            }
                        } else {
                            // A null result keeps the status left by loadPlaylist: STALE,
                            // NOT_FOUND or ERROR_LOADING, or still LOADING when the loader
                            // reported failure without throwing. That value travels in this
                            // broadcast.
                            Intent intentNotLoaded = new Intent();
                            intentNotLoaded.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                            intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
                            intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(intentNotLoaded);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the shared currentPlaylist, so a load or setCurrentPlaylist
                // must have run first. With none, ERROR_EXPANDING is broadcast without an id.
                Playlist playlist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is missing.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving even when the flag is set. A null filename
                    // still reads the flag and then fails in savePlaylist with ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlistId);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                // The arrays come from the ids in the intent, while the expander
                                // records the resource ids stored on the current playlist.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.titlesResId = playlist.titlesResId;
                                playlistExpander.descriptionsResId = playlist.descriptionsResId;
                                playlistExpander.trackTypesResId = playlist.trackTypesResId;
                                playlistExpander.filesResId = playlist.filesResId;
                                // If expand and build yield null, ERROR_EXPANDING is reported
                                // below.
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // An expander cancelled during build counts as a cancellation that raced with
                    // expansion and is reported as cancelled, not as success.
                    if ( playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,playlistId);
                    } else if (expandedPlaylist != null) {
                        // The expanded playlist becomes currentPlaylist and is broadcast before
                        // any save. A failed save therefore keeps the expansion but replaces
                        // EXPANDED with ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent intentPlaylist = new Intent();
                            intentPlaylist.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
                            intentPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            intentPlaylist.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intentPlaylist);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist,filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; savePlaylist sets SAVING
                // again and handles a null playlist.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist,filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ( intent != null ) {
            String action = intent.getAction();
            if ( ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if ( playlistLoader != null ) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if ( playlistExpander != null ) {
                    playlistExpander.cancel();
                }
                // The CANCEL intent is still handed to super below, and onHandleIntent does
                // nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
