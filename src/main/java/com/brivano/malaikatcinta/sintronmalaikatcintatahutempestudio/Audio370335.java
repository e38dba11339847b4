/*
 * Shows a playlist of audio tracks with play, pause, previous, next, shuffle and repeat controls,
 * and hands the actual playback to a bound player service and downloads to a bound cache service.
 * The playlist comes from four resource arrays. It is either built here directly, or loaded,
 * expanded and saved by a separate playlist manager service that reports back through local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds both services and registers the
 * three receivers, and onStop undoes all of it, so service and broadcast updates only reach the
 * screen between those two calls. Shuffle and repeat modes persist in a private preferences file.
 * A track's context menu drives a track-info dialog fetched by background tasks, cache actions,
 * and a ringtone flow that carries the request through pendingRequestType and pendingTrackIndex
 * across permission prompts.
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

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the transport buttons and as the row click and row
 * context-menu listener for the PlaylistAdapter it creates in refreshPlaylistAdapter. The
 * activity's playlist field and the player service's playlist are kept separate;
 * isPlayingCurrentPlaylist decides whether a control acts through the service or only moves the
 * local cursor.
 */
public class Audio370335 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Obtained in onCreate and used for every receiver registration in onStart and every
     * unregistration in onStop; all player, ringtone and playlist updates arrive through it as
     * local broadcasts.
     */
    private LocalBroadcastManager localBroadcastManager;

    // UI references
    private TextView trackTitleView;
    /**
     * Looked up lazily by setTimeCurrent and also read by the blinker and stopBlinking, which
     * toggle its visibility while the player is paused.
     */
    private TextView timeCurrentView;
    /**
     * Resolved lazily by setTimeTotal the first time a total time is written.
     */
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set again on each updatePlaybackUi call and cleared in onStop, so the progress updater and
     * the position broadcast stop touching it while the activity is stopped.
     */
    private SeekBar seekBar;
    /**
     * Found in onCreate and treated as present afterwards; onClick, playTrackAt and the receivers
     * call getAdapter on it without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The last text given to setTrackTitle, saved in the instance bundle; several paths compare it
     * to the no_track string to decide whether a newer title may overwrite it.
     */
    private String statusText;

    // context menu group IDs
    private static final int CM_SET_RINGTONE = 1;
    private static final int CM_SET_NOTIFICATION_SOUND = 2;
    private static final int CM_SET_ALARM_SOUND = 3;
    private static final int CM_SHARE = 4;
    private static final int CM_SHOW_INFO = 6;
    private static final int CM_PLAY_IF_CACHED = 11;
    private static final int CM_CACHE_THIS_ITEM = 12;
    private static final int CM_REMOVE_FROM_CACHE = 13;
    private static final int CM_PLAY = 14;
    private static final int CM_RESUME = 15;
    private static final int CM_PAUSE = 16;
    private static final int CM_STOP = 17;
    private static final int CM_SEEK_TO_BEGINNING = 18;
    private static final int CM_DELETE_CACHED_FILE = 19;

    private static boolean enabled = true;
    /**
     * Group name passed with the shared checker in isParentReachable.
     */
    private static final String parentCheckerGroup = "material";
    /**
     * Static, so one checker instance is shared by every instance of this activity.
     */
    private static AndromoActivity.ReachabilityChecker parentChecker = new AndromoActivity.ReachabilityChecker();
    /**
     * -1 means not yet resolved; onCreate fills it once and the share paths use it for the
     * fallback app name.
     */
    int appNameResId = -1;
    /**
     * Holds the toolbar swatch from onToolbarSwatchReady and paints the music-controls background.
     */
    private int swatchColor;
    /**
     * Tint for the transport buttons and time labels, and for shuffle or repeat when a mode is on;
     * applyToolbarColors recomputes it from the theme or the swatch text color.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat icons in their off state; applyToolbarColors derives it from
     * the toolbar theme's secondary text color.
     */
    private int iconTintColor = 0xdfffffff;

    /**
     * Captured from the default display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Which sound type (one of the CM_SET_* values) is waiting for permission; -1 means none. It
     * must survive the rationale dialog, the permission prompt and the system settings screen, and
     * every outcome resets it to -1.
     */
    private int pendingRequestType = -1;
    /**
     * Track index paired with pendingRequestType; -1 means none, and onActivityResult only resumes
     * when both are set.
     */
    private int pendingTrackIndex = -1;
    private Playlist playlist;
    /**
     * Track to start automatically, read from the AutoPlayTrack extra; -1 means none. It is
     * consumed once, by refreshPlaylistAdapter or by the player connection, whichever finds both
     * playlist and service ready.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is played once the playlist and the service are both available; onCreate
     * starts it false.
     */
    private boolean pendingAutoPlay;
    /**
     * True only after the player connection callback arrives; bindRequested covers the time
     * between bindService and that callback.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called. onStart checks both flags to avoid a second bind, and
     * onStop unbinds if either is set, so a bind still in flight is also released.
     */
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Set true only inside the cache connection callback and false in onStop or on disconnect.
     */
    private boolean cacheBound;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Re-read from PodcastPreferences in each onStart because the preference may change while the
     * activity is stopped.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Started when the cache service connects and cancelled in onStop, so it never outlives the
     * binding it reads through.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True when the resource arrays must go through the playlist manager (load or expand) rather
     * than being built directly; it also decides whether onStop saves the playlist and whether
     * onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * The toolbar refresh item, or null while the menu is not built or the refresh entry was
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a pending request to show the refresh spinner when the menu item did not exist yet;
     * onCreateOptionsMenu honours it and it is saved in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action belongs in the options menu; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheController pendingCacheRequest;

    /**
     * Created with the activity on its main thread, so runnables posted from background task
     * callbacks through showTrackInfo run on the UI thread.
     */
    private final Handler handler = new Handler();

    // track info
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied by a posted
     * scroll in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by showTrackInfo, saved and restored through the bundle,
     * and read by onPrepareDialog to fill dialog 2.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * The item whose info is being fetched for dialog 3. When it survives in the bundle, onCreate
     * treats that as an unfinished lookup and loads the playlist with a zero max age.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    BackgroundLoadTask pendingTask;
    /**
     * Written and read from different threads; a live stream whose uri equals this value skips the
     * stream lookup and shows empty info.
     */
    volatile String lastBadHtml;

    /**
     * A single Toast reused by showToast so rapid mode changes replace the message instead of
     * stacking toasts.
     */
    private Toast toast = null;

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title string reported to the analytics base class.
        return getString(R.string.Audio370335_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with this activity and its group name.
        return parentChecker.isReachable(this, parentCheckerGroup);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Supplies the main layout, which must contain the recycler, the music_controls stub and
        // the ad container used in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio370335_activity_title);

        // The stub swaps in the music_controls layout; with NO_ID as inflated id, the inflated
        // view keeps the id its own layout gives it.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are found here and also lazily in updatePlayPauseButtons, so either path can
        // fill the fields.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // Prev, next, shuffle and repeat are not kept in fields; only their click listener is set,
        // and each is re-found by id where it is tinted.
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets the recycler skip relayout when adapter contents change but its own size
        // does not.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance; -1 is the unresolved marker.
        if (appNameResId == -1) {
            appNameResId = AppStrings.getAppNameResId(this);
        }

        boolean needExpandedInfo = false;
        // Keys here mirror those written in onSaveInstanceState, spelling included; renaming one
        // side would silently restore null, false or 0 instead.
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            lastBadHtml = icicle.getString("LastBad7Html");
            pendingItem = icicle.getParcelable("GettingTrackInfo");
            // A surviving pending item means an info lookup was interrupted, which forces the
            // fresh load below.
            needExpandedInfo = pendingItem != null;
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

            statusText = icicle.getString("StatusText");
            // Only restores the title when one was saved, leaving the layout default otherwise.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which disables auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        pendingAutoPlay = false;

        // When the manager is already loading for a prior instance, no second load starts here;
        // its result arrives through PlaylistManagerReceiver once onStart registers it.
        if (!Audio370335_PlaylistManager.isLoading(this)) {
            // not already loading from a prior instance
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio370335_track_types, R.array.Audio370335_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is one day, 24*60*60*1000 = 86,400,000 ms, unless the info dialog
                // was showing or being fetched, in which case 0 is passed.
                long maxAgeMillis = showingTrackInfo || needExpandedInfo ? 0L : 24 * 60 * 60 * 1000L;
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable case: the playlist is built synchronously from the file, title,
                // description and type arrays, carrying the stored shuffle and repeat modes, and
                // the adapter is filled at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio370335/playlist_837539_688754_370335";
                Playlist.PlaylistExpander loaded = expander.withResources(this,
                                      R.array.Audio370335_track_files,
                                      R.array.Audio370335_track_titles,
                                      R.array.Audio370335_track_descriptions,
                                      R.array.Audio370335_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.playlistMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClass = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Without a bundle the expandability flags are recomputed; with one they were already
            // restored above.
            if (icicle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio370335_track_types, R.array.Audio370335_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the spinner; startRefreshProgress defers it if the
            // menu is not built yet.
            if (Audio370335_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys control the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(
                this,
                findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Rotation is only recorded when a default display is available.
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to derive the colors from the toolbar theme rather than from
        // a swatch.
        applyToolbarColors(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(
                this,
                findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio370335_PlaylistManager.isSaving(this)) {
            // update saved playlist
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindService registers the connection even before the callback, so a pending bind must be
        // unbound too or the connection would leak.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing these forces setTrackTitle and updatePlaybackUi to look the views up again
        // after restart; the progress updater stops once seekBar is null.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands the activity playlist to the service, resets its start index, and sends
            // the play action with the playlist's current index, or 0 when there is no playlist,
            // and player type 0.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous goes through the service when it is playing this playlist; otherwise only
            // the local cursor moves and the rows are redrawn so the highlight follows.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Next mirrors previous, with the local advance marked as a manual trigger.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.PlaylistTrigger.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // SEQUENTIAL switches to SHUFFLE; any other mode switches back to SEQUENTIAL, each
            // with a toast.
            if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for
            // the new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                int itemId;
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        itemId = R.id.shuffle_mode_off;
                        break;
                    case SHUFFLE:
                    default:
                        itemId = R.id.shuffle_mode_on;
                }
                MenuItem subItem = submenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = submenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Capturing the item lets startRefreshProgress expand it later; a spinner requested
            // before the menu existed starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Uses the base class's three-argument overload, passing false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean success = true;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Refresh saves the list position, then asks the manager to rebuild the playlist
                // from resources, which shows the spinner.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                // Share text comes from the service's now-playing text when it is prepared
                // (ignoring the no_track text), then the current item's uri appended after a
                // space; without a prepared service the playlist's current item is formatted; when
                // both are empty the app name is used.
                String chosenName = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        chosenName = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (chosenName.length() > 0) {
                            chosenName = chosenName + " ";
                        }
                        chosenName = chosenName + currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        String info = formatNowPlaying(currentItem);
                        if (info != null && info.length() > 0) {
                            chosenName = info;
                        }
                    }
                }
                // Covers a prepared service with no title and no url, and an empty playlist.
                if (chosenName.length() == 0) {
                    chosenName = getString(R.string.listening_to, AppStrings.getAppName(this, appNameResId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, chosenName);
                startActivity(sendIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.repeat_mode_off:
                // Repeat entries need a playlist; without one success stays false and the
                // superclass sees the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    success = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    success = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    success = false;
                }
                break;
            case R.id.shuffle_mode_off:
                // success is cleared after the mode is applied, so the shuffle entries are also
                // passed to super.onOptionsItemSelected.
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                success = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                success = false;
                break;
            default:
                success = false;
        }
        return success ? success : super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is only captured while the info dialog is open; otherwise the key is
        // absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Preference for PlayerType could have changed - pick it up again before connecting
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind uses the START action and player type 0; the connection callback fills
        // audioService.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.audio.action.START",
                    null, this, AudioService.class);
            bindIntent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache bind is retried while cacheBound is false, which stays false until the
        // connection callback.
        if (!cacheBound) {
            bindService(new Intent("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCache.action.START",
                    null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Player events: state, now-playing text, position, track change and errors, all
            // handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.broadcast.STATE_CHANGED");
            filter.addAction("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.broadcast.POSITION_CHANGED");
            filter.addAction("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.broadcast.TRACK_CHANGED");
            filter.addAction("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            // Results of setting a ringtone, notification or alarm sound.
            IntentFilter filter = new IntentFilter("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Manager events for loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370335.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370335.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370335.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370335.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // audioService can still hold the reference from before onStop because only onDestroy
        // clears it, so this may show live playback before the new connection arrives.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio370335_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 24 * 60 * 60 * 1000L;

                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each of artist, album, year, stream info and description follows one rule: non-empty
            // text shows its heading, divider line and text, while empty or null hides all three.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog lays out its text;
                        // trackInfoScrollY is read when the runnable runs.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams use the stream info task unless their uri matches lastBadHtml; bundled
            // assets use the asset task; anything else uses the local-file task. Each task reports
            // to a listener built with this activity and the item.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (differsFromLastBadHtml(item.uri)) {
                        pendingItem = item;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio370335_ShoutcastResultListener(this, item));
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // Skips the lookup and shows the dialog with empty stream info.
                        showTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    pendingItem = item;
                    Audio370335_TrackInfoListener callback = new Audio370335_TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;
                        try {
                            // The asset path is the playlist folder plus the uri, for example
                            // folder music and uri a.mp3 give music/a.mp3; a null or empty folder
                            // leaves the uri alone.
                            String subPath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                subPath = folder + "/" + subPath;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(subPath)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the pending state is cleared and a
                            // runnable is posted for the item instead of running a task.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio370335_ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        LocalFileInfoTask task = new LocalFileInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    // Dialog 3 was shown without an item, so a runnable is posted for that case.
                    handler.post(new Audio370335_NoPendingItemRunnable(this));
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both dismiss paths clear showingTrackInfo so a later recreation does
                            // not reopen the dialog.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: // getting info on track
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling with a task running stops it and removes the dialog, so the
                        // next showDialog(3) builds a fresh one and runs onPrepareDialog again.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                };
                progressDialog.setOnCancelListener(cancelListener);
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    private void applyToolbarColors(int swatchColor) {
        // -1 derives the accent from the toolbar theme's primary text color, keeping the previous
        // accent when the theme attribute does not resolve; any other value is the accent itself.
        // The icon tint then comes from the theme's secondary text color based on that accent, or
        // equals the accent.
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = swatchColor;
        }
        iconTintColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        titleView = findViewById(R.id.time_current);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the off tint here; updateShuffleIcon and updateRepeatIcon
        // recolor them once the modes are known.
        ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
            // updateShuffleIcon() will set icon and color
        }
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
            // updateRepeatIcon() will set icon and color
        }
        titleView = findViewById(R.id.time_total);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColors(textColor);
    }

    private void updatePlaybackUi() {
        // The seekbar is re-found every call because onStop clears the field.
        final SeekBar seekBar = findViewById(R.id.seekbar);
        this.seekBar = seekBar;
        if (seekBar != null) {
            boolean isPlayingAndOurs = false;
            if (audioService != null) {
                isPlayingAndOurs = isPlayingCurrentPlaylist();
            }
            // Only when the service plays this activity's playlist are the seekbar and times
            // synced; otherwise everything is reset to an idle state.
            if (isPlayingAndOurs) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is taken from the service when none is cached, none was set, or it
                    // still shows no_track, so a newer status text is not overwritten.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        String nowPlaying = audioService.getNowPlayingText();
                        setTrackTitle(nowPlaying);
                    }
                    int position = audioService.getPosition();
                    String currentText = "";
                    // A position of -1 means unknown and shows as 0 and "0:00"; the duration gets
                    // the same treatment below.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentText = "0:00";
                    }
                    setTimeCurrent(currentText);
                    duration = audioService.getDuration();
                    String durationText = "";
                    if (duration != -1) {
                        durationText = TimeFormat.format(duration);
                    } else {
                        durationText = "0:00";
                    }
                    setTimeTotal(durationText);
                    if (audioService.isPlaying()) {
                        // While playing, progressUpdater starts its once-per-second refresh.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service still plays this
                        // playlist; the time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormat.format(progress));
                        }
                    }
                });
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of the two buttons is visible: pause only when playing and the service holds
        // this playlist, play in every other case.
        boolean showPlay = false;
        boolean showPause = false;
        if (isPlaying && isPlayingCurrentPlaylist()) {
            showPause = true;
        } else {
            showPlay = true;
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void savePlaylist() {
        // The playlist travels through the manager's static last-playlist slot, which is set
        // before the service starts; the intent itself only names the file.
        Intent saveIntent = new Intent(
                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370335.PlaylistManager.action.SAVE",
                null, this, Audio370335_PlaylistManager.class);
        saveIntent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.FILENAME",
                "Audio370335_playlist.json");
        Audio370335_PlaylistManager.setLastPlaylist(playlist);
        startService(saveIntent);
    }

    private void expandPlaylist() {
        // Publishes a new playlist shell carrying the id, source, modes and owner class, then
        // sends the four resource array ids, the file name and a save-after-expanding flag. The
        // result arrives as PLAYLIST_EXPANDED or as an error broadcast.
        Intent expandIntent = new Intent(
                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370335.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio370335_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio370335/playlist_837539_688754_370335";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio370335_PlaylistManager.setLastPlaylist(expander.build());
        expandIntent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio370335_track_files);
        expandIntent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio370335_track_titles);
        expandIntent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio370335_track_descriptions);
        expandIntent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio370335_track_types);
        expandIntent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.FILENAME",
                "Audio370335_playlist.json");
        expandIntent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        startRefreshProgress();
    }

    private void loadPlaylist(long maxAgeMilliseconds) {
        // The manager answers with PLAYLIST_LOADED when the saved file qualifies, or
        // PLAYLIST_NOT_LOADED, which triggers an expansion.
        Intent loadIntent = new Intent(
                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370335.PlaylistManager.action.LOAD",
                null, this, Audio370335_PlaylistManager.class);
        loadIntent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.FILENAME",
                "Audio370335_playlist.json");
        loadIntent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(loadIntent);
    }

    private void startRefreshProgress() {
        // Without a menu item the request is only remembered, and onCreateOptionsMenu expands the
        // item once it exists.
        startProgressWhenReady = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void stopRefreshProgress() {
        // Also clears the deferred flag so a later menu build does not restart the spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onTrackSelected(final int trackNumber) {
        // Negative positions are ignored.
        if (trackNumber < 0) {
            return;
        }
        playTrackAt(trackNumber);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int trackNumber) {
        if (playlist != null && playlist.isValidIndex(trackNumber)) {
            AudioItem item = playlist.getItem(trackNumber);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CM_SHOW_INFO, trackNumber, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(CM_SET_RINGTONE, trackNumber, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CM_SET_NOTIFICATION_SOUND, trackNumber, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CM_SET_ALARM_SOUND, trackNumber, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CM_SHARE, trackNumber, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // MenuItem.getItemId() returns the selected position index
        final int trackIndex = item.getItemId();
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }
        // MenuItem.getGroupId() returns the original menu id
        int op = item.getGroupId();
        boolean success = true;
        switch (op) {
            case CM_SHOW_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Storing the item before showDialog(3) lets onPrepareDialog start the
                        // lookup for it.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case CM_PLAY_IF_CACHED:
                // Only non-live, cacheable items qualify. A play intent for this track is wrapped
                // in a PendingIntent and handed to the cache service, so the track plays once its
                // download completes.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // The play intent and the playlist-load intent each get their own request
                        // code from RequestCodes.next.
                        int requestCode = RequestCodes.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.TRACK_INDEX",
                                trackIndex);
                        playIntent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.PLAYER_TYPE",
                                0);
                        if (playlist != null) {
                            playIntent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio370335_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.TITLE",
                                    title);
                        }
                        // A nested PendingIntent lets the player reload the saved playlist file if
                        // it does not hold it.
                        Intent loadIntent = Audio370335_PlaylistManager.newLoadIntent(this,
                                "Audio370335_playlist.json");
                        playIntent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // Uses the bound cache service when available, otherwise starts it
                            // with a DOWNLOAD intent carrying the same auto-play PendingIntent.
                            if (cacheService != null) {
                                cacheService.requestDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent(
                                        "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.AUTOPLAY",
                                        true);
                                intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CM_PLAY:
            case CM_RESUME:
                playTrackAt(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case CM_PAUSE:
                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current track; they also turn off auto-play.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist
                        .isCurrentIndex(trackIndex))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case CM_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist
                        .isCurrentIndex(trackIndex))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case CM_SEEK_TO_BEGINNING:
                // For the current track the service seeks to 0 and the cached progress is reset;
                // for other tracks only the cached progress is reset, and without a cache service
                // nothing changes and the rows are not redrawn.
                if (audioService != null && playlist != null) {
                    boolean isPlaying = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        isPlaying = true;
                    }
                    if (isPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
                        }
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
                    } else {
                        break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case CM_CACHE_THIS_ITEM:
                // Downloads without auto-play, through the bound service or a DOWNLOAD intent with
                // the auto-play extra set to false.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                }
                break;
            case CM_REMOVE_FROM_CACHE:
                // Needs both a playlist and a bound cache service; the item's pending download is
                // cancelled.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        break;
                    }
                }
                break;
            case CM_DELETE_CACHED_FILE:
                // Deletes through the bound service or, when it is not bound, through a DELETE
                // intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case CM_SET_RINGTONE:
                // Without write-settings access the user is first sent to the system settings
                // screen; the storage check then follows from onActivityResult.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(CM_SET_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(CM_SET_RINGTONE, trackIndex);
                    }
                    break;
                }
                break;
            case CM_SET_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(CM_SET_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(CM_SET_NOTIFICATION_SOUND, trackIndex);
                    }
                    break;
                }
                break;
            case CM_SET_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(CM_SET_ALARM_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(CM_SET_ALARM_SOUND, trackIndex);
                    }
                    break;
                }
                break;
            case CM_SHARE:
                // formatNowPlaying never returns null, so the length check is enough; an empty
                // result falls back to the app name.
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            String body = formatNowPlaying(audioItem);
                            if (body.length() == 0) {
                                body = getString(R.string.listening_to, AppStrings.getAppName(this, appNameResId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            default:
                success = super.onContextItemSelected(item);
        }
        return success;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CM_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case CM_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case CM_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen; if access was
        // granted, the stored request moves on to the storage check, otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    checkStoragePermissionThenSet(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void checkStoragePermissionThenSet(int requestType, int trackIndex) {
        // The pending fields are stored first because the rationale dialog and
        // onRequestPermissionsResult read them later.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a confirm dialog comes first and OK triggers
            // the request; otherwise the request is made at once. Both paths return, and the grant
            // arrives in onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field at click time,
                                        // so it is the same sound type stored above.
                                        ActivityCompat.requestPermissions(Audio370335.this, new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface alertDialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
                return;
            }
        }
        // Storage permission has been granted already for type.
        switch (requestType) {
            case CM_SET_RINGTONE:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case CM_SET_NOTIFICATION_SOUND:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case CM_SET_ALARM_SOUND:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettingsThenSet(int requestType, int trackIndex) {
        // Stores the pending request, then asks for confirmation; OK opens the system
        // write-settings screen for this package and onActivityResult picks up with request code
        // 50.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent systemSettings = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                systemSettings.setData(Uri.parse("package:com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio"));
                                startActivityForResult(systemSettings, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface alertDialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    private void startSetRingtone(final int trackIndex, final int type) {
        // Needs mounted external storage. Live streams are rejected, and the ringtone type also
        // needs telephony. Valid requests send the item, the playlist folder and the type to
        // SetRingtoneService, whose result comes back as a local broadcast.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                } else {
                    // Notification and alarm sounds are allowed without telephony; only the
                    // ringtone type needs it.
                    if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        // Accepts only the three RingtoneManager types used above; any other value throws
        // IllegalArgumentException.
        int nameIndex;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameIndex = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameIndex = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameIndex = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameIndex);
    }

    // Hands a freshly loaded playlist to the player service, keeping the current track if the service plays the same list
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Nothing happens without both a service and a new list. When the service has no playlist,
        // the new one is simply attached.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.clearPending();

                // If the service's list is equal to the activity's old list, no index remapping is
                // needed. Otherwise the service must hold the same playlist as the new list, or
                // the method returns and leaves the service untouched.
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's current index when its item matches what the service is
                    // playing; otherwise the new list is searched for that item, first by item and
                    // then by uri, with -1 when nothing matches.
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(currentPlaylist
                            .getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An invalid index, including -1, leaves the new list's cursor where it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Carries the service's player state into the new list so row rendering matches
                // playback.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles manager results; loaded and expanded both replace the activity playlist with the
         * manager's last playlist while keeping the stored shuffle and repeat modes.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370335.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // list this activity held before the load.
                boolean updatePlayer = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio370335_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is saved straight back so the file stays in step with the
                    // current modes.
                    savePlaylist();
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    // Loading while paused on this playlist restarts the blinking time.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A missing or stale saved file falls back to building the playlist from
                // resources.
                expandPlaylist();
            } else if ("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370335.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean updatePlayer = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio370335_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops after an expansion whether or not a playlist arrived.
                stopRefreshProgress();
            } else if ("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370335.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370335.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status name must match a PlaylistStatus constant or valueOf throws; only an
                // expansion error changes the screen, by stopping the spinner.
                String statusValue = intent.getStringExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for the ringtone service's success and error actions.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Applies player events to the controls, but only while the service plays this activity's
         * playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If this is not the player we want, just ignore the broadcast
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.STATE");
                // The STATE extra must name an AudioService.PlayerState constant. valueOf throws on
                // anything else, including null.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                // Paused blinks the time; Playing refreshes everything and shows pause; Stopped
                // zeroes the progress and clears the title unless it already reads no_track;
                // Preparing shows the service's text and the pause button. The rows are redrawn
                // after every state change.
                switch (state) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Stopped:
                        // seekBar may be null after onStop, so it is re-found before use.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            String nowPlaying = audioService.getNowPlayingText();
                            setTrackTitle(nowPlaying);
                        }
                        // Preparing counts as playing for the buttons, so pause shows while the
                        // track buffers.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.broadcast.POSITION_CHANGED".equals(action)) {
                // The position broadcast only moves the bar and time once a seekbar has been
                // found.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeCurrent(TimeFormat.format(seekPosition));
                }
            } else if ("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. While the service is stopped, a non-empty text is
                // replaced by an empty title unless the title already reads no_track.
                String nowPlaying = intent.getStringExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.ERROR_MESSAGE");
                // An error broadcast puts its message in the title line.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing required
        }
    }

    private SharedPreferences getAppPreferences() {
        // Private preferences file that holds REPEAT_MODE and PLAYLIST_MODE.
        return getSharedPreferences("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored name defaults to OFF and must match a RepeatMode constant, since valueOf
        // throws on any other name. The fallbacks below run only when no preferences object is
        // returned.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getAppPreferences();
        if (sharedPreferences != null) {
            String repeatModeName = sharedPreferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Pushes the mode to the service and the playlist, updates the icon, and commits it
        // synchronously; the options-menu path passes a null message, so no toast appears.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = getAppPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.PlaylistMode getShuffleMode() {
        // Same scheme as getRepeatMode, defaulting to SEQUENTIAL.
        Playlist.PlaylistMode playlistMode = null;
        SharedPreferences sharedPreferences = getAppPreferences();
        if (sharedPreferences != null) {
            String playlistModeName = sharedPreferences.getString("PLAYLIST_MODE",
                    Playlist.PlaylistMode.SEQUENTIAL.name());
            playlistMode = Playlist.PlaylistMode.valueOf(playlistModeName);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.playlistMode;
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String message) {
        // Switching to SHUFFLE reshuffles the activity playlist right away.
        if (playlist != null) {
            playlist.playlistMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.playlistMode = shuffleMode;
            // The service's list is reshuffled only when there is no activity playlist or sameAs
            // says the two differ, so a list matching the one just shuffled above is not shuffled
            // again.
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE && (playlist == null || !serviceList.sameAs(playlist))) {
                serviceList.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences sharedPreferences = getAppPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void refreshPlaylistAdapter() {
        // Creates the adapter on first use and swaps the playlist in afterwards, then scrolls to
        // the position saveListState stored under listIndex, 0 by default.
        if (recyclerView == null) {
            return;
        }
        PlaylistAdapter adapter = null;
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio370335);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play needs both playlist and service. An explicit track is consumed once whether or
        // not it played; pending auto-play of track 0 is cleared only after an attempt.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different playlist; a playing service is never
                // interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !playingSame) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean playingSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingSame) {
                    playTrackAt(0);
                }
            } else {
                // Neither auto-play case applies, so pendingAutoPlay stays as it was.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    private void playTrackAt(int trackIndex) {
        // The local cursor moves even when no service is available to play.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes through the adapter; nothing is sent to the service unless both item and
        // service exist.
        AudioItem nextItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (nextItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi fetch the new track title.
            trackTitleView = null;
            // When the service is not bound, the play intent is also used to bind it, and the
            // connection callback refreshes the UI.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // Compares the activity's playlist with the service's using isSamePlaylist; false whenever
        // either is missing.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23 no runtime grant exists for writing system settings, so access is assumed.
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }

    private boolean hasPhoneService() {
        // A missing telephony manager counts as having phone service; only a reported phone type
        // of NONE returns false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean cachedFileExists(String fileName) {
        // Requires a bound cache service and a non-empty name, then checks the file at the
        // service's local path.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getLocalPath(fileName)).exists();
    }

    /**
     * Runs off the UI thread to bring the cache service's flags and statuses in line with files on
     * disk and with what the player is doing, then returns whether anything changed so the rows
     * can be redrawn on the UI thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio370335 activity;

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object object) {
            // The result is the Boolean built at the end of doInBackground; a cancelled task or a
            // missing recycler skips the redraw.
            Boolean changed = (Boolean) object;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean dirty = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // checkFiles gates whether cached files count at all; doAutoCache lets queued
                // items start downloading here.
                boolean checkFiles = CachePrefs.isCacheAllowed();
                boolean doAutoCache = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, a placeholder from AudioItem.empty
                    // stands in as the current item.
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int length = activity.playlist.size();
                    for (int i = 0; i < length && !isCancelled(); i += 1) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUrl = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.cacheService.isDownloaded(fromUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUrl);
                                // A flagged item loses its flag when cached files are not allowed
                                // or its file is gone.
                                if (cacheItem.flagged) {
                                    if (!(checkFiles && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(fromUrl, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (checkFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(fromUrl, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUrl, CacheItem.Status.NONE);
                                    }
                                    dirty = true;
                                }
                                CacheItem.Status cacheStatus = cacheItem.status;
                                // Queued items start downloading when auto-download is on, except
                                // live streams and items that cannot be cached.
                                if (doAutoCache && cacheStatus == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((cacheStatus == CacheItem.Status.PLAYING ||
                                        cacheStatus == CacheItem.Status.STREAMING) &&
                                        (!isPlaying || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(fromUrl, CacheItem.Status.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The current item's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(fromUrl, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUrl, CacheItem.Status.PLAYING);
                                    }
                                    dirty = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(fromUrl, CacheItem.Status.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the flag reconciliation runs, using the same rules as
                    // above; items needing no change skip the dirty mark with continue.
                    int length = activity.playlist.size();
                    for (int i = 0; i < length && !isCancelled(); i += 1) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUrl = item.uri;
                            if (activity.cacheService.isDownloaded(fromUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUrl);
                                if (cacheItem.flagged) {
                                    if (checkFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(fromUrl, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (checkFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(fromUrl, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fromUrl, CacheItem.Status.NONE);
                                    }
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(dirty);
        }
    }

    private void stopBlinking() {
        // Needs both the blinker and the time view; the time is left visible so stopping never
        // leaves it hidden.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private String formatNowPlaying(AudioItem item) {
        // Builds title then parenthesised album, artist and year joined by commas, then the uri if
        // the item has one. For example title Song, album A, artist B and no year give "Song (A,
        // B)". Without a title the uri alone is used. The result is wrapped in listening_to, or is
        // "" when nothing is available.
        String songTitle = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            songTitle = item.title;
            String albumTitle = item.album;
            String artistName = item.artist;
            String releaseYear = item.year;
            boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
            boolean hasArtist = artistName != null && artistName.length() > 0;
            boolean hasYear = releaseYear != null && releaseYear.length() > 0;
            if (hasAlbum || hasArtist || hasYear) {
                songTitle += " (";
                if (hasAlbum) {
                    songTitle = songTitle + albumTitle;
                    if (hasArtist) {
                        songTitle += ", " + artistName;
                    }
                    if (hasYear) {
                        songTitle = songTitle + ", " + releaseYear;
                    }
                } else {
                    if (hasArtist) {
                        songTitle = songTitle + artistName;
                        if (hasYear) {
                            songTitle = songTitle + ", " + releaseYear;
                        }
                    } else {
                        if (hasYear) {
                            songTitle = songTitle + releaseYear;
                        }
                    }
                }
                songTitle += ")";
            }
            if (item.hasUrl()) {
                if (songTitle.length() > 0) {
                    songTitle += " ";
                }
                songTitle += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            songTitle = item.uri;
        }
        return songTitle.length() > 0 ? getString(R.string.listening_to, songTitle) : "";
    }

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void updateShuffleIcon(final Playlist.PlaylistMode shuffleMode) {
        // SEQUENTIAL and unknown modes reset the shuffle drawable with the off tint; SHUFFLE keeps
        // the current drawable and applies the accent.
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        // OFF and unknown modes use the repeat drawable with the off tint; ONE_TRACK switches to
        // the repeat-one drawable; ALL_TRACKS uses the repeat drawable. Both active modes end with
        // the accent tint.
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void showToast(String text) {
        // Empty or null text shows nothing; otherwise the shared Toast's text is replaced and
        // shown again.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Each run flips timeCurrentView between visible and invisible using blinkVisible;
     * stopBlinking restores visibility afterwards.
     */
    private BlinkRunner blinker = new BlinkRunner(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the bar and time, then reposts itself every 1000 ms while the service is playing;
     * it stops when playback stops, the service reference is gone, or onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // A position of -1 is written to the bar as is, while the label shows "0:00".
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeCurrent(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // update every second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Read by the blinker at run time, so declaring it after the blinker is enough.
     */
    private boolean blinkVisible = false;

    private void setTrackTitle(String s) {
        // statusText is recorded even when the title view cannot be found, so later comparisons
        // and the bundle still see it.
        statusText = s;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    private void setTimeCurrent(String s) {
        // Lazily resolved and cached; a missing view makes this a no-op.
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(s);
        }
    }

    private void setTimeTotal(String s) {
        if (timeTotalView == null) {
            timeTotalView = findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(s);
        }
    }

    private void saveListState() {
        // Stores the first fully visible row, treating -1 (none fully visible) as 0, plus the
        // playlist's player state and current index, committed synchronously.
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    void showTrackInfo(final AudioItem item, final LoadResult info) {
        // Clears the pending lookup at once, then builds the dialog fields on the UI thread
        // through the handler, removing the progress dialog before dialog 2 is shown.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String shoutcastText = "";
                    // LoadResult.empty() is compared by reference. Only real stream info adds the
                    // extra title and the status and listener lines.
                    if (info != null && info != LoadResult.empty()) {
                        // The platform line separator splits the title block and the stream-status
                        // lines.
                        String nl = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // With a stream song, the title is the item title, a blank line, then
                            // the song, for example Station, empty line, Song.
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // online is treated as a flag: any non-zero value selects the online text,
                        // 0 the offline text.
                        shoutcastText = getString(info.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline)
                                + nl + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                                + nl + getString(R.string.metadata_peak_listeners,
                                info.peakListeners)
                                + nl + getString(R.string.metadata_max_listeners,
                                info.maxListeners)
                                + nl + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Artist, album and year are blanked here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcastText;
                    trackInfoDescription = item.description;
                    // A new result always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    void resetTrackInfoState() {
        // Clears the pending lookup without showing anything, as showTrackInfo does at its start.
        pendingTask = null;
        pendingItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog() {
        // Removing dialog 2 makes the next showDialog(2) go through onCreateDialog and inflate a
        // new trackInfoView.
        removeDialog(2);
    }

    private boolean differsFromLastBadHtml(String html) {
        // A null value never differs; otherwise any string not equal to lastBadHtml does.
        return html != null && !html.equals(lastBadHtml);
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the service from the binder's reference (possibly null) and marks it bound,
        // refreshes the controls and the pause blink, then reconciles playlists and runs any
        // pending auto-play.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService
                    .getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    // A service with no or an empty playlist receives the activity's list without
                    // auto-play.
                    if (serviceList == null || serviceList.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        // When the service already holds this playlist, the activity adopts the
                        // service's instance so the cursor and state match playback, and the
                        // adapter is switched to it.
                        if (playlist.isSamePlaylist(serviceList)) {
                            playlist = serviceList;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playlist);
                            }
                        }
                    }
                    // An explicit auto-play track wins over pending auto-play of track 0; each is
                    // consumed once here.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    } else if (pendingAutoPlay) {
                        playTrackAt(0);
                        pendingAutoPlay = false;
                    }
                }
            }
            // Icons are synced last, after any playlist swap.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // The cache service is used right away without a null check: it switches to the shared
        // cache file, merges this screen's older cache file into it, then starts the sync task
        // with this activity.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio370335_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio370335.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clears the pending cache request along with the bound flag.
            cacheBound = false;
            pendingCacheRequest = null;
        }
    };

}
