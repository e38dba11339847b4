/*
 * Runs a playlist screen for audio tracks that binds to a playback service and a cache service,
 * and keeps the list, transport controls and seek bar in step with them. The playlist is either
 * built straight from resource arrays or requested from the playlist manager service. The
 * manager's LOADED or EXPANDED broadcasts hand the result back through
 * setCurrentPlaylist/getCurrentPlaylist, and the screen then adopts it and pushes it into the
 * player. onStart binds both services and registers three local receivers, and onStop undoes each
 * step. Context-menu actions set ringtones after permission checks, share text, fetch track info
 * for managed dialogs and drive the cache.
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
 * Acts as its own click listener for the control buttons, and as the adapter's item-click and
 * context-menu listener, so row taps and long presses come back to the methods below.
 */
public class Audio370336 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * whether the parent screen is reachable, passing "material".
     */
    private static AndromoActivity.ReachabilityChecker parentChecker =
            new AndromoActivity.ReachabilityChecker();

    private static boolean firstRun = true;

    /**
     * Obtained in onCreate; onStart registers the three receivers through it and onStop
     * unregisters them, so it must be set before the first onStart, which the activity lifecycle
     * guarantees.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * A null receiver field means that receiver is not registered. onStart creates and registers
     * one only when its field is null, and onStop unregisters it and sets it back to null, so no
     * receiver is registered twice.
     */
    private   AudioServiceReceiver audioServiceReceiver;
    private   SetRingtoneReceiver setRingtoneReceiver;
    private   PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set from the binder in playerConnection and cleared in onDestroy; it is null before the
     * first connection, so almost every use below checks it first.
     */
    private   AudioService audioService;
    /**
     * The playlist this screen displays and edits. It may be replaced by the service's own
     * instance when both describe the same playlist, or by the one the playlist manager hands over
     * after a load or expansion.
     */
    private   Playlist playlist;
    /**
     * Created in onCreate; savePlaylistState reads the first fully visible row from it, and
     * refreshList scrolls it back to that row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * When true, the next service connection or refreshList plays track 0 and clears the flag;
     * onCreate resets it to false, and a pending autoPlayTrack takes precedence over it.
     */
    private   boolean startPlayPending;
    private   boolean retainingInstance;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no-track string to decide whether the now-playing
     * text may overwrite the title.
     */
    private   String statusText;
    /**
     * Looked up again on every refreshPlaybackUi and set to null in onStop, so the progress
     * updater and the Preparing and POSITION_CHANGED handlers skip seek-bar work until it is found
     * again.
     */
    private   SeekBar seekBar;
    private   int toolbarColor;
    /**
     * Vertical scroll offset of the track-info dialog. onSaveInstanceState reads it from the
     * scroll view only while that dialog is shown, and showTrackInfo resets it to 0 so new info
     * starts at the top.
     */
    int trackInfoScrollY;

    /**
     * Bound cache service, available after cacheConnection connects; code paths that find no bound
     * service fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private AudioCacheController pendingCacheRequest;
    private boolean cacheBound;
    /**
     * Background cache reconciliation, started on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * The views below are looked up lazily on first use and cached; setting one to null forces a
     * fresh lookup, which playTrack and onStop do for the title view.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * Stream URI whose info lookup is treated as already failed; isNewBadHtml compares against it,
     * and it survives recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * -1 until onCreate resolves it once; the share actions use it to name the app when no track
     * text is available.
     */
    int appNameResId = -1;
    /**
     * Item whose info is being fetched. A non-null value saved in the bundle makes the next
     * onCreate request the playlist with a max age of 0.
     */
    AudioItem gettingInfoItem;
    /**
     * True from showTrackInfo until the info dialog's OK button or a cancel; onPrepareDialog fills
     * the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Running info lookup, of whichever task type onPrepareDialog chose; cancelled from the
     * progress dialog's cancel listener and from onDestroy.
     */
    BackgroundLoadTask infoTask;
    /**
     * Track-info texts filled by showTrackInfo and read by onPrepareDialog; all of them are saved
     * and restored with the instance state, so a recreated dialog shows the same info.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * A ringtone request parked while permission dialogs or the system settings screen are open:
     * 1, 2 or 3 for ringtone, notification or alarm, plus the playlist index. -1 in either means
     * nothing is pending, and each outcome path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, which replaces its text for each new message.
     */
    private Toast toast = null;

    /**
     * Mostly opaque white (alpha 0xDF) until applyThemeColors derives theme colors. The active
     * color tints the transport controls and an enabled shuffle or repeat button; the inactive one
     * tints them when off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * The refresh menu item, or null before the menu exists or when refresh is removed from it;
     * startRefreshProgress falls back to startProgressWhenReady when it is null.
     */
    private MenuItem refreshItem;
    /**
     * Set when a refresh spinner was requested before refreshItem existed, and onCreateOptionsMenu
     * starts the spinner then. needRefreshAction decides whether the refresh item stays in the
     * menu at all. Both survive recreation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * serviceBinding is set before bindService is called, and serviceBound once the connection
     * arrives. onStart binds only when both are false and onStop unbinds when either is true, so a
     * bind still in flight is not started twice and is still undone.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Switches for the context menu entries and the share action; each is checked both when the
     * menu is built and when an item is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Whether the track list goes through the playlist manager service (loaded, expanded and saved
     * as a file) rather than being built directly from resources; it survives recreation.
     */
    private boolean playlistExpandable;

    /**
     * Blink phase: whether the next blink tick shows the current-time view.
     */
    private boolean titleVisible = false;

    /**
     * Created with the activity, so its posts run on the main thread; showTrackInfo and the info
     * lookups post dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when absent; consumed
     * once, by the service connection or by refreshList.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the playback service. On connect it refreshes the controls, then makes sure
     * the service and this screen share one playlist, and finally plays a track that was requested
     * before the service was bound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The service object comes from the binder's serviceRef; audioService can still end up
            // null, which is why the steps below test it.
            ServiceBinder binder = (ServiceBinder) rawBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs before playlist reconciliation, so the controls reflect the service as found; a
            // paused service playing our playlist also starts the time blink.
            refreshPlaybackUi();
            if (audioService != null && isPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlayerState.Paused) {
                startTitleBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, simply takes ours, with start index
                // 0 and auto-play off so nothing starts by itself.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When both describe the same playlist, the screen adopts the service's
                    // instance so current index and player state are shared, and the adapter is
                    // pointed at it too. A different non-empty service playlist is left alone.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track from the launching intent wins over startPlayPending; both are cleared
                // so refreshList will not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayPending = false;
                } else {
                    if (startPlayPending) {
                        playTrack(0);
                        startPlayPending = false;
                    }
                }
            }

            // Shuffle and repeat icons are drawn from the saved preferences, not from the service.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service; each connect starts a fresh CacheSyncTask against it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            ServiceBinder binder = (ServiceBinder) rawBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The current cache file is named before mergeAndDeleteFile is called with the
            // per-activity file name, and only after both calls does the sync task start.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio370336_cache.dat");

            // The task keeps a reference to this activity and reads its playlist and services from
            // a worker thread; onStop cancels it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio370336.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheRequest = null;
        }
    };
    /**
     * Each tick flips the current-time view between visible and invisible; startTitleBlink and
     * stopTitleBlink drive it while the player is paused.
     */
    private BlinkRunner blinker = new BlinkRunner(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // The view is set from the current phase first and the phase flipped afterwards,
                // so consecutive ticks alternate.
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays, moving the seek bar and the time label. It
     * stops rescheduling itself as soon as the service is missing, the seek bar is gone or
     * playback is not running, and refreshPlaybackUi restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int currentPosition = audioService.getPosition();
                // -1 means the service has no position; the label then falls back to 0:00.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }

                // Rescheduling only while playing means a pause or stop ends the loop without any
                // explicit cancel.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text. With a title: the title, then album, artist and year (those that are
     * present) in parentheses, then the URI if shareable; title Song, album A, no artist, year
     * 2001 gives "Song (A, 2001)". Without a title the URI alone is used. The result goes through
     * R.string.listening_to; an empty one stays empty, so callers share the app name instead.
     */
    private String describeItem(AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                description = title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                // Null and empty strings both count as missing.
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                if (haveAlbum || haveArtist || haveYear) {
                    description += " (";

                    if (haveAlbum) {
                        description += album;
                        if (haveArtist) {
                            description += ", " + artist;
                        }
                        if (haveYear) {
                            description += ", " + year;
                        }
                    } else if (haveArtist) {
                        description += artist;
                        if (haveYear) {
                            description += ", " + year;
                        }
                    } else {
                        if (haveYear) {
                            description += year;
                        }
                    }

                    description += ")";
                }

                // The URI is added only to titled items whose hasUrl() is true.
                if (item.hasUrl()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                String urlString = item.uri;
                if (urlString != null && urlString.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Second permission step for setting a sound, after write-settings. The request is parked in
     * the pending fields first. Without storage write permission it either explains through a
     * confirm dialog and then asks, or asks directly, and the answer arrives in
     * onRequestPermissionsResult under the same request code. With the permission it sets the
     * sound at once: 1 ringtone, 2 notification, 3 alarm.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        // Check for permissions...
        //
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(
                    this, permission) != PackageManager.PERMISSION_GRANTED) {

            // The rationale dialog's OK asks for the permission using the parked request code;
            // Cancel, any other button or dismissing the dialog clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dlg, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio370336.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(Audio370336.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // A code other than 1, 2 or 3 sets nothing but still clears the pending request.
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the playlist file, passing the file name and a
     * maximum age in milliseconds. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter leads to expandPlaylist. Callers pass 0 while
     * track info is involved and 86400000, one day, otherwise.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent(
                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370336.PlaylistManager.action.LOAD",
                null, this, Audio370336_PlaylistManager.class);

        intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.FILENAME",
                "Audio370336_playlist.json");
        intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);

        startService(intent);
    }

    /**
     * Turns a lookup result into dialog text. Task state is cleared at once, while the dialog work
     * is posted to the main thread: the progress dialog is removed, the fields are filled and the
     * info dialog is shown. With item title Radio and song title Live, the title field becomes
     * Radio, a blank line, then Live.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult info) {
        infoTask = null;
        gettingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // A null result and the shared empty result (compared by reference) both show
                    // only the item title, with no status block.
                    if (info == null || info == LoadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator +
                                             lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Status block: online or offline from online (any non-zero value is
                        // online), then current and unique listeners, peak, maximum and bitrate,
                        // one per line.
                        trackInfoShoutcast =
                                (info.online != 0
                                    ? getString(R.string.metadata_status_online)
                                    : getString(R.string.metadata_status_offline)) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                          info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                          info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                          info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate,
                                          info.bitrate);
                    }

                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // rows; only title, status and description can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // Dialog 2 is the info dialog built in onCreateDialog and filled in
                    // onPrepareDialog.
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's, saves it and
     * optionally toasts a status. Choosing SHUFFLE reshuffles our playlist, and reshuffles the
     * service's only when sameAs reports it differs from ours, so one list that both hold is not
     * shuffled a second time.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String status) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.sameAs(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Stored under PLAYLIST_MODE as the enum name, which getSavedShuffleMode reads back;
        // commit writes synchronously.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // The options menu passes null, so menu changes are silent; the shuffle button passes text
        // and shows a toast.
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Tints the shuffle button: the active color for SHUFFLE, the inactive one for SEQUENTIAL and
     * for any other mode.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color = inactiveColor;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on this screen's playlist, stores its name under
     * REPEAT_MODE for getSavedRepeatMode, and optionally toasts a status.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Shows the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise; the button ends
     * with the active tint for ONE_TRACK and ALL_TRACKS and the inactive tint for OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color = inactiveColor;
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing the
     * dialog without a button goes to onCancel instead.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener onCancel) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible: pause shows only when playing is true and
     * our playlist is the service's. Views are looked up on first use and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isCurrentItemPlaying = (playing && isPlaylistPlaying());

        // Update the "Play" button.
        //
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isCurrentItemPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Update the "Pause" button.
        //
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isCurrentItemPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when no cache service is bound or the name is null or empty; otherwise it checks
     * whether the local path the service maps the name to exists. CacheSyncTask calls it from its
     * worker thread.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 &&
               new File(cacheService.getLocalPath(fileName)).exists();
    }

    /**
     * Forwards a finished lookup to showTrackInfo, which moves the dialog work to the main thread.
     */
    void onHandleTaskResult(AudioItem item, LoadResult result) {
        showTrackInfo(item, result);
    }

    /**
     * Clears the lookup bookkeeping without showing anything.
     */
    void resetTrackInfoState() {
        infoTask = null;
        gettingInfoItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Removing dialog 2 makes the next showDialog(2) build it again through onCreateDialog, with a
     * freshly inflated view.
     */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * True when url is non-null and differs from lastBadHtml, the last stream whose status page
     * could not be read.
     */
    private boolean isNewBadHtml(String url) {
        boolean isNew = false;
        if (url != null && !url.equals(lastBadHtml)) {
            isNew = true;
        }
        return isNew;
    }

    /**
     * First permission step: writing system settings is granted on a system settings screen, not
     * through a runtime prompt. After confirmation that screen opens for this package with request
     * code 50, and onActivityResult continues with the storage step using the parked request;
     * declining clears it.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Show confirmation dialog...
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dlg, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse(
                                    "package:com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Hands a newly loaded playlist to the service without losing its place. If the service's
     * playlist is not equal to ours and is not the same playlist as the new one, nothing changes;
     * otherwise the current index is recovered and carried over. The player state is copied too.
     * Without a service playlist the new one is simply installed.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.clearPending();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // Returning here leaves the service's playlist and start index untouched.
                        return;
                    }

                    // If the current position is invalid or doesn't match, update it to
                    // whatever track we are playing.
                    //
                    int position = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item there is the one it is
                    // playing. Otherwise that item is found in the new list by item, then by URI:
                    // with index -1 and the played track at position 5 of the new list, the new
                    // list's index becomes 5.
                    if (position == -1 ||
                        !AudioItem.areSame(
                                servicePlaylist.getItem(position),
                                audioService.getCurrentItem())) {

                        AudioItem currentItem =
                                audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }

                    // A position of -1 or one out of range leaves the new playlist's index as it
                    // was.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }

                // Preserve the player's state in the new playlist...
                //
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null or empty text. The Toast is created with empty text on first use and then
     * reused.
     */
    private void showToast(final String text) {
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
     * Computes active and inactive tints and applies them to the control views. An argument of -1
     * takes the active color from the toolbar theme's primary text color, keeping the previous one
     * when no toolbar theme resolves; any other value becomes the active color directly. Inactive
     * is the theme's secondary text color derived with the active one, or equals active when no
     * theme resolves.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        // Playback buttons, title and both time labels take the active color; shuffle and repeat
        // take the inactive one until updateShuffleIcon or updateRepeatIcon recolor them by mode.
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }

        TextView time = findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(activeColor);
        }

        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView total = findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(activeColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index holds an
     * item, the item is not a live stream and, for ringtones, that the device has telephony; each
     * failure shows a long toast. Otherwise SetRingtoneService receives the item, the playlist
     * folder and the RingtoneManager type. Every caller here passes one of the three types
     * getSoundTypeName accepts.
     */
    private void setRingtone(final int trackIndex, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                           getSoundTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the total-time label on first use and does nothing if the layout lacks it.
     */
    private void setTotalTime(String formattedTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(formattedTime);
        }
    }

    /**
     * Plays a playlist position: marks it current then, if the adapter has an item there and the
     * service is known, gives the service this playlist and sends a play intent with the index.
     * recyclerView must already exist. Binding with the same intent happens only when not yet
     * bound; otherwise the controls refresh at once.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(position) : null);
        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the cached title view makes the next refreshPlaybackUi that finds the
            // service prepared replace the title with the now-playing text.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTime(String formattedTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(formattedTime);
        }
    }

    /**
     * Produces "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int stringId = 0;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(stringId);
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. Every entry's item id is the row position and its group id
     * names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which is how
     * onContextItemSelected decodes it. An invalid position adds nothing; a null item gets a
     * generic header and no info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        } else {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
        }

        // The ringtone entry also needs telephony, matching the check in setRingtone.
        if (ringtoneMenuEnabled && isPhoneCapable()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio370336_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a string-array resource.
     */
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. If the permission now holds and a request is parked, it
     * continues to the storage step; if the permission is still missing, the parked request is
     * dropped. super runs in every case.
     */
    @Override
    protected void onActivityResult(
                final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the music control buttons. Play, pause and stop go to the service as intents.
     * Previous and next go to the service only when it holds this playlist; otherwise they just
     * move this playlist's index and redraw the list, without playing anything.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();

        if (id == R.id.play) {
            // Play hands our playlist to the service and starts the current index, sending 0 when
            // there is no playlist. Nothing happens before the service is bound.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);

                intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.TRACK_INDEX",
                        trackIndex);
                intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // Moving the index here still matters: the next play press starts from
                // playlist.getCurrentIndex().
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.PlaylistTrigger.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle starts from the saved preference rather than the playlist field:
            // SEQUENTIAL becomes SHUFFLE, and anything else becomes SEQUENTIAL.
            Playlist.PlaylistMode mode = getSavedShuffleMode();
            if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast each time.
            Playlist.RepeatMode mode = getSavedRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Decodes a context menu choice: the item id is the playlist position and the group id selects
     * the action. An id of -1 and unknown groups go to super. Groups 1 to 3 pass through both
     * permission steps, 4 shares, 6 fetches info, and the rest control playback and caching of
     * that position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Info is fetched lazily: showing progress dialog 3 triggers onPrepareDialog, which starts
        // the lookup for gettingInfoItem.
        if (groupId == 6) {
            // Track info...
            //
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null) {
                    gettingInfoItem = selectedItem;
                    showDialog(3);
                }
            }
            return true;
        }

        Intent intent = null;
        boolean handled = false;

        // For sound settings the write-settings permission is checked first; only with it granted
        // does setRingtoneWithPermission go on to the storage permission.
        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // Check for permissions...
                    //
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    // Check for permissions...
                    //
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    // Check for permissions...
                    //
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    AudioItem source = null;
                    String text = "";
                    int stringId = 0;

                    if (playlist != null) {
                        source = playlist.getItem(position);
                        if (source != null) {
                            text = describeItem(source);
                            // An item with neither title nor URI yields empty text, so the share
                            // falls back to naming the app.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppStrings.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            stringId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        stringId = R.string.error_no_playlist;
                        Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download-then-play for a cacheable, non-live item. The play intent carries index,
            // player type, playlist id, manager prefix, title and a PendingIntent that reloads the
            // playlist; it is itself wrapped in a PendingIntent handed to the cache service with
            // the download request. Items that fail the check do nothing.
            case 11:
                // Play the item.
                //
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        // Separate request codes from RequestCodes.next() are used for the two
                        // PendingIntents; extras do not count when the platform matches an
                        // existing PendingIntent, so distinct codes keep these extras from being
                        // merged with an earlier one.
                        int requestCode = RequestCodes.next();
                        String itemTitle = selectedItem.title;

                        intent = new Intent(
                                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.TRACK_INDEX",
                                position);
                        intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.PLAYER_TYPE",
                                0);

                        // Add playlist-related extras...
                        //
                        if (playlist != null) {
                            intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        intent.putExtra(
                                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio370336_PlaylistManager.getPrefix());

                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.TITLE",
                                    itemTitle);
                        }

                        Intent loadIntent = Audio370336_PlaylistManager.createLoadIntent(this, "Audio370336_playlist.json");
                        intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);

                        if (autoPlayIntent != null) {
                            // With a bound cache service the request goes through it directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY true and the same
                            // PendingIntent starts the service.
                            if (cacheService != null) {
                                cacheService.requestDownload(selectedItem.uri, false, true, autoPlayIntent);
                            } else {
                                intent = new Intent(
                                        "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.FROM_URI",
                                        selectedItem.uri);
                                intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.AUTOPLAY",
                                        true);
                                intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);

                                startService(intent);
                            }
                            handled = true;
                        } else {
                            Toast.makeText(this,
                                           R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                            // A null PendingIntent ends handling with a toast and skips the
                            // analytics step.
                            return true;
                        }
                    }
                }
                break;
            // Groups 14 and 15 both play the position directly.
            case 14:
            case 15:
                playTrack(position);
                handled = true;
                break;
            // Pause and stop act only when the service holds this playlist and the position is its
            // current track; otherwise the choice is consumed without effect.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Rewind: for the current track of the service's playlist it seeks to 0 and resets
            // stored progress; for any other track only the cache service's stored progress is
            // reset, which needs a bound cache service. The list is redrawn only if something was
            // reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemKey(position), 0);
                        }

                        rewound = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemKey(position), 0);
                        rewound = true;
                    }

                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            /*
             * Caching-related stuff...
             */
            case 12:
                // Group 12 queues a plain download without auto-play for cacheable non-live items,
                // by a direct call or by intent.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(selectedItem.uri);
                        } else {
                            intent = new Intent(
                                    "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.FROM_URI",
                                    selectedItem.uri);
                            intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.AUTOPLAY",
                                    false);

                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one the choice does nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            // Deleting works with or without a bound cache service, falling back to a DELETE
            // intent.
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(selectedItem.uri);
                        } else {
                            intent = new Intent(
                                    "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.FROM_URI",
                                    selectedItem.uri);

                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Only the download-then-play path and the direct plays (groups 11, 14 and 15) set
        // handled.
        if (handled) {
            getEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Builds the screen: inflates the music controls, wires the buttons, sets up the list and
     * restores saved state. It then either waits on a playlist manager that is already busy, asks
     * the manager to load, or builds the playlist from resource arrays right away. Theme colors
     * are applied last, once every view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio370336_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Initialize the RecyclerView
        //
        recyclerView = findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; it is used here without a null check.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        //
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppStrings.getAppNameResId(this);
        }

        // A track-info lookup that was running at save time sets gettingInfo, which gives the first
        // playlist load a max age of 0.
        boolean gettingInfo = false;

        // Restore the saved state...
        //
        if (savedInstanceState != null) {
            // These keys mirror the ones written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingInfoItem != null) {
                gettingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // A saved title is shown at once, before any service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        startPlayPending = false;
        boolean skipPopulate = Audio370336_PlaylistManager.isLoadingOrExpanding(this);

        // When the manager is already loading or expanding, no load is started here; playlistExpandable is
        // computed only on a fresh start, since a restore brings it back from the bundle.
        if (skipPopulate) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                    Playlist.isExpandable(
                        this, R.array.Audio370336_track_types, R.array.Audio370336_track_files);
            }

            // A manager that is still expanding means a refresh is under way, so the refresh
            // spinner is shown, or queued until the menu exists.
            if (Audio370336_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            playlistExpandable =
                Playlist.isExpandable(
                    this, R.array.Audio370336_track_types, R.array.Audio370336_track_files);

            // An expandable playlist is loaded from its saved file through the manager, and
            // needRefreshAction keeps the refresh item in the menu.
            if (playlistExpandable) {
                needRefreshAction = true;

                // 86400000 ms is 24 hours; with the info dialog open or a lookup pending, 0 is
                // passed instead.
                long maxAge = (showingTrackInfo || gettingInfo
                                    ? 0L
                                    : 86400000L);

                loadPlaylistWithMaxAge(maxAge);
            } else {
                // A fixed playlist is built synchronously from four parallel resource arrays with
                // the saved modes, using the same playlist id as expandPlaylist, and attached to
                // the list by refreshList.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio370336/playlist_837539_688754_370336";
                Playlist.PlaylistExpander tracks =
                    expander.withResources(this, R.array.Audio370336_track_files,
                                             R.array.Audio370336_track_titles,
                                             R.array.Audio370336_track_descriptions,
                                             R.array.Audio370336_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.playlistMode = getSavedShuffleMode();
                tracks.repeatMode = getSavedRepeatMode();
                tracks.ownerClass = getClass().getName();

                playlist = tracks.build();
                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(
                this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply the default theme colors...
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track-info dialog, whose inflated view is kept in trackInfoView
     * for onPrepareDialog and onSaveInstanceState; 3 is an indeterminate progress dialog shown
     * while a lookup runs.
     */
    @Override
    protected Dialog onCreateDialog(int dialogID) {
        Dialog dialog = null;

        switch (dialogID) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this))
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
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
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and removes the dialog,
                        // so a later request builds a new one; with no running task it does
                        // nothing.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(dialogID);
        }

        return dialog;
    }

    /**
     * Inflates the options menu. The share item is shown in the bar when sharing is enabled. The
     * refresh item is kept only when needRefreshAction is set, and a spinner queued earlier by
     * startRefreshProgress starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the content ad once the base class signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(
                this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info lookup and forgets the service; bindings and receivers were already
     * released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Options menu. goto_current_track only reports that there is no current track. Repeat items
     * count as handled only when a playlist exists, and shuffle items never do. Share prefers the
     * service's now-playing text plus URI, then the playlist's current item, then the app name.
     * Refresh saves the list position and re-expands the playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // Left unhandled so the base class still sees the selection.
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String text = "";

                // The service text is used only once the service is prepared and only when it is
                // not the no-track string; a shareable current item adds its URI after a space.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track))) {

                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppStrings.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            default:
                break;
        }

        // Unhandled items are passed to the base class, and its answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves list position, player state and current track whenever the screen goes to the
     * background.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save the playlist state.
        //
        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Fills managed dialogs just before they show. For 2, each info row (artist, album, year,
     * status block, description) shows its heading, divider and text only when the text is
     * non-empty; for 3 it starts the lookup that suits the item's type.
     */
    @Override
    protected void onPrepareDialog(int dialogID, Dialog dialog) {
        super.onPrepareDialog(dialogID, dialog);

        switch (dialogID) {
            case 2:
                // Nothing is filled unless showTrackInfo prepared the fields and the view was
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                // Set the title.
                //
                TextView title = trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Set the artist.
                //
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

                // Set the album.
                //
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

                // Set the year.
                //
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

                // Set the shoutcast.
                //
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

                // Set the description.
                //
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

                        final ScrollView scrollView =
                            trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out, restoring the offset saved across recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
                break;
            case 3:
                // Dialog 3 starts one lookup per showing: live streams use ShoutcastInfoTask with
                // the URI, unless the URI equals lastBadHtml, which shows empty info at once.
                // Assets use AssetInfoTask on an opened descriptor, and other items use
                // LocalFileInfoTask with the URI.
                final AudioItem item = gettingInfoItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream whose page could not be read last time (lastBadHtml) is not
                        // queried again; it shows empty info at once.
                        if (isNewBadHtml(item.uri)) {
                            gettingInfoItem = item;

                            String[] urls = new String[1];
                            urls[0] = item.uri;

                            infoTask = new ShoutcastInfoTask(new ShoutcastTaskListener(this, item));
                            ((ShoutcastInfoTask) infoTask).execute(urls);
                        } else {
                            showTrackInfo(item, LoadResult.empty());
                        }
                    } else {
                        gettingInfoItem = item;

                        TrackInfoLoadedListener callback = new TrackInfoLoadedListener(this, item);

                        if (item.isAsset()) {
                            infoTask = new AssetInfoTask(callback);
                            try {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String file = fileName;

                                // A non-empty playlist folder prefixes the asset path: folder
                                // music and URI a.mp3 open music/a.mp3.
                                if (folder != null && !"".equals(folder)) {
                                    file = folder + "/" + fileName;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(file);
                                ((AssetInfoTask) infoTask).execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();

                                infoTask = null;
                                gettingInfoItem = null;

                                if (handler != null) {
                                    handler.post(new ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            infoTask = new LocalFileInfoTask(callback);

                            String[] files = new String[1];
                            files[0] = item.uri;

                            ((LocalFileInfoTask) infoTask).execute(files);
                        }
                    }
                } else {
                    // With no item to look up, a TrackInfoErrorRunnable is posted.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the saved preferences each time the
     * menu is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleSubMenu = shuffleMode.getSubMenu();
            if (shuffleSubMenu != null) {
                int shuffleItemId;
                Playlist.PlaylistMode mode = getSavedShuffleMode();
                if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                    shuffleItemId = R.id.shuffle_mode_off;
                } else {
                    shuffleItemId = R.id.shuffle_mode_on;
                }

                MenuItem shuffleItem = shuffleSubMenu.findItem(shuffleItemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatSubMenu = repeatMode.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatItem = repeatSubMenu.findItem(repeatItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answer to a storage permission prompt from setRingtoneWithPermission. Codes 1 to 3 set the
     * matching sound for the parked track index when the first result is a grant; other codes go
     * to super. The parked request is cleared in every case, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {

        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist coming back from the background, ads refresh first. An EXPANDED
     * manager status then re-runs expansion, and a SAVED one reloads the file with a one-day max
     * age; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio370336_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause sets it back
     * to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores. The info dialog's scroll is read from the live view only while
     * the dialog is shown; otherwise TrackInfoScrollY is not written and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

    /**
     * Connects to the player and cache services and registers the three local receivers, each step
     * guarded so that repeated starts do not double them, and then redraws the controls from
     * whatever service is known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get the type of streaming client user has selected.
        //
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the player service if needed; the START action and
        // player type 0 travel in the binding intent.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCache.action.START",
                    null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.broadcast.STATE_CHANGED");
            filter.addAction("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.broadcast.POSITION_CHANGED");
            filter.addAction("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.broadcast.TRACK_CHANGED");
            filter.addAction("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                    audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                    setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370336.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370336.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370336.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370336.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                    playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * An expandable playlist that the manager is not saving or expanding is written out before
     * the activity leaves the foreground.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio370336_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache sync task is cancelled before the cache service is unbound, and its loop
        // checks isCancelled on each item.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind still in flight, so serviceBinding is reset along with
        // serviceBound.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        // Stopping the spinner also clears any queued start.
        stopRefreshProgress();
    }

    /**
     * A swatch of -1 leaves the controls' background alone; the colors are recomputed in either
     * case through applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, final int themeId) {
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;

            // Set the background.
            //
            LinearLayout toolbarLayout = findViewById(R.id.music_controls);
            if (toolbarLayout != null) {
                toolbarLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(themeId);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Before API 23 (M) there is no write-settings runtime check, so this reports true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * A named private preferences file for shuffle and repeat modes, separate from the
     * getPreferences file that holds list position and track state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the repeat mode name saved under REPEAT_MODE, defaulting to OFF; enum valueOf throws
     * IllegalArgumentException for a name that is not a RepeatMode. Only when no preferences
     * object is available does it fall back to the playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    /**
     * Same as getSavedRepeatMode for the shuffle mode under PLAYLIST_MODE, defaulting to
     * SEQUENTIAL.
     */
    private Playlist.PlaylistMode getSavedShuffleMode() {
        Playlist.PlaylistMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.PlaylistMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playlistMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlaylistMode();
            } else {
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void updateModeIcons() {
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * afterwards. A template playlist with id, source, saved modes and owner is handed over
     * through setCurrentPlaylist first. The manager answers with PLAYLIST_EXPANDED, or with an
     * ERROR broadcast whose ERROR_EXPANDING status stops the refresh spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370336.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio370336_PlaylistManager.class);

        boolean exportPlaylist = true;

        // Add the playlist configuration...
        //
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio370336/playlist_837539_688754_370336";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playlistMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClass = getClass().getName();

        Audio370336_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(
                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio370336_track_files);
        intent.putExtra(
                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio370336_track_titles);
        intent.putExtra(
                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio370336_track_descriptions);
        intent.putExtra(
                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio370336_track_types);
        intent.putExtra(
                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.FILENAME",
                "Audio370336_playlist.json");

        intent.putExtra(
                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                exportPlaylist);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Records the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's player state and current index, in the activity's own preferences; refreshList
     * scrolls back to that row.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPos == -1) {
                firstPos = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPos);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Saves the playlist file through the manager: the playlist is set with setCurrentPlaylist
     * before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370336.PlaylistManager.action.SAVE",
                null, this, Audio370336_PlaylistManager.class);

        intent.putExtra("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.FILENAME",
                "Audio370336_playlist.json");
        Audio370336_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Attaches or updates the adapter, scrolls to the saved row and then, if both playlist and
     * service exist, starts a requested track. autoPlayTrack plays only when the service is
     * stopped, or paused on another playlist, and is consumed either way; with no autoPlayTrack,
     * startPlayPending plays track 0 under the same rule.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio370336));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // If possible, scroll back to the saved list position.
        //
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without a playlist or a service the autoplay requests stay pending for the service
        // connection.
        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean needSetPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
            // Example: autoPlayTrack 2 with the service paused on this same playlist plays
            // nothing, yet autoPlayTrack still drops to -1.
            if (audioService.isStopped() || (audioService.isPaused() && needSetPlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            if (!startPlayPending) {
                return;
            }
            boolean needSetPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && needSetPlaylist)) {
                playTrack(0);
            }
        }

        startPlayPending = false;
    }

    /**
     * True whenever the service holds this playlist according to isSamePlaylist, whether it is
     * actually playing, paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Without a TelephonyManager the device is treated as phone-capable; only PHONE_TYPE_NONE
     * counts as no phone.
     */
    private boolean isPhoneCapable() {
        boolean isPhoneCapable = true;
        TelephonyManager telephony =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephony != null) {
            int phoneType = telephony.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                isPhoneCapable = false;
            }
        }

        return isPhoneCapable;
    }

    /**
     * With the refresh item present the spinner starts now and nothing is queued; before the menu
     * exists the request is stored in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        boolean result = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            result = false;
        }
        startProgressWhenReady = result;
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the controls from the service, and does nothing if the layout has no seek bar. If
     * the service is missing or on another playlist, everything resets to 0:00 and the no-track
     * title. Otherwise the seek bar is enabled and, once the service is prepared, sized to the
     * duration, positioned and kept moving by the one-second updater; the now-playing text
     * replaces the title only when no real title is shown yet.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalDuration = audioService.getDuration();

                    if (totalDuration != -1) {
                        setTotalTime(TimeFormat.format(totalDuration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Seek-bar drags by the user seek the service only while it holds this playlist;
                // the time label follows the thumb either way, provided a service is known.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(
                                SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * statusText is stored even when the view is missing, so the title survives recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void startTitleBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Acts only once the current-time view has been found; the view is forced visible so a stopped
     * blink never leaves it hidden.
     */
    private void stopTitleBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reacts to playback broadcasts and ignores all of them while the service holds another
     * playlist. State changes redraw buttons, seek bar, title and list; position changes move the
     * seek bar; now-playing text and error messages go to the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra(
                        "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.STATE");

                // The state arrives as an enum name. Preparing resets the bar and shows the pause
                // button, Playing refreshes everything, Paused starts the blink and Stopped resets
                // to 0:00.
                switch (AudioService.PlayerState.valueOf(stateStr)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Update the pause/play button...
                        //
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Update the pause/play button...
                        //
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        // Update the play button...
                        //
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    case Stopped:
                        // Update the play button...
                        //
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // After a stop a real title is blanked, while the no-track string is kept.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Refresh the UI...
                //
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The list redraws after every state change, so row state follows the player.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra(
                        "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string; while stopped with a real title showing,
                // new text is blanked, matching the Stopped case above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {

                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra(
                        "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Adopts playlists from the manager. LOADED and EXPANDED both take the manager's current
     * playlist, overwrite its modes with the saved ones, sync it into the service and redraw list
     * and icons; LOADED also saves it back and refreshes the controls. NOT_LOADED falls back to
     * expansion, and EXPANDED and ERROR_EXPANDING stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370336.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the
                // previous playlist: the service gets the new one when it had none or was on the
                // old one.
                boolean needSetPlaylist =
                        (audioService != null && (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistMode shuffleMode = getSavedShuffleMode();

                // A null playlist from the manager leaves everything as it was.
                Playlist recoveredPlaylist = Audio370336_PlaylistManager.getCurrentPlaylist();
                if (recoveredPlaylist != null) {
                    playlist = recoveredPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    // Update the player's playlist...
                    //
                    updateServicePlaylist(playlist);

                    refreshList();
                    updateModeIcons();
                    savePlaylist();

                    if (needSetPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlaylistPlaying() &&
                        audioService.getState() == AudioService.PlayerState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist from the resource arrays...
                //
                expandPlaylist();
            } else if ("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370336.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needSetPlaylist =
                        (audioService != null && (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistMode shuffleMode = getSavedShuffleMode();

                Playlist recoveredPlaylist = Audio370336_PlaylistManager.getCurrentPlaylist();
                if (recoveredPlaylist != null) {
                    playlist = recoveredPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    // Update the player's playlist...
                    //
                    updateServicePlaylist(playlist);

                    refreshList();
                    updateModeIcons();

                    if (needSetPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager had no playlist to hand over.
                stopRefreshProgress();
            } else if ("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370336.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370336.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Reconciles cache records with files on disk and with the player, off the main thread, and
     * reports whether anything changed so the list can redraw. It reads the activity's playlist
     * and services directly from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio370336 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updateView = false;

            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                // Two CachePrefs flags: haveWifi gates locking of downloaded files, and
                // mobileAccess starts downloads of queued items.
                boolean haveWifi = CachePrefs.isCacheAllowed();
                boolean mobileAccess = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playlistIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() is used when the service is on another playlist; every use
                    // of isCurrentItem is paired with playlistIsCurrent, so that flag decides the
                    // outcome.
                    AudioItem currentItem = (playlistIsCurrent
                                                ? activity.audioService.getCurrentItem()
                                                : AudioItem.empty());
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        // Checked on every item, so cancelling in onStop ends the pass early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String urlString = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.cacheService.isDownloaded(urlString)) {
                                CacheItem cacheItem = activity.cacheService.getItem(urlString);
                                // Flagged records are unflagged unless caching is allowed and the
                                // file is still there; unflagged DOWNLOADED records are flagged
                                // when both hold and otherwise reset to NONE.
                                if (cacheItem.flagged) {
                                    // Locked file: remove the lock unless the cached file exists.
                                    //
                                    if (!(haveWifi && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(urlString, false);
                                        updateView = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // If we have WiFi AND the file exists, lock it.  Otherwise,
                                    // set the state to NONE.
                                    //
                                    if (haveWifi && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(urlString, true);
                                    } else {
                                        activity.cacheService.setItemStatus(
                                                urlString, CacheItem.Status.NONE);
                                    }
                                    updateView = true;
                                }

                                CacheItem.Status itemState = cacheItem.status;
                                // Queued items start downloading when the auto-download flag is
                                // on; records marked PLAYING or STREAMING that are not the track
                                // being played are set to STOPPED.
                                if (mobileAccess && itemState == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((itemState == CacheItem.Status.PLAYING ||
                                        itemState == CacheItem.Status.STREAMING) && (!playlistIsCurrent
                                                || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(urlString, CacheItem.Status.STOPPED);
                                    updateView = true;
                                }
                            }

                            // Keep the state of the active item in step with the player.
                            //
                            if (playlistIsCurrent && isCurrentItem) {
                                // The track being played is marked STREAMING or PLAYING while it
                                // plays and PAUSED while paused; other player states leave its
                                // record alone.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(
                                                urlString, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(
                                                urlString, CacheItem.Status.PLAYING);
                                    }
                                    updateView = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(
                                            urlString, CacheItem.Status.PAUSED);
                                    updateView = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player bound, only the flag and file checks run.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String urlString = item.uri;

                            // Get the cache state for this item...
                            //
                            if (activity.cacheService.isDownloaded(urlString)) {
                                CacheItem cacheItem = activity.cacheService.getItem(urlString);
                                if (cacheItem.flagged) {
                                    // Locked file: remove the lock unless the cached file exists.
                                    //
                                    if (!(haveWifi && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(urlString, false);
                                        updateView = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // If we have WiFi AND the file exists, lock it.  Otherwise,
                                    // set the state to NONE.
                                    //
                                    if (haveWifi && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(urlString, true);
                                    } else {
                                        activity.cacheService.setItemStatus(
                                                urlString, CacheItem.Status.NONE);
                                    }
                                    updateView = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return new Boolean(updateView);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean flag = (Boolean) result;

            // Runs on the main thread; a cancelled task or an unchanged result leaves the list
            // alone.
            if (!isCancelled() && flag && activity.recyclerView != null) {
                // Refresh the UI when this step completes...
                //
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
