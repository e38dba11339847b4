/*
 * Shows one playlist of audio tracks in a RecyclerView above a control bar, and drives playback by
 * binding to AudioService and sending it action intents, while AudioService reports back through
 * local broadcasts that AudioServiceReceiver turns into seek bar, time, title and button updates.
 * The playlist is either built at once from resource arrays or, when expandable, obtained from
 * Audio370332_PlaylistManager, which loads, expands and saves a JSON file and answers through
 * PlaylistManagerReceiver. A second bound service, AudioCacheService, tracks downloads, and once
 * it connects a CacheSyncTask reconciles each item's cache status with the disk and the player.
 * Bindings and receivers are made in onStart and undone in onStop, so the service-dependent code
 * runs only between those calls and must tolerate a null service. Shuffle and repeat modes are
 * kept in shared preferences and pushed to the local playlist, the service and the icons whenever
 * they change.
 */
package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioService.PlayerState;
import com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Playlist.PlaylistExpander;
import com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Playlist.PlaylistMode;
import com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Playlist.PlaylistSource;
import com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Playlist.PlaylistTrigger;
import com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control bar buttons and also receives row taps
 * and per-row context menu creation from PlaylistAdapter, so onClick, onTrackSelected and
 * onCreateItemContextMenu are the entry points for every user action on the list and bar.
 */
