/*
 * Lists a playlist in a RecyclerView, plays a tapped track through a bound AudioService and looks
 * up a track's info from its context menu. The playlist comes from Audio370334_PlaylistManager.
 * onCreate starts a load unless one is running. The local broadcast receiver registered in onStart
 * either asks for an expansion when nothing was loaded, or pushes the manager's current playlist
 * into the adapter, and onStop saves the playlist back. A lookup runs in two dialogs: choosing the
 * menu item stores pendingItem and shows the progress dialog, onPrepareDialog starts a task chosen
 * by the item's kind, and the static helpers at the end fill the track fields and swap in the info
 * dialog.
 */
package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * An audio screen that lists its playlist, which Audio370334_PlaylistManager loads, expands and
 * saves; a tapped track plays in AudioService, and a track's context menu shows its track info.
 */
public class Audio370334 extends AndromoActivity
    implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * The id given to the playlist that expandPlaylist builds.
     */
    private static final String PLAYLIST_ID = "Audio370334/playlist_837539_688754_370334";
    /**
     * One file serves for the load in onCreate, the save in onStop and the save after an
     * expansion.
     */
    private static final String PLAYLIST_FILE = "Audio370334_playlist.json";
    /**
     * Dialog ids for showDialog and onCreateDialog; the progress dialog is shown first and the
     * track info dialog replaces it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    // The track info the dialog shows, as the lookups fill it in.
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Set when the info dialog is shown; its OK button and cancelling it both clear it.
     */
    boolean showingTrackInfo;
    /** The live stream whose server gave no status page, which isn't asked again. */
    volatile String lastBadHtml;

    private final Handler handler = new Handler();
    /**
     * Stays null until the manager broadcasts a loaded or expanded playlist, so the handlers below
     * test it before use.
     */
    private Playlist playlist;
    private RecyclerView recyclerView;
    /**
     * The info dialog's inflated content; null while no info dialog exists, which makes
     * updateTrackInfoViews return early.
     */
    private View trackInfoView;
    /**
     * The item whose info was asked for; read when the progress dialog is prepared and cleared by
     * resetTrackInfo.
     */
    private AudioItem pendingItem;
    /**
     * Kept so the lookup can be cancelled when the progress dialog is cancelled or the screen is
     * destroyed.
     */
    private BackgroundLoadTask infoTask;
    /**
     * Null before the service connects and after it disconnects, and onTrackSelected ignores taps
     * then.
     */
    private AudioService audioService;
    /**
     * Holds bindService's result, so onStop unbinds only a binding that was made.
     */
    private boolean serviceBound;
    private LocalBroadcastManager localBroadcastManager;

    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast expects the service's binder to be a ServiceBinder holding the service
            // itself.
            audioService = ((ServiceBinder<AudioService>)binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When no saved playlist could be loaded, the playlist is built afresh from the
            // resource arrays instead.
            if (Audio370334_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            }
            else if (Audio370334_PlaylistManager.getCurrentPlaylist() != null) {
                // Loaded and expanded broadcasts both end here; the manager's current playlist
                // replaces this screen's and goes into the adapter.
                playlist = Audio370334_PlaylistManager.getCurrentPlaylist();
                ((PlaylistAdapter)recyclerView.getAdapter()).setPlaylist(playlist);
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio370334_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return new ReachabilityChecker().isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio370334_activity_title);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with a null playlist, since none has arrived yet; the receiver
        // supplies the real one later.
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio370334));
        // Skipped while a load or expansion is running, so a recreated screen doesn't start a
        // second one and gets the result through the receiver instead.
        if (!Audio370334_PlaylistManager.isLoadingOrExpanding(this)) {
            startService(Audio370334_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(Audio370334_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audio370334_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audio370334_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered here and unregistered in onStop, so the receiver is only live while the
        // screen is started; the two calls must stay paired.
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        // BIND_AUTO_CREATE creates the service if it isn't running yet.
        serviceBound = bindService(new Intent("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.audio.action.START",
            null, this, AudioService.class), playerConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves only when there is a playlist and no save or expansion is already running; the
        // playlist becomes the manager's current one before the SAVE request is sent.
        if (playlist != null && !Audio370334_PlaylistManager.isSavingOrExpanding(this)) {
            Audio370334_PlaylistManager.setCurrentPlaylist(playlist);
            startService(managerIntent("SAVE").putExtra(Audio370334_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE));
        }
        // Both teardown steps mirror onStart, so a stopped screen holds no receiver and no
        // binding.
        localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
        }
    }

    @Override
    protected void onDestroy() {
        // A lookup still running when the screen dies is cancelled.
        if (infoTask != null) {
            infoTask.cancel(true);
        }
        super.onDestroy();
    }

    private Intent managerIntent(String action) {
        // The action is the manager's prefix, then "action.", then the verb, as in "SAVE" or
        // "EXPAND"; the intent names the manager class explicitly.
        return new Intent(Audio370334_PlaylistManager.getPrefix() + "action." + action, null, this,
            Audio370334_PlaylistManager.class);
    }

    /** Has the playlist manager build the playlist again from the arrays, fetching its feeds. */
    private void expandPlaylist() {
        // A playlist built with only this screen's id set becomes current first; the EXPAND
        // request then names the four resource arrays to fill it from and asks for a save
        // afterwards.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = PLAYLIST_ID;
        Audio370334_PlaylistManager.setCurrentPlaylist(expander.build());
        startService(managerIntent("EXPAND")
            .putExtra(Audio370334_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio370334_track_files)
            .putExtra(Audio370334_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio370334_track_titles)
            .putExtra(Audio370334_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio370334_track_descriptions)
            .putExtra(Audio370334_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio370334_track_types)
            .putExtra(Audio370334_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
            .putExtra(Audio370334_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The refresh item is added in code rather than inflated, and the base call is told not to
        // tint icons.
        menu.add(Menu.NONE, R.id.refresh, Menu.NONE, R.string.menu_refresh);
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            // Refresh rebuilds the playlist from the arrays just as a failed load does.
            expandPlaylist();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTrackSelected(int position) {
        // Does nothing until the service is bound, the playlist has arrived and the position is in
        // range.
        if (audioService != null && playlist != null && playlist.isValidIndex(position)) {
            audioService.setPlaylist(playlist);
            startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
                .putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.TRACK_INDEX", position));
            // Every row is redrawn after the play request is sent.
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 marks this screen's track info item and the item id carries the track's
            // position; onContextItemSelected relies on both.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The index is checked again because the playlist can be replaced between opening the menu
        // and choosing the item.
        if (item.getGroupId() == 6 && playlist != null && playlist.isValidIndex(item.getItemId())) {
            pendingItem = playlist.getItem(item.getItemId());
            // Showing the progress dialog leads to onPrepareDialog, which starts the lookup.
            showDialog(DIALOG_PROGRESS);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            // The view is kept in a field so updateTrackInfoViews can fill it now and again later.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            updateTrackInfoViews(this);
            DialogInterface.OnCancelListener closed = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            };
            return new AlertDialog.Builder(this)
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(closed)
                .create();
        }
        if (id == DIALOG_PROGRESS) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling stops the task, forgets the pending item and removes the dialog, so the
            // next request builds a new one.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                    }
                    resetTrackInfo(Audio370334.this);
                    removeDialog(DIALOG_PROGRESS);
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    /** Each showing of the progress dialog starts a lookup of the pending item. */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != DIALOG_PROGRESS) {
            return;
        }
        AudioItem item = pendingItem;
        if (item == null) {
            // Posted rather than run at once, so it runs after this method returns and the dialog
            // has finished showing.
            handler.post(new TrackInfoUnavailableRunnable(this));
        }
        else if (item.type.isLiveStream()) {
            // A stream whose server already gave no status page goes straight to the info dialog
            // with an empty result, without asking again.
            if (item.uri.equals(lastBadHtml)) {
                showTrackInfo(this, item, LoadResult.empty());
            }
            else {
                ShoutcastInfoTask task = new ShoutcastInfoTask(new TrackInfoResultListener(this, item));
                infoTask = task;
                task.execute(item.uri);
            }
        }
        else if (item.isAsset()) {
            try {
                // An asset path is relative to the playlist's folder when it has one: folder
                // "audio" and uri "a.mp3" give "audio/a.mp3".
                String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
                // openFd fails with an IOException for a compressed or missing asset, and the
                // catch below then posts a ShowTrackInfoRunnable for the item.
                AssetFileDescriptor asset = getAssets().openFd(path);
                AssetInfoTask task = new AssetInfoTask(new TrackInfoLoadedListener(this, item));
                infoTask = task;
                task.execute(asset);
            }
            catch (IOException e) {
                e.printStackTrace();
                handler.post(new ShowTrackInfoRunnable(this, item));
            }
        }
        else {
            // An item that is neither a live stream nor an asset is read by its uri as a local
            // file.
            LocalFileInfoTask task = new LocalFileInfoTask(new TrackInfoLoadedListener(this, item));
            infoTask = task;
            task.execute(item.uri);
        }
    }

    /** Shows a live stream's Shoutcast status, or only what the playlist knows of it. */
    static void showTrackInfo(Audio370334 audio, AudioItem item, LoadResult result) {
        // removeDialog disposes of the progress dialog, so the next lookup shows a newly built
        // one.
        audio.removeDialog(DIALOG_PROGRESS);
        resetTrackInfo(audio);
        String divider = System.getProperty("line.separator");
        // LoadResult.empty() is compared by identity, so only that shared instance and null count
        // as no result.
        boolean known = result != null && result != LoadResult.empty();
        // A song title, when there is one, follows the item title after a blank line; with none,
        // the title stands alone.
        audio.trackTitle = known && result.getSongTitle().length() > 0
            ? item.title + divider + divider + result.getSongTitle() : item.title;
        // With no result the Shoutcast text is empty and its section hidden; otherwise it holds
        // status, current and unique listeners, peak, maximum and bitrate, one per line.
        audio.trackShoutcast = !known ? "" : audio.getString(result.online != 0
                ? R.string.metadata_status_online : R.string.metadata_status_offline)
            + divider + audio.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
            + divider + audio.getString(R.string.metadata_peak_listeners, result.peakListeners)
            + divider + audio.getString(R.string.metadata_max_listeners, result.maxListeners)
            + divider + audio.getString(R.string.metadata_bitrate, result.bitrate);
        // A stream has no artist, album or year here, so those sections are hidden.
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackDescription = item.description;
        updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        // The dialog is dropped after the views are updated, so showDialog rebuilds it and
        // onCreateDialog fills it from the fields just set.
        prepareTrackInfoDialog(audio);
        audio.showDialog(DIALOG_TRACK_INFO);
    }

    /** Ends the lookup that was running. */
    static void resetTrackInfo(Audio370334 audio) {
        // Only the references are cleared; cancelling a task is left to the caller.
        audio.infoTask = null;
        audio.pendingItem = null;
    }

    /** Drops the track info dialog, so the next showing builds it with the new track info. */
    static void prepareTrackInfoDialog(Audio370334 audio) {
        audio.removeDialog(DIALOG_TRACK_INFO);
        audio.trackInfoView = null;
    }

    /** Puts the track info in the dialog's views; a section with nothing to say is hidden. */
    static void updateTrackInfoViews(Audio370334 audio) {
        View view = audio.trackInfoView;
        // With no dialog built yet there is nothing to fill; onCreateDialog calls this again once
        // it inflates the view.
        if (view == null) {
            return;
        }
        ((TextView)view.findViewById(R.id.title_text)).setText(
            TextUtils.isEmpty(audio.trackTitle) ? audio.getString(R.string.track_has_no_title) : audio.trackTitle);
        showSection(view, audio.trackArtist, R.id.artist_heading, R.id.artist_line, R.id.artist_text);
        showSection(view, audio.trackAlbum, R.id.album_heading, R.id.album_line, R.id.album_text);
        showSection(view, audio.trackYear, R.id.year_heading, R.id.year_line, R.id.year_text);
        showSection(view, audio.trackShoutcast, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
        showSection(view, audio.trackDescription, R.id.description_heading, R.id.description_line, R.id.description_text);
    }

    private static void showSection(View view, String text, int headingId, int lineId, int textId) {
        // Heading, divider line and text share one visibility, so an empty or null text hides the
        // whole section.
        int visibility = TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE;
        view.findViewById(headingId).setVisibility(visibility);
        view.findViewById(lineId).setVisibility(visibility);
        ((TextView)view.findViewById(textId)).setText(text);
        view.findViewById(textId).setVisibility(visibility);
    }
}