public class Audio370332 extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
    // Permission request types
    private static final int PERMISSION_SET_RINGTONE = 1;
    /**
     * These request codes serve three roles at once: the code passed to requestPermissions, the
     * value kept in pendingPermissionType, and (1, 2 and 3) the context menu group ids that
     * onCreateItemContextMenu adds and onContextItemSelected dispatches on, so changing one value
     * breaks the mapping in all three places.
     */
    private static final int PERMISSION_SET_NOTIFICATION = 2;
    private static final int PERMISSION_SET_ALARM = 3;

    // Activity request types for startActivityForResult
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog; DIALOG_PROGRESS is
     * shown first while track info loads in the background and is removed in showTrackInfo just
     * before DIALOG_TRACK_INFO is shown.
     */
    private static final int DIALOG_PROGRESS = 3;

    /**
     * 24 * 60 * 60 * 1000 = 86400000 milliseconds; passed as the maximum age of the stored
     * playlist file, while a value of 0 is passed when a fresh copy is needed after recreation
     * with the info dialog open.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the key "material".
     */
    private static AndromoActivity.ReachabilityChecker parentChecker = new AndromoActivity.ReachabilityChecker();

    // Instance variables
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The trackInfo fields hold the text currently shown in the track info dialog; they are
     * written by showTrackInfo, copied into the instance-state bundle and read back in onCreate,
     * so onPrepareDialog can refill the dialog after the activity is recreated.
     */
    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * -1 marks the resource id as not yet resolved; onCreate resolves it once through AppStrings,
     * and both share paths pass it back to AppStrings.getAppName for the fallback text.
     */
    int appNameResId = -1;

    /**
     * The sound type (one of the PERMISSION_SET_* codes) and playlist position waiting for a
     * permission answer; -1 in both means nothing is pending, and every denial, cancel or
     * completed result path sets both back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences at each onStart so a change made in settings while the
     * activity was stopped is picked up.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;

    /**
     * Starting icon and text colors until applyToolbarColors replaces them with values from the
     * toolbar theme or the palette swatch.
     */
    private int defaultIconColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    private int toolbarColor;

    /**
     * serviceBound is set only by the connection callback, while serviceBindRequested is set when
     * bindService is called; onStart checks both so it does not bind again while a connection is
     * pending, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    // Track what sound options we have at build time
    // per activity.
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True when the playlist is obtained through the playlist manager service (load, expand, save)
     * rather than built directly from resource arrays; it is saved in the instance state and
     * decides whether onRestart and onStop talk to the manager.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists and the
     * menu removes the item otherwise.
     */
    private boolean needRefreshAction;
    /**
     * Set when the refresh spinner is wanted before the options menu exists; onCreateOptionsMenu
     * starts the spinner once refreshMenuItem is available, and the flag survives recreation
     * through the bundle.
     */
    private boolean startProgressWhenReady;
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the following onPause, which resets
     * it.
     */
    private boolean retainingInstance;

    private MenuItem refreshMenuItem;

    private String statusText;
    /**
     * Flipped on each tick of titleBlinkTimer to alternate the elapsed-time view between visible
     * and invisible.
     */
    private boolean titleBlinkState = false;
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index requested by the launch intent extra "AutoPlayTrack"; -1 means none. It is
     * consumed either when the service connects or when refreshTrackList runs with the service
     * present, and reset to -1 so it plays only once.
     */
    private int autoPlayTrack = -1;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Connection to AudioService, bound in onStart and again in playTrackAt when no binding exists
     * yet; both callbacks run on the main thread.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(
            ComponentName name, IBinder binder)
        {
            // The binder is a ServiceBinder whose serviceRef yields the service instance; the
            // reference can come back null, which is why the code below checks audioService again.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            // The controls are refreshed before the playlist handoff below, so they reflect
            // whatever the service is doing at the moment of connection.
            updatePlayerUi();

            //  Start blinking if paused
            if(audioService != null &&
                isPlayingThisPlaylist()) {
                if(audioService.getState() == PlayerState.Paused) {
                    if(titleBlinkTimer != null) {
                        titleBlinkTimer.start();
                    }
                }
            }

            // Give player our playlist so we can keep it in sync
            // Ask for current playlist, or start a new one
            if(playlist != null && audioService != null) {
                // Three cases follow: the service has no playlist or an empty one, so it takes
                // ours without autoplay; the service holds the same playlist, so this activity
                // switches to the service's instance so both share the current index and state;
                // otherwise the service keeps playing another playlist and is left alone.
                Playlist p = audioService.getPlaylist();
                if(p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if(playlist.isSamePlaylist(p)) {

                    // Switch over to the copy that the
                    // service is holding.
                    playlist = p;

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter =
                        (PlaylistAdapter)recyclerView
                            .getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }

                // A track requested by the launch intent takes precedence over the generic
                // autoplay flag, which would start at index 0; both are cleared so a later
                // reconnection does not start playback again.
                if(autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Icons are reapplied from the stored modes after connection, since the service's
            // playlist may have replaced the local one above.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(
            ComponentName name)
        {
            serviceBound = false;
        }
    };

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private AudioCacheController pendingCacheRequest;
    private CacheSyncTask cacheSyncTask;
    /**
     * Connection to AudioCacheService, bound in onStart while cacheServiceBound is false and
     * unbound in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(
            ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");

            // Merge and delete the activity-specific cache file
            audioCacheService.mergeAndDeleteFile("Audio370332_cache.dat");

            // The sync task is started only here, once the cache service exists, because its
            // background work returns early without it; onStop cancels it, and the task checks
            // isCancelled between items.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio370332.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(
            ComponentName name)
        {
            cacheServiceBound = false;
            // A pending cache request makes no sense without the service, so it is dropped with
            // the connection.
            pendingCacheRequest = null;
        }
    };//end of cache connection

    // Track info
    AudioItem pendingTrackInfoItem;
    /**
     * The running track info loader, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it with interruption.
     */
    BackgroundLoadTask trackInfoTask;
    /**
     * A stream URL compared by isNewBadHtml; when a live stream's URL equals it, the network
     * metadata fetch is skipped and an empty result is shown. It is saved and restored with the
     * instance state under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
     * reset it, and onCreate uses it to request a fresh playlist copy after rotation.
     */
    boolean showingTrackInfo;

    /**
     * Each run flips currentTimeView between VISIBLE and INVISIBLE and then toggles
     * titleBlinkState, so the elapsed time blinks while playback is paused; stopTitleBlink stops
     * the runner and forces the view visible again.
     */
    private BlinkRunner titleBlinkTimer = new BlinkRunner(new Runnable() {
        @Override
        public final void run() {
            if(currentTimeView != null) {
                if(titleBlinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkState = !titleBlinkState;
            }
        }
    });


    /**
     * Polls the service position into the seek bar and elapsed text, and reposts itself every 1000
     * ms only while the service reports playing, so the loop ends on its own once playback pauses
     * or stops; updatePlayerUi schedules the first run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService == null) {
                return;
            }

            if(seekBar != null) {
                int p = audioService.getPosition();
                // -1 means the service has no position; the text then falls back to "0:00" instead
                // of formatting -1.
                if(p != -1) {
                    seekBar.setProgress(p);
                    setElapsedTimeText(TimeFormat.format(p));
                }
                else {
                    seekBar.setProgress(p);
                    setElapsedTimeText("0:00");
                }

                if(audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this,
            findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio370332_activity_title);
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

    /**
     * Delegates to the shared static checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onClick(View view) {
        if(view == null) {
            return;
        }

        // Dispatch is by view id; every branch that talks to the service sends an intent through
        // startService with the action string the service itself provides, rather than calling
        // playback methods directly.
        int id = view.getId();
        if(id == R.id.play) {
            if(audioService != null) {

                // Start (or resume) the audio service
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                // Play first hands this activity's playlist to the service, so pressing Play
                // switches the service to this list; the track index is the playlist's current
                // index, or 0 when there is no playlist, and player type 0 is always sent.
                Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
                intent.putExtra(
                    "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(
                    "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.PLAYER_TYPE", 0);
                startService(intent);

                buildEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if(id == R.id.pause) {
            if(audioService != null) {
                Intent intent = new Intent(
                    audioService.getPauseAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
        }
        else if(id == R.id.stop) {
            if(audioService != null) {
                Intent intent = new Intent(
                    audioService.getStopAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
        }
        else if(id == R.id.prev) {
            // When the service holds this playlist the previous action goes to the service;
            // otherwise only the local selection moves, with no playback started.
            if(isPlayingThisPlaylist()) {
                Intent intent = new Intent(
                    audioService.getPrevAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
            else {
                if(playlist != null) {
                    playlist.previous();

                    // Force redraw, otherwise
                    // playlist is out of sync
                    // with media service
                    RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
        }
        else if(id == R.id.next) {
            // Same split as previous: the service advances itself when it holds this playlist,
            // otherwise the local playlist advances with a MANUAL trigger and the list is redrawn.
            if(isPlayingThisPlaylist()) {
                Intent intent = new Intent(
                    audioService.getNextAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
            else {
                if(playlist != null) {
                    playlist.next(PlaylistTrigger.MANUAL);

                    // Force redraw, otherwise
                    // playlist is out of sync
                    // with media service
                    RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
        }
        else if(id == R.id.indicator_shuffle) {
            // A two-state toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
            // SEQUENTIAL, each with a toast.
            PlaylistMode mode = getShuffleMode();
            if(mode == PlaylistMode.SEQUENTIAL) {
                setShuffleMode(PlaylistMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(PlaylistMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for the new
            // mode each time.
            RepeatMode mode = getRepeatMode();
            switch(mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(
        final int requestCode, final int resultCode,
            final Intent intent)
    {
        // Returns from the system write-settings screen; the result code is not consulted, instead
        // canWriteSettings is checked again. If writing is now allowed and a request is pending,
        // the flow continues to the storage permission step; otherwise the pending request is
        // discarded.
        switch(requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if(canWriteSettings()) {
                    if(pendingPermissionType != -1 &&
                        pendingPermissionTrack != -1)
                    {
                        // The user allowed it
                        requestSetAsSound(pendingPermissionType,
                            pendingPermissionTrack);
                    }
                }
                else {
                    // The user disallowed it.
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }

        // The superclass still receives every result, including the one handled here.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Check playlist status. If it was expanded, expand it again.
        if(playlistExpandable == true) {

            AdHelper.refresh();

            PlaylistStatus status =
                Audio370332_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED) {
                // Load list from private file on disk
                loadPlaylistFromStore(ONE_DAY_MILLIS);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(
            R.menu.audio_list_options_menu, menu);

        // The share item is either removed or forced into the toolbar with a full-opacity icon.
        if(shareMenuEnabled == false) {
            menu.removeItem(R.id.share);
        }
        else {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Set full-opacity icon for Share item.
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        // The refresh item is kept only when the playlist is expandable; if a spinner was
        // requested before the menu existed, it is started now that the item can be found.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                showRefreshSpinner();
            }
        }
        else {

            // Remove the refresh action
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // processed decides whether the superclass also gets the item; the two shuffle entries
        // leave it false, so after the mode change the item is still passed on, and the result is
        // then whatever the superclass returns.
        boolean processed = false;

        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat entries only act when a playlist exists; otherwise they fall through
                // to the superclass.
                if(playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.refresh:
                // The list position is saved before expanding so the refreshed list can scroll
                // back to the same row in refreshTrackList.
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;

            case R.id.share:
                String sound = "";
                // The share text is built in order of preference: the prepared service's
                // now-playing text (unless it equals the "no track" placeholder) followed by the
                // item URL; otherwise the description of the locally selected track; otherwise a
                // "listening to" line with the app name.
                if(audioService != null &&
                        audioService.isPrepared() == true) {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0) {
                        String prevMsg = getString(R.string.no_track);
                        if(title.equals(prevMsg) == false) {
                            sound = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null) {
                        if(currentItem.hasUrl()) {
                            String url = currentItem.uri;
                            if(sound.length() > 0) {

                                // Add a space before the url
                                sound = sound + " ";
                            }
                            sound = sound + url;
                        }
                    }
                }
                else {

                    // Not playing, but the user has selected
                    // a track. Share it.
                    if(playlist != null &&
                            playlist.getCurrentIndex() != -1) {
                        AudioItem current = playlist.getCurrentItem();
                        sound = describeTrack(current);
                    }
                }

                // If nothing is known, the text falls back to the app title for appNameResId.
                if(sound.length() == 0) {
                    sound = getString(R.string.listening_to,
                            AppStrings.getAppName(this, appNameResId));
                }

                // A plain-text ACTION_SEND intent started directly, so the platform chooses or
                // asks for the receiving app.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, sound);
                startActivity(sendIntent);
                processed = true;
                break;

            case R.id.stop:
                if(audioService != null) {
                    Intent stopIntent = new Intent(
                        audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(stopIntent);
                }
                processed = true;
                break;
        }

        boolean result = true;
        if(processed == false) {
            if(super.onOptionsItemSelected(item)) {
                result = true;
            }
            else {
                result = false;
            }
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position, player state and current index are written on every pause, so they
        // survive even if the activity is killed afterward.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        // onPrepareDialog runs each time a managed dialog is shown, including after recreation, so
        // the track info dialog is refilled here from the fields rather than when it is created.
        if(dialogId == DIALOG_TRACK_INFO) {
            if(showingTrackInfo == false || trackInfoView == null) {
                return;
            }

            TextView textView = null;
            View headerView = null;
            View lineView = null;

            // Title section
            textView = trackInfoView.
                findViewById(R.id.title_text);
            if(textView != null) {
                if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    textView.setText(trackInfoTitle);
                }
                else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            // Artist, album, year, shoutcast and description each follow one pattern: heading,
            // divider line and text are made visible together when the value is non-empty, and all
            // three are set to GONE otherwise, so empty sections leave no gap.
            headerView = trackInfoView.
                findViewById(R.id.artist_heading);
            lineView = trackInfoView.findViewById(R.id.artist_line);
            textView = trackInfoView.
                findViewById(R.id.artist_text);
            if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if(headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if(lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if(textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if(headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if(lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if(textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headerView = trackInfoView.
                findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = trackInfoView.
                findViewById(R.id.album_text);
            if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if(headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if(lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if(textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if(headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if(lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if(textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headerView = trackInfoView.
                findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = trackInfoView.
                findViewById(R.id.year_text);
            if(trackInfoYear != null && trackInfoYear.length() > 0) {
                if(headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if(lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if(textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if(headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if(lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if(textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headerView = trackInfoView.
                findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = trackInfoView.
                findViewById(R.id.shoutcast_text);
            if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if(headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if(lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if(textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if(headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if(lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if(textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headerView = trackInfoView.
                findViewById(R.id.description_heading);
            lineView = trackInfoView.
                findViewById(R.id.description_line);
            textView = trackInfoView.
                findViewById(R.id.description_text);
            if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if(headerView != null) {
                    headerView.setVisibility(View.VISIBLE);
                }
                if(lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if(textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // Scroll to where we were
                    final ScrollView scrollView = trackInfoView.
                            findViewById(R.id.scrollview);
                    if(scrollView != null) {
                        // The scroll is posted so it runs after the dialog has laid out its
                        // content; scrolling earlier would have no height to scroll within.
                        // Restoring trackInfoScrollY keeps the reader's place across rotation.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                    return;
                }
            }
            else {
                if(headerView != null) {
                    headerView.setVisibility(View.GONE);
                }
                if(lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if(textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
        else if(dialogId == DIALOG_PROGRESS) {
            // For the progress dialog the pending item chooses the loader: a live stream uses
            // ShoutcastInfoTask, a packaged asset uses AssetInfoTask on an opened file descriptor,
            // and anything else uses LocalFileInfoTask on the URI; each callback eventually leads
            // to showTrackInfo.
            AudioItem item = pendingTrackInfoItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    // A stream whose URL equals lastBadHtml is not fetched again; an empty result
                    // is shown at once, and a null URL also takes this path because isNewBadHtml
                    // returns false for it.
                    if(isNewBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        ShoutcastLoadCallback cb =
                            new ShoutcastLoadCallback(this, item);

                        ShoutcastInfoTask task = new ShoutcastInfoTask(cb);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else {

                        // We already know we can't decode that stream.
                        showTrackInfo(item, LoadResult.empty());
                    }
                }
                else {
                    pendingTrackInfoItem = item;
                    TrackInfoLoadCallback cb =
                        new TrackInfoLoadCallback(this, item);

                    if(item.isAsset()) {

                        // This is a local file. Open the asset file descriptor.
                        AssetInfoTask task = new AssetInfoTask(cb);
                        trackInfoTask = task;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path gets the playlist folder as a prefix when one is set;
                            // for example folder "music" and uri "a.mp3" open "music/a.mp3", while
                            // a null or empty folder opens "a.mp3".
                            if(folder != null && "".equals(folder) == false) {
                                fileName = folder + "/" + fileName;
                            }

                            AssetFileDescriptor fd =
                                getAssets().openFd(fileName);

                            task.execute(new AssetFileDescriptor[]{fd});
                        }
                        catch(IOException e) {
                            // On a failed open the loader and pending item are cleared and a retry
                            // runnable is posted rather than run inline, so it executes after
                            // onPrepareDialog returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if(handler != null) {
                                handler.post(new TrackInfoRetryRunnable(this, item));
                            }
                        }
                    }
                    else {

                        // We have a remote non-stream
                        LocalFileInfoTask task = new LocalFileInfoTask(cb);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // No pending item means there is nothing to load, so a runnable that deals with
                // the open progress dialog is posted to the handler.
                if(handler != null) {
                    handler.post(new NoPendingItemRunnable(this));
                }
            }
        }
    }//end of onPrepareDialog

    @Override
    public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the pending sound type, so each case maps back to its
        // RingtoneManager type; only the first grant result is checked because a single permission
        // is requested, and an empty result array (a cancelled request) does nothing.
        switch(requestCode) {
            case PERMISSION_SET_RINGTONE:
                if(grantResults.length > 0) {
                    if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsSound(pendingPermissionTrack,
                            RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;

            case PERMISSION_SET_NOTIFICATION:
                if(grantResults.length > 0) {
                    if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsSound(pendingPermissionTrack,
                            RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;

            case PERMISSION_SET_ALARM:
                if(grantResults.length > 0) {
                    if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsSound(pendingPermissionTrack,
                            RingtoneManager.TYPE_ALARM);
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode,
                    permissions, grantResults);
                break;
        }

        // Pending data is cleared after every result, granted or not, including codes handled by
        // the superclass.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }//end of onRequestPermissionsResult

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Runs before each display of the options menu and checks the submenu entry that matches
        // the stored shuffle and repeat modes, so the radio state always follows the preferences.
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if(mi != null) {
            SubMenu m = mi.getSubMenu();
            if(m != null) {

                PlaylistMode mode = getShuffleMode();
                mi = m.findItem(
                    mode == PlaylistMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        mi = menu.findItem(R.id.repeat_mode);
        if(mi != null) {
            SubMenu m = mi.getSubMenu();
            if(m != null) {
                RepeatMode mode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch(mode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                mi = m.findItem(repeatId);
                if(mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining the instance; onPause clears the flag
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Remember the item whose track info is being fetched.
        if(pendingTrackInfoItem != null) {
            // The item whose info is being fetched is saved so onCreate can tell that a load was
            // in progress and request a fresh playlist copy.
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing; otherwise it is not
        // written and onCreate defaults it to 0.
        if(showingTrackInfo && trackInfoView != null) {
            View view =
                trackInfoView.findViewById(R.id.scrollview);
            if(view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Key names must match those read in onCreate exactly, or the restored values silently
        // come back as null or false.
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady",
            startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction",
            needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable",
            playlistExpandable);
        bundle.putString("StatusText", statusText);
    }//end of onSaveInstanceState

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Get local broadcast manager member
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio370332_activity_title);

        // Inflate the view for controls, etc.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if(viewStub != null) {
            viewStub.setLayoutResource(
                R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, so R.id.music_controls still finds it in
            // onToolbarSwatchReady.
            viewStub.setInflatedId(View.NO_ID);
            // If nothing was inflated the stub is hidden so no empty space remains.
            if(viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btn = findViewById(R.id.prev);
        if(btn != null) {
            btn.setOnClickListener(this);
        }

        btn = findViewById(R.id.next);
        if(btn != null) {
            btn.setOnClickListener(this);
        }

        btn = findViewById(R.id.indicator_shuffle);
        if(btn != null) {
            btn.setOnClickListener(this);
        }

        btn = findViewById(R.id.indicator_repeat);
        if(btn != null) {
            btn.setOnClickListener(this);
        }

        // The recycler view is dereferenced without a null check, so the layout must contain
        // R.id.recycler; setHasFixedSize tells it that content changes do not alter its own size.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Initialize variables
        if(appNameResId == -1) {
            appNameResId = AppStrings.getAppNameResId(this);
        }

        // Restore instance data
        boolean gettingInfo = false;
        // Restoring state happens before the playlist is loaded, because the restored track info
        // flags decide below whether a fresh playlist copy is requested.
        if(bundle != null) {

            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");

            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if(pendingTrackInfoItem != null) {
                gettingInfo = true;
            }

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // The restored status text is shown at once, and setTrackTitleText also stores it back
            // into statusText.
            if(statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = bundle.getBoolean(
                "StartProgressWhenActionReady");

            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        // Check which track should start playing
        Intent launchIntent = getIntent();
        if(launchIntent != null) {
            autoPlayTrack = launchIntent.getIntExtra(
                "AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // If the manager is already loading or expanding, no new request is sent; the result will
        // arrive through PlaylistManagerReceiver once onStart has registered it.
        boolean expandAction =
            Audio370332_PlaylistManager.isLoadingOrExpanding(Audio370332.this);
        if(expandAction == false) {
            // Check to see that the playlist is expandable
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio370332_track_types,
                R.array.Audio370332_track_files);

            if(playlistExpandable) {
                boolean freshCopy = false;
                // A fresh copy (maximum age 0) is requested only when the info dialog was showing
                // or its data was being fetched at recreation; otherwise a stored copy up to one
                // day old is accepted.
                if(showingTrackInfo == false && gettingInfo == false) {
                    freshCopy = false;
                }
                else {

                    // User rotated while dialog was showing.
                    freshCopy = true;
                }

                // Start playlist manager to load playlist
                needRefreshAction = true;
                long age = freshCopy ? 0 : ONE_DAY_MILLIS;
                loadPlaylistFromStore(age);
            }
            else {

                // This is a static (non-expandable) playlist
                PlaylistExpander expander =
                    new PlaylistExpander(Audio370332.this);
                expander.playlistId = "Audio370332/playlist_837539_688754_370332";
                expander = expander.withResources(Audio370332.this,
                    R.array.Audio370332_track_files,
                    R.array.Audio370332_track_titles,
                    R.array.Audio370332_track_descriptions,
                    R.array.Audio370332_track_types);

                expander.source = PlaylistSource.AUTOMATIC;
                expander.playlistMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                playlist = expander.build();

                refreshTrackList();
            }
        }
        else {

            // With no saved state the expandable flags are recomputed from resources; with a
            // bundle they were already restored above.
            if(bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio370332_track_types,
                    R.array.Audio370332_track_files);
            }
            if(Audio370332_PlaylistManager.isExpanding(Audio370332.this)) {
                showRefreshSpinner();
            }
        }

        // Lets the volume control buttons control
        // the music stream in this activity.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Create the ad layout
        LinearLayout contentAdLayout = findViewById(
                R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        // The display rotation is recorded once at creation.
        Display display = ((WindowManager)getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            rotation = display.getRotation();
        }

        // In Java the literal 0xffffffff equals the int -1, so this call takes the color == -1
        // branch of applyToolbarColors and derives the icon color from the toolbar theme.
        applyToolbarColors(0xffffffff);

    }//end of onCreate

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and cached until removeDialog; the progress
        // dialog is removed after each load or cancel, so every info request gets a new one.
        Dialog dialog = null;
        ProgressDialog progress = null;

        switch(id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(Audio370332.this);
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState need to reach its child views later.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(Audio370332.this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(
                            DialogInterface dialog, int which)
                        {
                            // Both OK and cancel clear showingTrackInfo, so a later recreation
                            // does not treat the dialog as still open.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case DIALOG_PROGRESS:
                progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                // Handle cancel request
                progress.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog interrupts the loader and removes the
                        // dialog so its next showing is built fresh; when no task exists the
                        // dialog is only dismissed.
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });

                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }//end of onCreateDialog

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean result = true;

        // We use the context menu's item id to track
        // the index of the item in the list.
        int selectedItemId = item.getItemId();
        if(selectedItemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch(groupId) {
            case 0:
                result = super.onContextItemSelected(item);
                break;

            case 1:
                // When system settings are writable the flow goes straight to the storage
                // permission step; otherwise the user is first asked for write-settings access,
                // with type and position remembered for onActivityResult.
                if(ringtoneEnabled) {
                    if(canWriteSettings()) {
                        requestSetAsSound(PERMISSION_SET_RINGTONE,
                            selectedItemId);
                    }
                    else {
                        requestWriteSettingsPermission(
                            PERMISSION_SET_RINGTONE, selectedItemId);
                    }
                }
                break;

            case 2:
                if(notificationEnabled) {
                    if(canWriteSettings()) {
                        requestSetAsSound(PERMISSION_SET_NOTIFICATION,
                            selectedItemId);
                    }
                    else {
                        requestWriteSettingsPermission(
                            PERMISSION_SET_NOTIFICATION, selectedItemId);
                    }
                }
                break;

            case 3:
                if(alarmEnabled) {
                    if(canWriteSettings()) {
                        requestSetAsSound(PERMISSION_SET_ALARM,
                            selectedItemId);
                    }
                    else {
                        requestWriteSettingsPermission(
                            PERMISSION_SET_ALARM, selectedItemId);
                    }
                }
                break;

            case 4:
                // Sharing a row uses describeTrack on that row's item, falling back to a
                // "listening to" line with the app name when the item yields no text.
                if(shareEnabled) {
                    Intent sendIntent = null;
                    if(playlist != null) {
                        AudioItem selectedItem =
                            playlist.getItem(selectedItemId);
                        if(selectedItem != null) {
                            String sound = describeTrack(selectedItem);
                            if(sound.length() == 0) {
                                sound = getString(R.string.listening_to,
                                    AppStrings.getAppName(this, appNameResId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, sound);
                        }
                        else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }

                    if(sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            case 6: // Show track info
                if(playlist != null) {
                    AudioItem selectedItem =
                        playlist.getItem(selectedItemId);
                    if(selectedItem != null) {
                        boolean isStream = selectedItem.type.isLiveStream();
                        pendingTrackInfoItem = selectedItem;
                        // The item is stored before showDialog so onPrepareDialog for
                        // DIALOG_PROGRESS can find it and start the matching loader.
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;

            case 11: // Download track, then play it
                if(playlist != null) {

                    AudioItem selectedItem =
                        playlist.getItem(selectedItemId);
                    if(selectedItem != null) {
                        // Only cacheable items that are not live streams can be downloaded; other
                        // items are silently ignored.
                        if(selectedItem.isCacheable() &&
                            selectedItem.type.isLiveStream() == false)
                        {
                            // Download it, then start playing it when
                            // download is complete
                            PendingIntent playIntent = buildPlayIntent(
                                selectedItemId,
                                RequestCodes.next());

                            if(playIntent != null) {
                                // With the cache service bound the request goes straight to it;
                                // otherwise a DOWNLOAD intent with the URI, the autoplay flag and
                                // the play pending intent starts the service.
                                if(audioCacheService != null) {
                                    audioCacheService.requestDownload(
                                        selectedItem.uri,
                                        false,
                                        true,
                                        playIntent);
                                }
                                else {
                                    Intent intent = new Intent(
                                        "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra(
                                        "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.FROM_URI",
                                        selectedItem.uri);
                                    intent.putExtra(
                                        "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.AUTOPLAY",
                                        true);
                                    intent.putExtra(
                                        "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.AUTOPLAY_INTENT",
                                        playIntent);
                                    startService(intent);
                                }

                                buildEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            case 12: // Download track
                if(playlist != null) {

                    AudioItem selectedItem =
                        playlist.getItem(selectedItemId);
                    if(selectedItem != null) {
                        if(selectedItem.isCacheable() &&
                            selectedItem.type.isLiveStream() == false)
                        {
                            // Same routing as the previous case, but without autoplay or a play
                            // intent.
                            if(audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri);
                            }
                            else {
                                Intent intent = new Intent(
                                    "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                    "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.FROM_URI",
                                    selectedItem.uri);
                                intent.putExtra(
                                    "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.AUTOPLAY",
                                    false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            case 13:
                // Cancelling a download needs the bound cache service; without it the request is
                // dropped.
                if(playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(selectedItemId);
                    if(selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            case 14: // Force play selected track
            case 15:
                playTrackAt(selectedItemId);
                buildEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: // Pause if selected
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track, so choosing another row never interrupts playback.
                if(audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    if(playlist.isCurrentIndex(selectedItemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(), null,
                                this, audioService.getClass());

                        startService(pauseIntent);
                    }
                }
                break;

            case 17: // Stop if selected
                if(audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    if(playlist.isCurrentIndex(selectedItemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(
                                audioService.getStopAction(), null,
                                this, audioService.getClass());

                        startService(stopIntent);
                    }
                }
                break;

            case 18: // Reset progress
                // If the chosen row is the track playing from this playlist, the service seeks to
                // 0 and the cached progress is reset; otherwise only the cached progress is reset,
                // which needs the cache service. The list is redrawn only when something changed.
                if(audioService != null && playlist != null) {

                    boolean adapterModified = false;
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(selectedItemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        // Reset the saved progress in the cache too.
                        if(audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                playlist.getItemKey(selectedItemId),
                                0);
                        }

                        adapterModified = true;
                    }
                    else {
                        if(audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                playlist.getItemKey(selectedItemId), 0);

                            adapterModified = true;
                        }
                    }

                    if(adapterModified) {
                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletion goes through the bound cache service when available, otherwise through a
            // DELETE intent that starts it.
            case 19: // Delete from disk
                if(playlist != null) {
                    AudioItem selectedItem = playlist.getItem(selectedItemId);
                    if(selectedItem != null) {
                        if(audioCacheService != null) {
                            audioCacheService.deleteItem(selectedItem.uri);
                        }
                        else {
                            Intent intent = new Intent(
                                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(
                                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.FROM_URI",
                                selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                result = super.onContextItemSelected(item);
                break;
        }

        return result;

    }//end of onContextItemSelected

    @Override
    protected void onStart() {
        super.onStart();

        // Check the cached PlayerType, in case it was
        // changed in settings.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service (creates if necessary)
        // If we're already bound, don't bother.
        if(serviceBound == false && serviceBindRequested == false) {
            serviceBindRequested = true;
            Intent intent = new Intent(
                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.audio.action.START",
                null,
                this, AudioService.class);
            intent.putExtra(
                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.PLAYER_TYPE", 0);
            bindService(intent,
                playerConnection, Context.BIND_AUTO_CREATE);
        }
        if(cacheServiceBound == false) {
            bindService(new Intent(
                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCache.action.START",
                null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // All three receivers are registered with LocalBroadcastManager, so they receive only
        // in-process broadcasts; each filter also requires CATEGORY_DEFAULT, and onStop
        // unregisters and nulls each receiver so the next onStart registers it again.
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.broadcast.STATE_CHANGED");
            filter.addAction(
                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.broadcast.POSITION_CHANGED");
            filter.addAction(
                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.broadcast.TRACK_CHANGED");
            filter.addAction(
                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                    audioServiceReceiver, filter);
            }
        }

        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                    setRingtoneReceiver, filter);
            }
        }

        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370332.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370332.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370332.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370332.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                    playlistManagerReceiver, filter);
            }
        }

        // The controls are refreshed at once, showing the idle state until the service connection
        // supplies real state.
        updatePlayerUi();

    }//end of onStart

    @Override
    protected void onStop() {
        super.onStop();

        // Save current playlist if it isn't already being saved.
        if(playlistExpandable &&
            Audio370332_PlaylistManager.isSavingOrExpanding(Audio370332.this) == false)
        {
            savePlaylist();
        }

        // The cache sync task is cancelled before unbinding so it does not keep using the cache
        // service after the connection is dropped.
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Even if the audio service is playing, we unbind.
        if(serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if(cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are forgotten so the next use looks them up again in the current layout.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();

    }//end of onStop

    @Override
    protected void onDestroy() {

        // The loader is cancelled and the service reference dropped before super.onDestroy, so no
        // background callback can reach a torn-down activity through these fields.
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(
        final int primary, final int accent)
    {
        // A primary of -1 means the palette supplied no color, so the control bar keeps its
        // background; the accent is applied either way.
        if(primary != -1) {
            toolbarColor = primary;
            LinearLayout ll = findViewById(
                    R.id.music_controls);
            if(ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(accent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handler for various BroadcastIntents from
     * the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
            Intent intent)
        {

        }
    }//end of AudioCacheServiceReceiver

    /**
     * Handler for various BroadcastIntents from
     * playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED share one sequence: note whether the service's playlist is absent or
         * the same as ours, adopt the manager's playlist, reapply the stored modes, sync with the
         * service, and refresh list and icons. LOADED also saves the playlist and restarts
         * blinking when paused; EXPANDED also hides the spinner.
         */
        @Override
        public void onReceive(Context context,
            Intent intent)
        {
            String action = intent.getAction();

            if("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370332.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action) == true)
            {
                // The comparison is made before the playlist field is replaced, because it must
                // compare against the list the service was given earlier.
                boolean isMyCurrentPlaylist = false;
                if(audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if(servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        isMyCurrentPlaylist = true;
                    }
                }

                RepeatMode repeatMode = getRepeatMode();
                PlaylistMode mode = getShuffleMode();

                Playlist loadedPlaylist = Audio370332_PlaylistManager
                    .getCurrentPlaylist();

                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The loaded playlist carries whatever modes were stored in its file, so the
                    // preference values are reapplied to keep them consistent with the icons.
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = mode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the freshly loaded playlist
                    savePlaylist();
                    if(isMyCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();

                    // Start blinking again
                    if(audioService != null &&
                        isPlayingThisPlaylist()) {
                        if(audioService.getState() == PlayerState.Paused) {
                            if(titleBlinkTimer != null) {
                                titleBlinkTimer.start();
                            }
                        }
                    }
                }
            }//end of handling PLAYLIST_LOADED broadcast
            else if("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action) == true)
            {
                // No stored copy could be loaded, so the playlist is expanded from resources
                // instead; the result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370332.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action) == true)
            {
                boolean isMyCurrentPlaylist = false;
                if(audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if(servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        isMyCurrentPlaylist = true;
                    }
                }

                RepeatMode repeatMode = getRepeatMode();
                PlaylistMode mode = getShuffleMode();

                Playlist loadedPlaylist = Audio370332_PlaylistManager
                    .getCurrentPlaylist();

                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = mode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if(isMyCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshSpinner();
            }//end of handling expanded event
            else if("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370332.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action) == true)
            {
            }
            else if("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370332.PlaylistManager.broadcast.ERROR"
                .equals(action) == true)
            {
                String status = intent.getStringExtra(
                    "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.STATUS");

                if(status != null) {
                   // The status extra is converted with valueOf, which throws for a name that is
                   // not a PlaylistStatus constant; only ERROR_EXPANDING causes a visible
                   // reaction, ending the refresh spinner.
                   PlaylistStatus activeStatus = PlaylistStatus.valueOf(status);
                   switch(activeStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                   }
                }
            }//end of handling ERROR broadcast
        }
    }//end of PlaylistManagerReceiver

    /**
     * Handler for various BroadcastIntents from
     * SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
            Intent intent)
        {
            String action = intent.getAction();
            if("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.SetRingtoneService.RINGTONE_SET"
                .equals(action) == false)
            {
                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.SetRingtoneService.ERROR"
                    .equals(action);
            }
        }
    }//SetRingtoneReceiver

    /**
     * Handler for various BroadcastIntents from
     * AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
            Intent intent)
        {
            String action = intent.getAction();
            // Every service broadcast is ignored unless the service holds this activity's
            // playlist, so another activity's playback never changes these controls.
            if(isPlayingThisPlaylist() == false) {
                return;
            }

            if("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.broadcast.STATE_CHANGED"
                .equals(action))
            {
                String stateName = intent.getStringExtra(
                    "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.STATE");

                // The state arrives as the enum constant's name and is converted with valueOf, so
                // the sender and PlayerState must agree on names.
                PlayerState state = PlayerState.valueOf(stateName);
                switch(state) {
                    // Preparing shows the now-playing text and the pause button, stops blinking
                    // and resets the seek bar and elapsed time to 0.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitleText(
                                audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedTimeText("0:00");
                        break;

                    case Stopped:

                        // Reset the seekbar progress and time
                        if(seekBar == null) {
                            seekBar = findViewById(
                                R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // On stop the title is cleared unless it already shows the "no track"
                        // placeholder.
                        if(statusText != null) {
                            String prev = getString(R.string.no_track);
                            if(statusText.equals(prev) == false) {
                                setTrackTitleText("");
                            }
                        }
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        // Start blinking the elapsed time
                        if(titleBlinkTimer != null) {
                            titleBlinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change so row indicators follow the
                // player.
                RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.broadcast.POSITION_CHANGED"
                .equals(action))
            {
                // Position updates are applied only when the seek bar is known; a missing extra
                // reads as 0.
                if(seekBar != null) {
                    int progress = intent.getIntExtra(
                        "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(progress);
                    setElapsedTimeText(TimeFormat.format(progress));
                }
            }
            else if("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.broadcast.NOW_PLAYING_TEXT_CHANGED"
                .equals(action))
            {
                String text = intent.getStringExtra(
                    "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the "no track" placeholder; while the service is stopped and
                // the title shows something other than the placeholder, incoming text is replaced
                // by an empty title.
                if(text == null || text.length() == 0) {

                    // Nothing playing
                    text = getString(R.string.no_track);
                }
                else {
                    if(audioService != null && audioService.getState() ==
                        PlayerState.Stopped)
                    {
                        if(statusText != null &&
                            statusText.equals(
                                getString(R.string.no_track)) == false) {
                            text = "";
                        }
                    }
                }

                setTrackTitleText(text);
            }
            else if("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.broadcast.TRACK_CHANGED"
                .equals(action))
            {

            }
            else if("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.broadcast.ERROR"
                .equals(action) == true)
            {
                String errorMessage = intent.getStringExtra(
                    "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.ERROR_MESSAGE");

                // Service errors are shown in place of the track title; a broadcast without a
                // message changes nothing.
                if(errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }

        }
    }//end of AudioServiceReceiver

    /**
     * Background task that syncs the cache state of the
     * playlist items with the files on disk and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the task reaches all activity state through this reference, so it
         * must not be null when doInBackground runs.
         */
        Audio370332 activity;

        @Override
        protected final Object doInBackground(final Object[] args) {

            // result becomes true whenever any cache entry is changed, and onPostExecute then
            // redraws the list once.
            boolean result = false;

            if(activity.playlist != null && activity.audioCacheService != null) {

                boolean useMobileData = CachePrefs.isCacheAllowed();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if(activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(
                        activity.audioService.getPlaylist());

                    // When the service plays another playlist the items are compared against an
                    // empty item instead, and isSamePlaylist false also keeps them out of the
                    // live-state update below.
                    AudioItem currentItem = isSamePlaylist ?
                        activity.audioService.getCurrentItem() :
                        AudioItem.empty();

                    int count = activity.playlist.size();
                    for(int i = 0; i < count && isCancelled() == false; i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String url = item.uri;
                            boolean isPlayerItem = item.isSameAs(currentItem);

                            // Only items that the cache service reports as downloaded are checked
                            // against the disk.
                            if(activity.audioCacheService.isDownloaded(url) == true) {
                                CacheItem cacheItem = activity.audioCacheService
                                    .getItem(url);

                                // Check flags against data on disk
                                if(cacheItem.flagged) {
                                    if((useMobileData &&
                                        activity.isCachedOnDisk(cacheItem.fileName)) == false)
                                    {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        result = true;
                                    }
                                }
                                else if(cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if(useMobileData &&
                                        activity.isCachedOnDisk(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url,
                                            CacheItem.Status.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.Status status = cacheItem.status;

                                // With auto-download on, a QUEUED cacheable non-stream item is
                                // downloaded now.
                                if(autoDownload && status == CacheItem.Status.QUEUED) {
                                    if(item.isCacheable() && item.type.isLiveStream() == false) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if((status == CacheItem.Status.PLAYING ||
                                    status == CacheItem.Status.STREAMING)
                                    &&
                                    (isSamePlaylist == false || isPlayerItem == false)) {
                                    activity.audioCacheService.setItemStatus(url,
                                        CacheItem.Status.STOPPED);
                                    result = true;
                                }
                            }

                            // Check if this is the current item being played
                            if(isSamePlaylist && isPlayerItem) {
                                if(activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setItemStatus(url,
                                        activity.audioService.isStreaming() ?
                                            CacheItem.Status.STREAMING :
                                            CacheItem.Status.PLAYING);

                                    result = true;
                                }
                                else if(activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url,
                                        CacheItem.Status.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {

                    // We don't have access to the current player state.
                    // Do the disk-based updates only.
                    int count = activity.playlist.size();
                    for(int i = 0; i < count && isCancelled() == false; i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String url = item.uri;

                            if(activity.audioCacheService.isDownloaded(url) == true) {
                                CacheItem cacheItem = activity.audioCacheService
                                    .getItem(url);

                                // Check flags against data on disk
                                if(cacheItem.flagged) {
                                    if((useMobileData &&
                                        activity.isCachedOnDisk(cacheItem.fileName)) == false)
                                    {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        result = true;
                                    }
                                }
                                else if(cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if(useMobileData &&
                                        activity.isCachedOnDisk(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url,
                                            CacheItem.Status.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(final Object result) {
            Boolean goodResult = (Boolean)result;

            // Tell UI if something changed
            if(isCancelled() == false &&
                goodResult &&
                activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter =
                    activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }//end of CacheSyncTask


    // Helpers
    private void requestWriteSettingsPermission(int type, int position) {

        // The pending type and position are stored before asking, so onActivityResult can resume
        // the request after the user returns from the settings screen.
        pendingPermissionType = type;
        pendingPermissionTrack = position;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            // The system write-settings screen is opened for this app's package,
                            // and the answer is read back in onActivityResult under
                            // REQUEST_WRITE_SETTINGS.
                            Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse(
                                "package:com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio"));
                            startActivityForResult(
                                intent, REQUEST_WRITE_SETTINGS);
                        }
                        break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:

                            // Clear origin information
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {

                    // Clear origin information
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            });
    }

    private static String buildEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts; any other value throws
     * IllegalArgumentException, and the callers pass only the three types handled here.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId = 0;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private void expandPlaylist() {
        // Expansion hands the manager a playlist shell carrying id, modes and owner, then sends
        // the resource array ids and file name so the manager builds the full list and, with
        // SAVE_AFTER_EXPANDING, writes it to disk; the result arrives as PLAYLIST_EXPANDED and the
        // spinner runs until then.
        Intent intent = new Intent(
            "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370332.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(), Audio370332_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(Audio370332.this);
        expander.playlistId = "Audio370332/playlist_837539_688754_370332";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio370332_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
            "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio370332_track_files);
        intent.putExtra(
            "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio370332_track_titles);
        intent.putExtra(
            "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio370332_track_descriptions);
        intent.putExtra(
            "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio370332_track_types);
        intent.putExtra(
            "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.FILENAME",
            "Audio370332_playlist.json");
        intent.putExtra(
            "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * True when the service holds the same playlist as this activity, whether it is playing,
     * paused or stopped; every service-dependent control checks it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
            (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    // Checks that the cached file exists on disk
    private boolean isCachedOnDisk(String localName) {
        // True only when the cache service is bound, the name is non-empty and the file at the
        // service's local path exists.
        return audioCacheService != null &&
            localName != null &&
            localName.length() > 0 &&
            new File(audioCacheService.getLocalPath(localName)).exists();
    }

    // Hands the given playlist to the audio service, carrying
    // over the current track and player state from the
    // playlist the service is holding.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service holds no playlist, the new one is simply handed over. If the service's
        // playlist does not equal the activity's and is not the same playlist as the new one,
        // nothing is handed over. Otherwise the current index and player state are carried into
        // the new playlist first.
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.clearPending();
                if(servicePlaylist.isEqualTo(playlist) == false) {
                    if(servicePlaylist.isSamePlaylist(newPlaylist) == false) {
                        return;
                    }

                    // The service playlist's current index is kept when it still points at the
                    // item the service is playing; otherwise the playing item is searched in the
                    // new playlist first as the same item, then by URI. For example, if the
                    // service plays index 3 and that item is at index 3, the new playlist's
                    // current index becomes 3.
                    int i = servicePlaylist.getCurrentIndex();
                    if(i == -1 || AudioItem.areSame(
                        servicePlaylist.getItem(i),
                        audioService.getCurrentItem()) == false)
                    {
                        AudioItem item =
                            audioService.getCurrentItem();

                        if(item != null) {
                            i = newPlaylist.indexOf(item);
                            if(i == -1) {
                                i = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            i = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if(newPlaylist.isValidIndex(i)) {
                        newPlaylist.setCurrentIndex(i);
                    }
                }

                newPlaylist.playerState =
                    audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The mode is pushed to the service, the local playlist, the icon and the shared preferences,
     * and commit writes synchronously so getRepeatMode reads it back at once.
     */
    private void setRepeatMode(RepeatMode mode, String message) {

        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(
        PlaylistMode mode, String message)
    {
        // Entering shuffle reorders the local playlist; leaving shuffle only changes the mode.
        if(playlist != null) {
            playlist.playlistMode = mode;
            if(mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist p = audioService != null ?
            audioService.getPlaylist() : null;

        if(p != null) {
            p.playlistMode = mode;
            if(mode == PlaylistMode.SHUFFLE) {
                // The service's playlist is shuffled separately only when sameAs does not report
                // it as the local one, so a playlist shared by both is not shuffled twice.
                if(playlist == null || p.sameAs(playlist) == false) {
                    p.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(
                    "PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Checks whether the app may write system settings.
     * @return
     */
    private boolean canWriteSettings() {
        boolean result = false;
        // Settings.System.canWrite exists from API 23; on older versions writing settings is
        // granted with the app, so true is returned.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        else {
            result = true;
        }

        return result;
    }

    /**
     * A named preference file shared by every activity that uses this name, separate from the
     * activity-private preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences(
            "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioActivity",
            MODE_PRIVATE);

        return prefs;
    }

    private RepeatMode getRepeatMode() {

        // Determine the repeat mode
        RepeatMode mode = null;
        // With preferences available the stored name wins, defaulting to OFF; valueOf throws for a
        // stored name that is not a RepeatMode constant. The fallbacks below apply only when prefs
        // is null.
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            String modeStr = prefs.getString(
                "REPEAT_MODE",
                    RepeatMode.OFF.name());

            mode = RepeatMode.valueOf(modeStr);
        }

        // Take the last one used by this playlist, if there was one.
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.repeatMode;
            }
            else if(audioService != null) {
                mode  = audioService.getRepeatMode();
            }
            else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    private PlaylistMode getShuffleMode() {

        // Determine the playlist mode
        PlaylistMode shuffleMode = null;
        // Same scheme as getRepeatMode, defaulting to SEQUENTIAL.
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            String modeStr = prefs.getString(
                "PLAYLIST_MODE",
                    PlaylistMode.SEQUENTIAL.name());

            shuffleMode = PlaylistMode.valueOf(modeStr);
        }

        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.playlistMode;
            }
            else if(audioService != null) {
                shuffleMode  = audioService.getPlaylistMode();
            }
            else {
                shuffleMode = PlaylistMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void savePlaybackState() {

        // Save current list position and playback state.
        if(layoutManager != null) {
            // The first fully visible row is saved as the scroll position, or 0 when no row is
            // fully visible; refreshTrackList scrolls back to it.
            int position = layoutManager
                .findFirstCompletelyVisibleItemPosition();
            if(position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", position);

                    if(playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void setTrackTitleText(String title) {
        // statusText is updated even when the view cannot be found, so later checks against the
        // placeholder still see the latest title.
        statusText = title;
        if(trackTitleView == null) {
            trackTitleView = findViewById(
                R.id.track_title);
        }

        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if(totalTimeView == null) {
            totalTimeView = findViewById(
                R.id.time_total);
        }

        if(totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setElapsedTimeText(String elapsed) {
        if(currentTimeView == null) {
            currentTimeView = findViewById(
                R.id.time_current);
        }

        if(currentTimeView != null) {
            currentTimeView.setText(elapsed);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing is requested and the service holds this
        // playlist; otherwise the play button shows, so exactly one of the two is visible.
        boolean isPlaying =
            playing && isPlayingThisPlaylist();

        if(playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if(playButton != null) {
            if(isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            if(isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(PlaylistMode shuffleMode) {

        ImageButton ib = findViewById(
            R.id.indicator_shuffle);
        if(ib != null) {
            // SEQUENTIAL restores the shuffle drawable and uses the accent color; SHUFFLE keeps
            // the current drawable and uses the default icon color.
            int accent = defaultIconColor;
            switch(shuffleMode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    accent = accentColor;
                    break;

                case SHUFFLE:
                    accent = defaultIconColor;
                    break;

                default:
                    ib.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    accent = accentColor;
                    break;
            }

            ib.setColorFilter(accent,
                PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView ib = findViewById(
            R.id.indicator_repeat);

        if(ib != null) {

            int accent = defaultIconColor;
            // OFF uses the accent color, while ONE_TRACK and ALL_TRACKS use the default icon color
            // with their own drawables; the final setColorFilter applies the chosen color with
            // SRC_IN.
            switch(repeatMode) {
                case OFF:
                    ib.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    accent = accentColor;
                    break;

                case ONE_TRACK:
                    ib.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    accent = defaultIconColor;
                    break;

                case ALL_TRACKS:
                    ib.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    ib.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    accent = defaultIconColor;
                    break;

                default:
                    ib.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    accent = accentColor;
                    break;
            }

            ib.setColorFilter(accent,
                PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Fills in the track info for the specified item,
     * and then shows the track info dialog.
     * @param item
     * @param info
     */
    void showTrackInfo(
        final AudioItem item, final LoadResult info)
    {
        // The task and pending item are cleared at once, while the dialog work is posted to the
        // main-thread handler so this method can be called from a loader callback.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if(handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public final void run() {
                removeDialog(DIALOG_PROGRESS);

                String divider = System.getProperty("line.separator");

                // LoadResult.empty() is compared by reference, so only the shared empty instance
                // counts as no data; any other result fills the title and the shoutcast section.
                if(info != null && info != LoadResult.empty()) {
                    if(info.getSongTitle().length() > 0) {
                        // The song title goes under the item title after two line separators; for
                        // example title "Show" and song "Tune" give "Show", a blank line, then
                        // "Tune".
                        trackInfoTitle = item.title + divider + divider +
                            info.getSongTitle();
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    // The shoutcast block lists, one per line, the online or offline status,
                    // current and unique listeners, peak listeners, maximum listeners and bitrate.
                    StringBuilder sb = new StringBuilder();
                    sb.append(
                        getString(info.online != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline))
                            .append(divider)
                            .append(
                                getString(R.string.metadata_current_listeners,
                                    info.currentListeners,
                                    info.uniqueListeners))
                            .append(divider)
                            .append(
                                getString(R.string.metadata_peak_listeners,
                                    info.peakListeners))
                            .append(divider)
                            .append(
                                getString(R.string.metadata_max_listeners,
                                    info.maxListeners))
                            .append(divider)
                            .append(
                                getString(R.string.metadata_bitrate,
                                info.bitrate));

                    trackInfoShoutcast = sb.toString();
                }
                else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }

                // Artist, album and year are always empty here, so onPrepareDialog hides those
                // sections; the description comes from the item and the scroll starts at the top.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewBadHtml(item.uri);
            }
        });
    }//end of showTrackInfo

    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL returns false, which sends
     * a stream without a URL straight to the empty result.
     */
    private boolean isNewBadHtml(final String url) {
        return (url != null && url.equals(lastBadHtml) == false);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent(
            "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370332.PlaylistManager.action.SAVE",
            null,
            Audio370332.this, Audio370332_PlaylistManager.class);
        saveIntent.putExtra(
            "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.FILENAME",
            "Audio370332_playlist.json");
        // The manager reads the playlist from its static current slot, so it is set before the
        // SAVE intent is sent.
        Audio370332_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void loadPlaylistFromStore(long maxAgeMillis) {

        // Asks the manager to load the stored JSON if it is no older than maxAgeMillis; the
        // manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED which triggers
        // expandPlaylist.
        Intent loadIntent = new Intent(
            "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370332.PlaylistManager.action.LOAD",
            null,
            Audio370332.this, Audio370332_PlaylistManager.class);

        loadIntent.putExtra(
            "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.FILENAME",
            "Audio370332_playlist.json");

        loadIntent.putExtra(
            "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);

        startService(loadIntent);
    }

    private void applyToolbarColors(final int color) {

        // -1 means no palette color, so the default comes from the toolbar theme's primary text
        // color; without a toolbar theme the previous default is kept.
        if(color == -1) {

            // Get default toolbar color that would be used if we had none
            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(toolbarThemeId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(
                    this, toolbarThemeId);

                defaultIconColor = ThemeUtils.getPrimaryTextColor(themedContext);
            }
        }
        else {
            defaultIconColor = color;
        }

        // The accent starts equal to the default and becomes the theme's secondary text color when
        // a toolbar theme exists, with the default as its fallback.
        this.accentColor = defaultIconColor;

        // Handle unthemed or unstyled color profile
        int toolbarThemeId = ThemeUtils.resolveAttr(this,
            R.attr.toolbar_theme);
        if(toolbarThemeId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(
                this, toolbarThemeId);
            this.accentColor = ThemeUtils.getSecondaryTextColor(
                themedContext, defaultIconColor);
        }

        // Colorize it all
        ImageView btn = findViewById(
            R.id.play);
        // Play, pause, prev, next and the three texts take the default color, while the shuffle
        // and repeat indicators take the accent until updateShuffleIcon and updateRepeatIcon
        // recolor them for their modes.
        if(btn != null) {
            btn.setColorFilter(defaultIconColor,
                    PorterDuff.Mode.SRC_IN);
        }

        btn = findViewById(R.id.pause);
        if(btn != null) {
            btn.setColorFilter(defaultIconColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView view = findViewById(
            R.id.track_title);
        if(view != null) {
            view.setTextColor(defaultIconColor);
        }

        view = findViewById(
            R.id.time_current);
        if(view != null) {
            view.setTextColor(defaultIconColor);
        }

        ImageView control = findViewById(
            R.id.prev);
        if(control != null) {
            control.setColorFilter(defaultIconColor,
                    PorterDuff.Mode.SRC_IN);
        }

        control = findViewById(
            R.id.next);
        if(control != null) {
            control.setColorFilter(defaultIconColor,
                    PorterDuff.Mode.SRC_IN);
        }

        control = findViewById(
            R.id.indicator_shuffle);
        if(control != null) {
            control.setColorFilter(
                accentColor,
                PorterDuff.Mode.SRC_IN);
        }

        control = findViewById(
            R.id.indicator_repeat);
        if(control != null) {
            control.setColorFilter(
                accentColor,
                PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(
                R.id.time_total);
        if(view != null) {
            view.setTextColor(defaultIconColor);
        }

    }//end of applyToolbarColors

   private void playTrackAt(int position) {

        // Set the current index of the playlist to
        // the specified track, and start the service.
        if(playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        // The item is taken from the adapter; without an adapter or a service only the local index
        // changes and nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if(adapter != null) {
            item = adapter.getItem(position);
        }

        if(item != null && audioService != null) {

            // Start (or resume) the service
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                audioService.getPlayAction(), null,
                Audio370332.this, audioService.getClass());

            intent.putExtra(
                    "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.TRACK_INDEX",
                    position);
            startService(intent);

            // Dropping the cached title view makes updatePlayerUi treat it as missing and set the
            // now-playing text again.
            trackTitleView = null;

            // If the service was not yet bound, the play intent is reused to bind, and
            // onServiceConnected will refresh the controls; otherwise they are refreshed now.
            if(serviceBound == false) {
                serviceBindRequested = true;
                bindService(intent, playerConnection,
                    Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerUi();
            }
        }
    }//end of playTrackAt

    /**
     * Updates the player controls from the state
     * of the audio service.
     */
    private void updatePlayerUi()
    {
        // The seek bar is looked up again on each call, so it is valid even after onStop cleared
        // it.
        seekBar = findViewById(R.id.seekbar);
        if(seekBar != null) {
            // When the service is missing or holds another playlist, the controls reset to the
            // idle state: disabled seek bar, play button, times "0:00", the "no track" title and
            // no blinking.
            if(audioService == null || isPlayingThisPlaylist() == false) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setElapsedTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);
                if(audioService.isPrepared()) {
                    // Once prepared the seek range is the track duration; the title is replaced
                    // only when the title view was not found yet or still shows the placeholder,
                    // so a newer title from a broadcast is not overwritten.
                    seekBar.setMax(audioService.getDuration());

                    if(trackTitleView != null) {
                        if(statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                    }
                    else {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    // -1 from getPosition or getDuration means unknown, and both times then show
                    // "0:00".
                    int p = audioService.getPosition();
                    String timeString = "";
                    if(p != -1) {
                        seekBar.setProgress(p);
                        timeString = TimeFormat.format(p);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setElapsedTimeText(timeString);

                    int d = audioService.getDuration();
                    if(d != -1) {
                        timeString = TimeFormat.format(d);
                    }
                    else {
                        timeString = "0:00";
                    }

                    setTotalTimeText(timeString);

                    // The progress poller starts one second later and then keeps itself running
                    // while playback continues.
                    if(audioService.isPlaying()) {

                        // Set up to start updating it.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each update; a user drag seeks the service only
                // while it holds this playlist, and the elapsed text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(
                        SeekBar seekBar, int progress,
                            boolean fromUser)
                    {
                        if(fromUser && audioService != null) {
                            if(isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setElapsedTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Update the play/pause buttons
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }//end of updatePlayer

    /**
     * Shows the refresh progress on the refresh action,
     * or defers it until the menu is created.
     */
    private void showRefreshSpinner() {
        // If the menu item exists the spinner starts now; otherwise the request is remembered and
        // onCreateOptionsMenu starts it.
        if(refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Hides the refresh progress on the refresh action.
     */
    private void hideRefreshSpinner() {
        // The pending request is cleared even when no menu item exists, so a later menu creation
        // does not start a spinner.
        if(refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    // Helper for creating a toast
    private void showToast(final String text) {
        if(text != null && text.length() > 0) {
            // One Toast instance is reused, so a new message replaces the one on screen instead of
            // queueing behind it.
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setAsSound(int position, int type)
    {
        // The sound file has to be written to external storage
        String state = Environment.getExternalStorageState();
        // The checks run in order: external storage mounted, a playlist, a valid index, not a live
        // stream, and telephony when setting a ringtone; each failure shows its own toast and
        // stops.
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            if(playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ?
                    playlist.getItem(position) : null;

                if(item != null) {
                    if(item.type.isLiveStream()) {

                        // This is a live stream
                        Toast.makeText(Audio370332.this,
                            getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if(!hasTelephony() && type ==
                        RingtoneManager.TYPE_RINGTONE)
                    {
                        // This device can't take calls
                        Toast.makeText(Audio370332.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The copy itself is done by SetRingtoneService, which gets the item, the
                    // playlist folder for locating the asset and the RingtoneManager type; it
                    // reports back through the broadcasts SetRingtoneReceiver listens for.
                    Intent intent = new Intent(Audio370332.this,
                            SetRingtoneService.class);

                    intent.putExtra(
                            "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.SetRingtoneService.AUDIO_ITEM",
                            item);

                    intent.putExtra(
                            "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);

                    intent.putExtra(
                            "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.SetRingtoneService.RINGTONE_TYPE",
                            type);

                    startService(intent);
                }
                else {
                    Toast.makeText(Audio370332.this,
                        R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audio370332.this,
                    R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Audio370332.this,
                getString(
                    R.string.unable_to_set_no_external_storage,
                        getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stops blinking the elapsed time.
     */
    private void stopTitleBlink() {
        // Nothing happens when the elapsed view was never found, since there is nothing to make
        // visible again.
        if(titleBlinkTimer != null && currentTimeView != null) {
            titleBlinkTimer.stop();

            // Make sure the text is visible
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions mean no selection and are ignored; any other position plays that
        // track.
        if(position < 0) {
            // no selection
            return;
        }

        playTrackAt(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Item ids are the row position and group ids name the action, matching the switch in
        // onContextItemSelected; the ringtone entry is added only on devices with telephony, and
        // the info entry only when the row has an item.
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if(notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if(alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if(shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    // Check if this device can use ringtones
    private boolean hasTelephony() {
        // Defaults to true when no telephony service exists, and is false only for
        // PHONE_TYPE_NONE.
        boolean result = true;
        TelephonyManager telephony =
            (TelephonyManager)getSystemService(
                Context.TELEPHONY_SERVICE);
        if(telephony != null) {
            if(telephony.getPhoneType() ==
                TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Builds the "listening to" text for the given track.
     * @param item
     * @return description
     */
    private String describeTrack(AudioItem item) {
        // With a title, non-empty album, artist and genre are added in parentheses in that order;
        // for example title "Song", artist "Ann", genre "Pop" and uri "a.mp3" give "Song (Ann,
        // Pop) a.mp3". Without a title the URI alone is used, and an item with neither yields an
        // empty string.
        String description = "";

        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String genre = item.genre;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;

                if(hasAlbum || hasArtist || hasGenre) {
                    String text = title + " (";
                    if(hasAlbum) {
                        text = text + album;
                        if(hasArtist) {
                            text = text + ", " + artist;
                        }
                        if(hasGenre) {
                            text = text + ", " + genre;
                        }
                    }
                    else if(hasArtist) {
                        text = text + artist;
                        if(hasGenre) {
                            text = text + ", " + genre;
                        }
                    }
                    else if(hasGenre) {
                        text = text + genre;
                    }
                    title = text + ")";
                }

                if(item.hasUrl()) {
                    description = (title.length() > 0 ? title + " " : title) +
                        item.uri;
                }
                else {
                    description = title;
                }
            }
            else {
                // No title
                String url = item.uri;
                if(url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }

        // Non-empty text is wrapped in the "listening to" string; empty text stays empty so
        // callers can apply their own fallback.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    // Helper for setting up permission request origin data
    private void requestSetAsSound(int type, int item) {
        // The pending data is stored first so the permission callback or the rationale dialog can
        // finish the request; the storage permission is requested with the sound type as request
        // code, matching the cases in onRequestPermissionsResult.
        pendingPermissionType = type;
        pendingPermissionTrack = item;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Give the user an explanation first.
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch(which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // Ask Android to display dialog
                                    ActivityCompat.requestPermissions(
                                        Audio370332.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                }
                                break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:

                                   // Clear origin information
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Clear origin information
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                        }
                    });
            }
            else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        }
        else {
            // Permission already granted
            switch(type) {
                case PERMISSION_SET_ALARM:
                    setAsSound(item,
                        RingtoneManager.TYPE_ALARM);
                    break;

                case PERMISSION_SET_NOTIFICATION:
                    setAsSound(item,
                        RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_SET_RINGTONE:
                    setAsSound(item,
                        RingtoneManager.TYPE_RINGTONE);
                    break;
            }

            // Clear origin information
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    private void refreshTrackList() {

        if(recyclerView == null) {
            return;
        }

        // The adapter is created once and afterward only given the new playlist, so scroll state
        // and view holders survive reloads.
        if(recyclerView.getAdapter() == null) {

            // Create the adapter
            recyclerView.setAdapter(new PlaylistAdapter(
                this, this, this, playlist,
                R.layout.audio_list_row_audio370332));
        }
        else {

            // Just hot-swap the playlist in the adapter.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Now restore the previous list position, if any
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            // The saved row from savePlaybackState is restored, defaulting to 0 when none was
            // saved.
            int position = prefs.getInt("listIndex", 0);

            // Scroll to it
            if(layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if(playlist != null && audioService != null) {
            // A requested track plays when the service is stopped, or when it is paused on another
            // playlist; a service playing anything, or paused on this playlist, is not
            // interrupted, and the request is consumed either way.
            if(autoPlayTrack >= 0) {

                boolean isMyPlaylist = playlist.isSamePlaylist(
                    audioService.getPlaylist());

                if(audioService.isStopped()) {
                    playTrackAt(autoPlayTrack);
                }
                else if(audioService.isPaused() && isMyPlaylist == false) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a pending autoplay the method ends here; otherwise index 0 plays under
                // the same conditions as a requested track.
                if(autoPlayPending == false) {
                    return;
                }

                boolean isMyPlaylist = playlist.isSamePlaylist(
                    audioService.getPlaylist());

                if(audioService.isStopped()) {
                    playTrackAt(0);
                }
                else if(audioService.isPaused() && isMyPlaylist == false) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }//end of refreshTrackList


    // Helper for setting up dialog actions
    private void showConfirmDialog(
        final String prompt,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by the which argument;
        // dismissing by back or outside touch goes to the cancel listener.
        new AlertDialog.Builder(this)
            .setMessage(prompt)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Builds the pending intent AudioService runs after a download: a PLAY action with track
     * index, player type 0, playlist id, the manager's action prefix and the title, plus a nested
     * pending intent that reloads the stored playlist file so the service can rebuild the list. It
     * returns null when the position has no item.
     */
    private PendingIntent buildPlayIntent(
        final int selectedItemId,
        final int requestCode)
    {
        // Start the audio service when download is complete.
        PendingIntent result = null;

        AudioItem selectedItem = playlist.getItem(selectedItemId);
        if(selectedItem != null) {

            String title = selectedItem.title;

            Intent playIntent = new Intent(
                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.audio.action.PLAY",
                null,
                this, AudioService.class);
            playIntent.putExtra(
                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.TRACK_INDEX",
                selectedItemId);
            playIntent.putExtra(
                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.PLAYER_TYPE",
                0);
            if(playlist != null) {
                playIntent.putExtra(
                    "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.PLAYLIST_ID",
                    playlist.id);
            }
            playIntent.putExtra(
                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.PLAYLIST_MANAGER_PREFIX",
                Audio370332_PlaylistManager.getActionPrefix());

            if(title != null && title.isEmpty() == false) {
                playIntent.putExtra(
                    "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.TITLE",
                    title);
            }

            // Lets the service reload the playlist when it plays.
            Intent loadIntent = Audio370332_PlaylistManager.createLoadIntent(
                this, "Audio370332_playlist.json");

            playIntent.putExtra(
                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(),
                    loadIntent, 0));

            result = PendingIntent.getService(this,
                requestCode, playIntent, 0);
        }

        return result;
    }
}//end of Audio370332
