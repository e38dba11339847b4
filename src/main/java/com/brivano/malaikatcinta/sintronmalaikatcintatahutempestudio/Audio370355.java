/*
 * Shows one playlist of tracks and drives their playback and caching through two bound services,
 * AudioService and AudioCacheService. The playlist is either built at once from resource arrays or
 * loaded and expanded by Audio370355_PlaylistManager, whose local broadcasts
 * PlaylistManagerReceiver turns into a playlist merged with the player service's own. While that
 * service plays this same playlist, AudioServiceReceiver keeps the seek bar, time labels, title
 * and play/pause buttons in step with its broadcasts. Shuffle and repeat modes live in shared
 * preferences and are copied onto both playlists. onStart binds the services and registers the
 * receivers; onStop undoes both and saves the playlist.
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
import android.text.format.DateUtils;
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
 * Acts as its own click listener for the control bar buttons, and as both the item-click and the
 * context-menu listener handed to the PlaylistAdapter that refreshAdapter creates. Row taps
 * therefore reach onTrackSelected and long presses reach onCreateItemContextMenu, while the chosen
 * entries come back through onContextItemSelected.
 */
public class Audio370355 extends AndromoActivity
        implements View.OnClickListener,
                PlaylistAdapter.ItemClickListener,
                PlaylistAdapter.ContextMenuListener {
    
    /**
     * One checker shared by every instance of this screen; isParentReachable asks it whether the
     * parent screen can be reached, passing "material" along with this activity.
     */
    private static AndromoActivity.ReachabilityChecker reachability =
                                 new AndromoActivity.ReachabilityChecker();
    
    private static boolean enabled = true;
    
    private int rotation = -1;
    
    /**
     * Row index taken from the launching intent's AutoPlayTrack extra, with -1 meaning none.
     * Whichever of onServiceConnected and refreshAdapter first finds both a playlist and the
     * service consumes it and sets it back to -1, so the requested track is started at most once
     * per creation of this screen.
     */
    private int autoPlayTrack = -1;
    private boolean retainingConfig = false;
    
    /**
     * Both are created in onCreate. The layout manager's first fully visible row is saved as
     * listIndex by saveListState and scrolled back to by refreshAdapter each time a playlist is
     * shown.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    
    /**
     * refreshPending decides whether onCreateOptionsMenu keeps the refresh item; progressPending
     * records that showRefreshAction ran before that item existed, so the menu replays it once
     * built. refreshMenuItem stays null whenever the refresh item was removed or the menu has not
     * been built yet. The two flags are saved across recreation in onSaveInstanceState.
     */
    private boolean refreshPending;
    private boolean progressPending;
    private MenuItem refreshMenuItem;
    
    /**
     * Each receiver is created and registered with broadcastManager in onStart only while its
     * field is null, and unregistered and set back to null in onStop, so a null field means the
     * receiver is not registered. broadcastManager is the local manager, so only broadcasts sent
     * inside this app arrive.
     */
    private AudioServiceReceiver stateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * The playlist this screen shows. It can be replaced by the service's own instance in
     * onServiceConnected when isSamePlaylist matches, or by the manager's current playlist in
     * PlaylistManagerReceiver after a load or expansion.
     */
    private Playlist playlist;
    /**
     * While true, refreshAdapter and onServiceConnected start row 0 once both a playlist and the
     * service are present, then clear it; onCreate sets it false at every creation.
     */
    private boolean playlistPending; 
    /**
     * True when Playlist.isExpandable says the track resource arrays must go through the playlist
     * manager; only then does onStop save the playlist and onRestart reload or re-expand it. Saved
     * and restored with the instance state so a recreated screen keeps the same path.
     */
    private boolean playlistExpandable;
    
    /**
     * Set in cacheServiceConnection each time the cache service connects, and cancelled and
     * cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    
    /**
     * The player service taken from the binder in playerConnection and cleared in onDestroy.
     * Almost every control path checks it for null, since before the first connection there is
     * none.
     */
    private AudioService audioService;
    
    /**
     * Set when cacheServiceConnection connects. cacheBound gates binding in onStart and unbinding
     * in onStop. The context menu cache actions call the service directly when it is present and
     * otherwise start it with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheController pendingCacheRequest;
    
    /**
     * Inflated anew each time onCreateDialog builds dialog 2 and filled in onPrepareDialog. The
     * trackInfo fields below hold the dialog's text and scroll offset; showTrackInfo writes them,
     * and onSaveInstanceState and onCreate carry them across recreation so the dialog can be
     * rebuilt with the same content.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched while progress dialog 3 shows. It is set before
     * showDialog(3), read in onPrepareDialog, and cleared by showTrackInfo, resetTrackInfoState,
     * the progress dialog's cancel listener and onDestroy. A non-null value is saved as
     * GettingTrackInfo and makes onCreate treat track info as being restored.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata task; cancelled by the progress dialog's cancel listener and by
     * onDestroy, and cleared when results are shown.
     */
    BackgroundLoadTask metadataTask;
    /**
     * Restored from the saved state under LastBad7Html and saved back under the same key;
     * isNewBadHtml refuses a url equal to it. Being volatile, a write from any thread is seen by
     * the main thread.
     */
    volatile String lastBadHtml;

    /**
     * A pending permission request: the code is 1 for ringtone, 2 for notification sound and 3 for
     * alarm, and the type is the playlist row to use. Both are -1 when nothing is pending; every
     * dialog outcome, a failed return from the settings screen and every
     * onRequestPermissionsResult reset them.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * Made once and reused, so each showToast call replaces the text of this single toast instead
     * of making a new one for each message.
     */
    private Toast toast = null;
    
    /**
     * Tints used by the control bar. These defaults hold until applyThemeColors replaces them in
     * onCreate and again when the toolbar swatch arrives. activeColor marks the enabled shuffle or
     * repeat mode and the main buttons; inactiveColor marks modes that are off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Views looked up lazily with findViewById and kept. onStop clears seekBar and trackTitleView,
     * and playTrackAt clears trackTitleView, so they are found again; a null trackTitleView also
     * makes updateServiceUi take the title text from the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitleText, stored even when the view is missing. It is compared
     * with the no_track string to decide whether to overwrite or blank the title, and saved as
     * StatusText.
     */
    private String statusText;
    
    /**
     * Background of the music controls, set from the toolbar swatch in onToolbarSwatchReady.
     */
    private int accentColor; // ARGB
  
    /**
     * serviceBound turns true on connection and false on disconnection or in onStop.
     * serviceBinding turns true when bindService is called in onStart or playTrackAt and is
     * cleared only in onStop, so after a disconnection onStart does not bind again until onStop
     * has run.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    
    /**
     * Feature switches, all true here. The first four decide which entries onCreateItemContextMenu
     * adds and which groups onContextItemSelected acts on; shareMenuEnabled decides whether
     * onCreateOptionsMenu keeps the toolbar share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    
    /**
     * Resolved once in onCreate, and used to name the app in share text when neither a track nor
     * the service gives any text.
     */
    int appNameResId = -1;
    
    /**
     * blinkVisible is flipped by blinkRunner on each tick. The handler is bound to the looper of
     * the thread that created the activity, so showTrackInfo and onPrepareDialog can post dialog
     * work to it whichever thread they run on.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    
    /**
     * On connection it takes the service from the binder, refreshes the controls, starts blinking
     * if the service is paused on this playlist, merges the playlists and then starts any pending
     * track. The merge must come before playTrackAt, which hands our playlist to the service. If
     * the service holds a different non-empty playlist, neither merge branch runs: the service
     * keeps its own and ours stays unchanged.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public final void onServiceConnected(
                ComponentName className, IBinder serviceBinder) {
            // The binder must be a ServiceBinder; any other type makes this cast throw
            // ClassCastException.
            ServiceBinder b = (ServiceBinder) serviceBinder;
            audioService = (AudioService) b.serviceRef.get();
            serviceBound = true;

            // Refreshed before the merge; isPlayingPlaylist compares with isSamePlaylist, so the
            // controls can show the service's state even while the two playlists are still
            // separate objects.
            updateServiceUi();
            
            // A screen that binds while playback is already paused starts blinking here rather
            // than waiting for a Paused state broadcast.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinkRunner != null) {
                        blinkRunner.start();
                    }
                }
            }
            
            // Merge the playlists
            if (playlist != null && audioService != null) {
                // Get the service's playlist
                Playlist svcPlaylist = audioService.getPlaylist();
                // An empty or missing service playlist takes ours, with startIndex 0 and autoplay
                // off, the same hand-over every path in this class uses.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    // Hand our playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(svcPlaylist)) {
                    
                    // Update to the appropriate playlist
                    playlist = svcPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    
                    // Both sides now share one object, so index and state changes made through the
                    // service's playlist are what the adapter draws.
                    PlaylistAdapter adapter = 
                                    (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }
                
                // autoPlayTrack wins over playlistPending. Both are cleared so refreshAdapter,
                // which checks the same fields, does not start a second track.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistPending = false;
                }
                else if (playlistPending) {
                    // Start playing the first item
                    playTrackAt(0);
                    playlistPending = false;
                }
            }
            
            // Update shuffle and repeat mode
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }
        // Only serviceBound is cleared here; audioService keeps its value until onDestroy and
        // serviceBinding until onStop.
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    
    /**
     * Points the cache service at audio_cache.dat and calls mergeAndDeleteFile with this screen's
     * own cache file name before the sync task starts, so the task works on the service's state
     * after that call.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(
                ComponentName className, IBinder serviceBinder) {
            ServiceBinder b = (ServiceBinder) serviceBinder;
            cacheService = (AudioCacheService) b.serviceRef.get();
            cacheBound = true;
            
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio370355_cache.dat");

            // A fresh task per connection, since an AsyncTask can be executed only once. Its
            // activity field must be set before execute because doInBackground reads it straight
            // away.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio370355.this;
            cacheTask.execute();
        }
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingCacheRequest = null;
        }
    };
    
    /**
     * Yields "audio_event"; the play and refresh paths call it together with
     * getActivityTitleForAnalytics.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event"; 
    }
    
    /**
     * Each tick flips the current-time label. blinkVisible starts false, so the first tick hides
     * the label and the next shows it again. stopTitleBlink stops the blinking and leaves the
     * label visible.
     */
    private BlinkRunner blinkRunner = new BlinkRunner(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    /**
     * Reschedules itself every 1000 ms through seekBar.postDelayed while the service reports
     * playing, and ends once it does not, or when the service or seek bar is gone. A position of
     * -1 is passed unchanged to setProgress, which clamps it to the bar's minimum, and the label
     * reads 0:00. updateServiceUi starts the chain.
     */
    private Runnable progressRunnable = new Runnable() {
        public final void run() {
            
            if (audioService == null) {
                return;
            }
            
            if (seekBar != null) {
                int position = audioService.getPosition();
                
                if (position != -1) {
                    seekBar.setProgress(position);
                    
                    String s = formatTime(position);
                    setCurrentTimeText(s);
                }
                else {
                    seekBar.setProgress(position);
                    
                    setCurrentTimeText("0:00");
                }
                
                if (audioService.isPlaying()) {
                    // Update progress every second
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };
    
    private String formatTime(int timeInMilliseconds) {
        return TimeFormat.format(timeInMilliseconds);
    }
    
    /**
     * Maps a RingtoneManager type to its label string for setRingtone's messages. Any other value
     * throws IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String ringtoneTypeName(int type) {
        int resId = 0;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }
    
    /**
     * Returns false only when the TelephonyManager reports PHONE_TYPE_NONE; with no
     * TelephonyManager the device counts as capable. Used both to hide the ringtone menu entry and
     * to refuse a ringtone in setRingtone.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephony = (TelephonyManager) 
                getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            int phoneType = telephony.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Builds "title (album, artist, shoutcast)". Empty parts and the parentheses are dropped, and
     * the url is appended after a space when the item allows sharing it. For example, title
     * "Song", album "A", artist "B" with no shoutcast gives "Song (A, B)". An item with no title
     * shows only its url, whether shareable or not. The result is wrapped in listening_to; an empty
     * one, as for a null item, stays empty, so callers share the app name instead.
     */
    private String buildStatusText(AudioItem item) {
        String showing = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String shoutcast = item.year;
                
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveShoutcast = 
                        shoutcast != null && shoutcast.length() > 0;
                
                if (haveAlbum || haveArtist || haveShoutcast) {
                    name += " (";
                    if (haveAlbum) {
                        name += album;
                        if (haveArtist) {
                            name += ", " + artist;
                        }
                        if (haveShoutcast) {
                            name += ", " + shoutcast;
                        }
                    }
                    else if (haveArtist) {
                        name += artist;
                        if (haveShoutcast) {
                            name += ", " + shoutcast;
                        }
                    }
                    else if (haveShoutcast) {
                        name += shoutcast;
                    }
                    name += ")";
                }

                if (item.hasUrl()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.uri;
                }
                showing = name;
            }
            else {
                if (item.uri != null && item.uri.length() > 0) {
                   showing = item.uri;
                }
            }
        }
            
        showing = showing.length() > 0 ? getString(R.string.listening_to, showing) : "";
        
        return showing;
    }
    
    /**
     * Stores the request, then either acts at once or asks for WRITE_EXTERNAL_STORAGE; type is the
     * playlist row. When the permission is missing it shows the rationale dialog first if the
     * system asks for one, else requests directly, and the answer arrives in
     * onRequestPermissionsResult with the same code. When already granted, codes 1, 2 and 3 set a
     * ringtone, notification sound or alarm right away, any other code does nothing, and the
     * pending values are cleared.
     */
    private void requestStoragePermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRequestType = type;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != 
                        PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request), 
                        new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Uses pendingRequestCode, written at the top of this call, as the
                            // code that onRequestPermissionsResult will switch on.
                            ActivityCompat.requestPermissions(
                                    Audio370355.this,
                                    new String[]
                                    {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, 
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);       
            }
        }
        else {
            switch (requestCode) {
            case 1:
                setRingtone(type, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(type, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }
    
    /**
     * Always explains first. OK opens the system screen where the user lets this app modify system
     * settings, with request code 50; onActivityResult then checks canWriteSettings and continues
     * with requestStoragePermission using the pending code and row. Cancel, the negative button or
     * dismissal drops the pending request.
     */
    private void requestSettingsPermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRequestType = type;
        
        showPermissionDialog(
                getString(R.string.write_settings_permission_request), 
                new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int id) {
                switch (id) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // A package: uri naming this app's own package opens that screen on this app's
                    // entry rather than on a list of apps.
                    intent.setData(Uri.parse(
                            "package:" + "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio"));
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        });
    }
    
    /**
     * Asks the playlist manager service to load the saved playlist file, passing the largest
     * acceptable age in milliseconds. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, which adopts the playlist or falls
     * back to expandPlaylist. onCreate passes a day, or 0 while track info is shown or restored;
     * onRestart passes a day.
     */
    private void loadPlaylist(long maxAge) {
        
        Intent intent = new Intent(
                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370355.PlaylistManager.action.LOAD",
                null, this, Audio370355_PlaylistManager.class);

        intent.putExtra(
                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.FILENAME",
                "Audio370355_playlist.json");
        intent.putExtra(
                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        
        startService(intent);
    }
    
    /**
     * Called when metadata for item is ready, with result null or LoadResult.empty() when there is
     * none; package-visible so helper classes can call it. The task fields are cleared at once,
     * and the dialog work is posted to handler so it runs on the handler's thread. There progress
     * dialog 3 is removed, the text fields are filled and dialog 2 is shown, whose onPrepareDialog
     * copies them into the views.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        metadataTask = null;
        pendingTrack = null;
        final Audio370355 activity = this;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    
                    activity.removeDialog(3);
                    
                    String title = "";
                    String shoutcast = "";
                    // With a result, a non-empty song title goes under the item title after two
                    // line separators, e.g. title "Intro" and song "Live now" give "Intro", a
                    // blank line, then "Live now". trackInfoShoutcast gets five lines: online or
                    // offline, current and unique listeners, peak, maximum and bitrate. A null or
                    // empty result leaves only the item title and no status.
                    if (result != null && result != LoadResult.empty()) {
                        String newline = 
                                System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            title = item.title + newline + newline + result.getSongTitle();
                        }
                        else {
                            title = item.title;
                        }
                        shoutcast = 
                                getString(result.online != 0 ?
                                                R.string.metadata_status_online:
                                                R.string.metadata_status_offline) + 
                                        newline + 
                                        getString(R.string.metadata_current_listeners, 
                                                result.currentListeners, result.uniqueListeners) +
                                        newline +
                                        getString(R.string.metadata_peak_listeners, 
                                                result.peakListeners) +
                                        newline +
                                        getString(R.string.metadata_max_listeners, 
                                                result.maxListeners) +
                                        newline +
                                        getString(R.string.metadata_bitrate, 
                                                result.bitrate);
                    }
                    else {
                        title = item.title;
                    }
                    
                    // Album, artist and year are cleared, so onPrepareDialog hides those sections;
                    // only the title, the status block and the description can show.
                    trackInfoTitle = title; 
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;
                    
                    // The scroll is reset so a fresh dialog opens at its top, and showingTrackInfo
                    // is set so onSaveInstanceState keeps the dialog's text and scroll position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    
                    activity.showDialog(2);
                    
                    activity.isNewBadHtml(item.uri);
                }
            });
        }
    }
    
    /**
     * SHUFFLE only retints the button with activeColor; SEQUENTIAL and any other mode also reset
     * the shuffle icon and tint it with inactiveColor. Does nothing when the control bar has no
     * shuffle button.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton shuffleButton = 
                findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {   
            switch (mode) {
            case SHUFFLE:
                shuffleButton.setColorFilter(
                        activeColor, PorterDuff.Mode.SRC_IN);
                break;
                
            case SEQUENTIAL: 
                shuffleButton.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(
                        inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
                
            default: 
                shuffleButton.setImageDrawable(
                        getResources().getDrawable(
                                R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(
                        inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    
    /**
     * Applies a shuffle mode to our playlist and to the service's, redraws the indicator, saves
     * the mode under PLAYLIST_MODE and shows message if it is not empty. Menu items pass null to
     * skip the toast, the shuffle button passes a text. commit writes synchronously, so
     * loadShuffleMode sees the new value at once.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        // When sameAs reports the service's playlist matches ours, it is not shuffled again here;
        // otherwise, or with no playlist of our own, it gets its own shuffle. Switching to
        // SEQUENTIAL only changes the mode field on both.
        if (svcPlaylist != null) {
            svcPlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                if (playlist != null) {
                    if (!svcPlaylist.sameAs(playlist)) {
                        // Random order
                        svcPlaylist.shuffle();
                    }
                }
                else {
                    // Random order
                    svcPlaylist.shuffle();
                }
            }
        }
        
        updateShuffleIndicator(mode);
        
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("PLAYLIST_MODE", mode.name());
                preferencesEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * OFF shows the plain repeat icon in inactiveColor, ONE_TRACK the repeat-one icon in
     * activeColor and ALL_TRACKS the plain icon in activeColor. Does nothing without the repeat
     * view.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = 
                findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {            
            switch (mode) {
            case OFF:
                repeatButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(
                        inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
                
            case ONE_TRACK:
                repeatButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatButton.setColorFilter(
                        activeColor, PorterDuff.Mode.SRC_IN);
                break;
                
            case ALL_TRACKS:
                repeatButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(
                        ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatButton.setColorFilter(
                        activeColor, PorterDuff.Mode.SRC_IN);
                break;
                
            default:
                repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(
                        inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    
    /**
     * Sets the mode on the service and on our playlist, redraws the indicator and saves it under
     * REPEAT_MODE, which loadRepeatMode reads back. The toast shows only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        
        updateRepeatIndicator(mode);
        
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("REPEAT_MODE", mode.name());
                preferencesEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * One listener serves both buttons and tells them apart by its which value, BUTTON_POSITIVE or
     * BUTTON_NEGATIVE; the cancel listener covers the back key and touches outside the dialog.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setMessage(message).
            setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
            setOnCancelListener(cancelListener).
                create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when asked for and the service is
     * playing this screen's playlist; e.g. while the service plays another playlist, play shows
     * even if showPause is true. Both buttons are looked up once and kept.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        
        showPause = showPause && isPlayingPlaylist();
        
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a cache service or with a null or empty name; otherwise true only if a file
     * exists at the path the service gives for that name.
     */
    private boolean isCacheFileExists(String cacheFile) {
        if (cacheService == null) {
            return false;
        }
        
        if (cacheFile != null && cacheFile.length() > 0) {
            File file = new File(cacheService.getLocalPath(cacheFile));
            return file.exists();
        }

        return false;
    }
    
    /**
     * Package-visible helpers for code outside this class; this one clears the task and pending
     * item just as showTrackInfo does.
     */
    void resetTrackInfoState() {
        metadataTask = null;
        pendingTrack = null;
    }

    /**
     * removeDialog discards the stored dialog 2, so the next showDialog(2) builds it again through
     * onCreateDialog with a fresh view.
     */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Any non-null url counts as new while lastBadHtml is null; only a url equal to lastBadHtml is
     * not.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }
    
    /**
     * statusText is written before the view check so the text survives into onSaveInstanceState
     * and later comparisons even when the view is not there yet.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    
    /**
     * Null or empty text shows nothing and leaves any visible toast as it is.
     */
    private void showToast(String text) {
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
     * Starts row position through the service. Our playlist's current index moves first; the item
     * comes from the adapter, so without an adapter item or service nothing plays although the
     * index has moved. The playlist is handed to the service, a play intent with TRACK_INDEX is
     * started, and the same intent binds the service if it is not bound, else the controls refresh
     * at once. recycler must already exist.
     */
    private void playTrackAt(int position) {
        // Select the item at that position
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = 
                adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, 
                            audioService.getClass());
            intent.putExtra(
                    "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.TRACK_INDEX",
                    position);
            
            startService(intent);
            
            // Forcing a new lookup makes updateServiceUi treat the title as unknown and take the
            // service's now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateServiceUi();
            }
        }
    }
    
    /**
     * Asks the playlist manager to expand the track resource arrays into a full playlist and save
     * it. An expander carrying id, modes and owner class is set as the manager's current playlist
     * before the service starts; unlike the direct build in onCreate, the four resource array ids
     * travel in the intent instead. The refresh progress shows until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370355.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio370355_PlaylistManager.class);
        
        Playlist.PlaylistExpander expander = 
                new Playlist.PlaylistExpander(this);
        
        expander.playlistId = "Audio370355/playlist_837539_688754_370355";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playlistMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClass = this.getClass().getName();
        Audio370355_PlaylistManager.setCurrentPlaylist(expander.build());
        
        intent.putExtra(
                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio370355_track_files);
        intent.putExtra(
                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio370355_track_titles);
        intent.putExtra(
                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio370355_track_descriptions);
        intent.putExtra(
                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio370355_track_types);
        
        intent.putExtra(
                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.FILENAME",
                "Audio370355_playlist.json");
        intent.putExtra(
                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        
        startService(intent);
        
        showRefreshAction();
    }
    
    /**
     * Creates the adapter on the first call and afterwards only swaps in the playlist, then
     * scrolls to the saved listIndex. With both playlist and service present it may start playback
     * of the autoplay row, or of row 0 while playlistPending. It starts only if the service is
     * stopped, or paused on another playlist: paused on this playlist keeps the pause, and playing
     * anything starts nothing. autoPlayTrack is cleared even when nothing started.
     */
    private void refreshAdapter() {
        if (recycler == null) {
            return;
        }
        
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio370355));
        }
        else {
            PlaylistAdapter adapter = 
                            (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        
        // Uses getPreferences, the file private to this activity class, not getPrefs, which holds
        // shuffle and repeat.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Restore the saved list position
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(
                                audioService.getPlaylist());
                if (audioService.isStopped() || 
                        audioService.isPaused() && !isPlayingPlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!playlistPending) {
                    return;
                }
                boolean isPlayingPlaylist = playlist.isSamePlaylist(
                        audioService.getPlaylist());
                if (audioService.isStopped() || 
                        audioService.isPaused() && !isPlayingPlaylist) {
                    // Start playing the first item
                    playTrackAt(0);
                }
            }
            playlistPending = false;
        }
    }   
    
    /**
     * position is the playlist row, ringtoneType a RingtoneManager type. It refuses with a long
     * toast when external storage is not mounted, there is no playlist, the row is invalid or
     * empty, the item is a live stream, or a ringtone is asked for on a device without a phone.
     * Otherwise SetRingtoneService gets the item, the playlist folder and the type; its result
     * comes back as RINGTONE_SET or ERROR to SetRingtoneReceiver.
     */
    private void setRingtone(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage, 
                        ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        
        if (playlist != null) {
            
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(
                            R.string.unable_to_set_live_stream, 
                                ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                
                // A ringtone can only be set on a device with a phone
                boolean phoneCapable = isPhoneCapable();
                if (!phoneCapable && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, 
                            R.string.unable_to_set_ringtone_on_wifi, 
                            Toast.LENGTH_LONG).show();
                    return;
                }
                
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra(
                        "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.SetRingtoneService.AUDIO_ITEM",
                        item);
                intent.putExtra(
                        "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                intent.putExtra(
                        "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                startService(intent);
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
    }
    
    /**
     * Reconciles the cache service's per-track records with the playlist on a background thread
     * after the cache service connects. It reads the activity's fields from that thread and checks
     * cancellation before each row. The result is Boolean true when any record changed, and
     * onPostExecute then redraws the list. With the player service present it also sets the
     * current track's playing, streaming or paused status.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio370355 activity;
        
        protected final Object doInBackground(Object[] params) {
            Boolean result = Boolean.valueOf(false);
            
            if (activity.playlist != null && activity.cacheService != null) {
                boolean wifiOnly = false;
                boolean autoCache = false;
                
                // wifiOnly holds CachePrefs.isCacheAllowed(). When it is false no file is checked
                // and fileExists stays false, so below every flagged record loses its flag and
                // every DOWNLOADED one is set to NONE.
                wifiOnly = CachePrefs.isCacheAllowed();
                autoCache = CachePrefs.isAutoDownloadEnabled();
                
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in as the
                    // current one; every change below that singles out the current row also
                    // requires isPlayingPlaylist.
                    AudioItem currentItem = isPlayingPlaylist ?
                                    activity.audioService.getCurrentItem() : AudioItem.empty();
                    
                    // Verify the integrity of the cache directory files
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            
                            // If the cache knows the key, check the file
                            if (activity.cacheService.isDownloaded(key)) {
                                CacheItem value = 
                                        activity.cacheService.getItem(key);

                                // Only records for which isDownloaded is true get here. A flagged
                                // record whose file is missing loses its flag; an unflagged
                                // DOWNLOADED record gains the flag if the file exists or drops to
                                // NONE if not, and both of those count as a change.
                                if (value.flagged) {
                                    boolean fileExists = false;
                                    if (wifiOnly) {
                                        fileExists = 
                                                activity.isCacheFileExists(value.fileName);
                                    }
                            
                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(key, false);
                                        result = Boolean.valueOf(true);
                                    }
                                }
                                else {
                                    // Verify file exists
                                    if (value.status == CacheItem.Status.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (wifiOnly) {
                                            fileExists = 
                                                    activity.isCacheFileExists(value.fileName);
                                        }

                                        if (fileExists) {
                                            activity.cacheService.setItemFlag(key, true);
                                        }
                                        else {
                                            // Change status to none
                                            activity.cacheService.setItemStatus(
                                                    key, CacheItem.Status.NONE);
                                        }
                                        result = Boolean.valueOf(true);
                                    }
                                }
                                
                                // Process the item's state
                                CacheItem.Status cacheStatus = value.status;
                                // QUEUED records start downloading only with auto-download on and
                                // only for cacheable, non-live items; starting a download does not
                                // count as a change.
                                if (autoCache && cacheStatus == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if (cacheStatus == CacheItem.Status.PLAYING 
                                        || cacheStatus == CacheItem.Status.STREAMING) {  
                                    // A record left PLAYING or STREAMING becomes STOPPED unless it
                                    // is the service's current item in this playlist; e.g. row 3
                                    // still marked PLAYING while the service plays row 5 becomes
                                    // STOPPED.
                                    if (!isPlayingPlaylist || !isCurrentItem) {
                                        activity.cacheService.setItemStatus(
                                                key, CacheItem.Status.STOPPED);
                                        result = Boolean.valueOf(true);
                                    }
                                }
                            }
                            
                            // The current row's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, left as it is otherwise. This
                            // runs even when the cache had no downloaded record for the key.
                            if (isPlayingPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(
                                                key, CacheItem.Status.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(
                                                key, CacheItem.Status.PLAYING);
                                    }
                                    result = Boolean.valueOf(true);
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(
                                            key, CacheItem.Status.PAUSED);
                                    result = Boolean.valueOf(true);
                                }
                            }
                        }
                    }
                }
                else {
                    // Verify the integrity of the cache directory files
                    int numItems = activity.playlist.size();
                    // Without the player service only the file checks run; playing and streaming
                    // statuses are left untouched.
                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            
                            // If the cache knows the key, check the file
                            if (activity.cacheService.isDownloaded(key)) {
                                CacheItem value = 
                                        activity.cacheService.getItem(key);

                                if (value.flagged) {
                                    boolean fileExists = false;
                                    if (wifiOnly) {
                                        fileExists = 
                                                activity.isCacheFileExists(value.fileName);
                                    }
                            
                                    if (!fileExists) {
                                        activity.cacheService.setItemFlag(key, false);
                                        result = Boolean.valueOf(true);
                                    }
                                }
                                else {
                                    // Verify file exists
                                    if (value.status == CacheItem.Status.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (wifiOnly) {
                                            fileExists = 
                                                    activity.isCacheFileExists(value.fileName);
                                        }

                                        if (fileExists) {
                                            activity.cacheService.setItemFlag(key, true);
                                        }
                                        else {
                                            // Change status to none
                                            activity.cacheService.setItemStatus(
                                                    key, CacheItem.Status.NONE);
                                        }
                                        result = Boolean.valueOf(true);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            
            return result;
        }
        
        /**
         * Skips redrawing after cancellation, which onStop requests. The result is always a
         * non-null Boolean, so the unboxing cannot throw.
         */
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            if (isCancelled()) {
                return;
            }

            if (modified) {
                // Refresh the list
                if (activity.recycler != null) {
                    RecyclerView.Adapter adapter = 
                            activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        protected final void onCancelled() {
            
        }
    }
    
    /**
     * Saves the first fully visible row, or 0 when none is fully visible, as listIndex, plus the
     * playlist's player state name and current index, in this activity's private preferences. Runs
     * in onPause and before a refresh. Nothing is written without a layout manager.
     */
    private void saveListState() {
        if (layoutManager != null) {

            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                if (preferencesEditor != null) {
                    preferencesEditor.putInt("listIndex", position);
                    
                    if (playlist != null) {
                        preferencesEditor.putString(
                                "playerState", playlist.playerState.name());
                        preferencesEditor.putInt(
                                "currentTrack", playlist.getCurrentIndex());
                    }
                    
                    preferencesEditor.commit();
                }
            }
        }
    }
    
    /**
     * Opens the named preference file that holds PLAYLIST_MODE and REPEAT_MODE; any code opening
     * the same name reads and writes the same values.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
            "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioActivity", 
            Context.MODE_PRIVATE);
    }
    
    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL when unset. valueOf throws
     * IllegalArgumentException for a stored name that is not a constant. The playlist and service
     * fallbacks apply only when no preferences object is returned.
     */
    private Playlist.PlaylistMode loadShuffleMode() {
        
        Playlist.PlaylistMode playlistMode = null;
        
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String value = preferences.getString(
                    "PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            playlistMode = Playlist.PlaylistMode.valueOf(value);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.playlistMode;
            }    
            else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            }    
            else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }    
        }
        
        return playlistMode;
    }
    
    /**
     * Reads REPEAT_MODE in the same way, defaulting to OFF when unset; an unknown stored name
     * makes valueOf throw, and the fallbacks apply only without a preferences object.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        
        Playlist.RepeatMode repeatMode = null;
        
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String value = preferences.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }    
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }    
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }    
        }
        
        return repeatMode;
    }
    
    /**
     * True only when the service exists and isSamePlaylist counts its playlist as ours. Most
     * control updates and every broadcast handled by AudioServiceReceiver depend on it.
     */
    private boolean isPlayingPlaylist() {
        
        // Only return true if the service playlist matches our playlist
        
        return audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds a row's context menu. The group id encodes the action, 6 track info, 1 ringtone, 2
     * notification sound, 3 alarm, 4 share, and the item id carries the row, which
     * onContextItemSelected reads back. An empty row gets the generic title and no info entry, the
     * ringtone entry also needs a phone, and an invalid row gets no entries at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Hands our playlist to the manager as its current one, then asks it to save to the playlist
     * file; a PLAYLIST_SAVED or ERROR broadcast follows.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370355.PlaylistManager.action.SAVE",
                null, this, Audio370355_PlaylistManager.class);

        intent.putExtra(
                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.FILENAME",
                "Audio370355_playlist.json");
        
        Audio370355_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * Before API 23 there is no such runtime check, so the answer is true; from 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // API 23 has to check system write permissions 
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Dispatches context menu choices by group id, with the row in the item id; an id of -1 and
     * unknown groups go to super. Groups 1 to 4 and 6 match onCreateItemContextMenu, and 11 to 19
     * cover cache and playback actions. Every known group returns true even when its checks stop
     * it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();
        if (position != -1) {
            
            switch (item.getGroupId()) {
            // The item is stored before showDialog(3) because onPrepareDialog for the progress
            // dialog starts the metadata task for pendingTrack.
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }
                break;
                    
            // Ringtone, like notification (2) and alarm (3): with settings write access the
            // storage step follows at once, otherwise the settings dialog comes first and
            // onActivityResult resumes. The row travels as the request type.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    }
                    else {
                        requestSettingsPermission(1, position);
                    }
                }
                break;
                
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    }
                    else {
                        requestSettingsPermission(2, position);
                    }
                }
                break;
                
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    }
                    else {
                        requestSettingsPermission(3, position);
                    }
                }
                break;
                
            // buildStatusText gives the listening_to text, falling back to the app name when
            // empty. With no playlist or no item a toast shows instead and no share activity
            // starts.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    String shareText = "";
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            shareText = buildStatusText(audioItem);

                            if (shareText.length() == 0) {
                                shareText = getString(
                                        R.string.listening_to, 
                                        AppStrings.getAppName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // For a cacheable non-live row, a play intent for AudioService is wrapped in a
            // PendingIntent and handed to the cache service to fire when the download is done.
            // Each PendingIntent gets its own code from RequestCodes.next, since two whose intents
            // differ only in extras and share a code are the same one. The play intent also
            // carries a PendingIntent for the manager's load intent.
            case 11:
                // Download, then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        String url = audioItem.uri;
                        String title = audioItem.title;
                        Intent intent = new Intent(
                                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra(
                                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.TRACK_INDEX",
                                position);
                        intent.putExtra(
                                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.PLAYER_TYPE",
                                0);
                        if (playlist != null) {
                            intent.putExtra(
                                    "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.PLAYLIST_ID",
                                    playlist.id);
                        }

                        intent.putExtra(
                                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio370355_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra(
                                    "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.TITLE",
                                    title);
                        }

                        Intent loadIntent = Audio370355_PlaylistManager.createLoadIntent(
                                this, "Audio370355_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, 
                                RequestCodes.next(), loadIntent, 0);
                        intent.putExtra(
                                "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);

                        PendingIntent playPendingIntent = PendingIntent.getService(this, 
                                requestCode, intent, 0);
                        // With the cache service bound, requestDownload is called directly;
                        // otherwise a DOWNLOAD intent with AUTOPLAY true and the pending play
                        // intent starts the service. A null PendingIntent shows an error toast
                        // instead.
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.requestDownload(url, false, true, playPendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent(
                                        "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                    
                                downloadIntent.putExtra(
                                        "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.FROM_URI",
                                        url);
                                downloadIntent.putExtra(
                                        "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra(
                                        "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
    
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else { 
                            Toast.makeText(Audio370355.this, 
                                    R.string.error_unable_to_start_audio_service, 
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
                
            // Download only, for cacheable non-live rows: a direct call when the cache service is
            // bound, else a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
        
                            intent.putExtra(
                                    "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra(
                                    "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                }
                break;
                
            // Needs the bound cache service; without it nothing happens.
            case 13:
                // Delete from cache
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Deletes the row's download directly, or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                // Delete from downloads
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
        
                            intent.putExtra(
                                    "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            case 14:
            case 15:
                // Play
                playTrackAt(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
                
            // Pause and stop act only on the row the service is currently playing from this
            // playlist; any other row is ignored.
            case 16:
                // Pause
                if (audioService != null && playlist != null && 
                        playlist.isSamePlaylist(
                                audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                // Stop
                if (audioService != null && playlist != null && 
                        playlist.isSamePlaylist(
                                audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    
                    Intent intent = new Intent(
                            audioService.getStopAction(), 
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // For the current row of the playing playlist the service seeks to 0 and, if bound,
            // the cache progress is reset; for another row only the cache progress is reset, which
            // needs the cache service. The list redraws only when something was reset.
            case 18:
                // Reset the playback position
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(
                                            playlist.getItemKey(position),
                                            0);
                        }
                        reset = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(
                                        playlist.getItemKey(position), 0);
                        reset = true;
                    }

                    if (reset) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
            }
            
            return true;
        }
        
        return super.onContextItemSelected(item);
    }

    /**
     * Re-finds the seek bar and syncs every control with the service. If the service plays this
     * playlist the bar is enabled; once prepared, its max becomes the duration, the title comes
     * from the service when unknown or still no_track, position and total are shown with -1 as
     * 0:00, and progress ticks start while playing. Otherwise all controls reset to no track and
     * the list redraws. Nothing happens without a seek bar.
     */
    private void updateServiceUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                
                boolean doUpdate = false;
                
                if (audioService.isPrepared()) {
                    
                    // Get our control values
                    seekBar.setMax(audioService.getDuration());

                    
                    if (trackTitleView == null || statusText == null) {
                        doUpdate = true;
                    }
                    else {
                        if (statusText != null) {
                            if (statusText.equals(
                                    getString(R.string.no_track))) {
                                doUpdate = true;
                            }
                        }
                    }
                    if (doUpdate) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    
                    // Get our seek position
                    int position = audioService.getPosition();
                    
                    if (position != -1) {
                        seekBar.setProgress(position);
                        
                        String s = formatTime(position);
                        setCurrentTimeText(s);
                    }
                    else {
                        seekBar.setProgress(0);
                        
                        setCurrentTimeText("0:00");
                    }
                    
                    int totalMillisecs = audioService.getDuration();
                    String total = "0:00";
                    if (totalMillisecs != -1) {
                        // We got a valid time
                        total = formatTime(totalMillisecs);
                    }
                    setTotalTimeText(total);
        
                    if (audioService.isPlaying()) {
                        // Set up the counters
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                
                // A new listener each call replaces the old one. User drags always update the time
                // label but seek the service only while it plays this playlist; programmatic
                // setProgress calls arrive with fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(
                            SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String s = formatTime(progress);
                            setCurrentTimeText(s);
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                
                updatePlayPauseButtons(false);
                
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                
                setTrackTitleText(getString(R.string.no_track));
                
                stopTitleBlink();
                
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Stops the blink and forces the time label visible, since the blink may have stopped while
     * the label was hidden. Needs the time view already found.
     */
    private void stopTitleBlink() {
        if (blinkRunner != null &&
                currentTimeView != null) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * colorValue -1 asks for the toolbar theme's primary text color; if that theme attribute
     * resolves to 0, activeColor keeps its value. inactiveColor becomes the theme's secondary text
     * color derived from activeColor, or activeColor itself without a toolbar theme. Active tints
     * play, pause, prev, next, title and time views; inactive tints shuffle and repeat, which the
     * indicator methods may later retint.
     */
    private void applyThemeColors(int colorValue) {
        
        if (colorValue == -1) {
            int toolbarTheme = 
                    ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                colorValue = ThemeUtils.getPrimaryTextColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = colorValue;
            }
        }
        else {
            activeColor = colorValue;
        }   
        
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            // Update the colors to the loaded palette
            playView.setColorFilter(activeColor, 
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, 
                    PorterDuff.Mode.SRC_IN);
        }
        
        // Track title text color
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        
        // Current time text color
        TextView timeView = findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }
        
        // Previous track icon color
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, 
                    PorterDuff.Mode.SRC_IN);
        }
        
        // Next icon color
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, 
                    PorterDuff.Mode.SRC_IN);
        }
        
        // Shuffle and repeat icon colors
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, 
                    PorterDuff.Mode.SRC_IN);
        }
        
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, 
                    PorterDuff.Mode.SRC_IN);
        }
        
        // Total time text color
        timeView = findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }
    }

    /**
     * A color of -1 leaves the controls background as it is. The text color is passed on either
     * way, so -1 there makes applyThemeColors fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            accentColor = color;
            LinearLayout view = findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(accentColor);
            }
        }
        
        applyThemeColors(textColor);
    }
    
    @Override
    protected boolean isParentReachable() {
        return reachability.isReachable(Audio370355.this,
                "material");
    }
    
    /**
     * Negative positions are ignored; any other row starts playing through playTrackAt.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        
        playTrackAt(position);
        
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Play resends our playlist to the service and plays its current row, or row 0 without a
     * playlist; pause and stop go straight to the service. Prev and next go to the service only
     * while it plays this playlist, else they move our playlist's cursor and redraw. Shuffle
     * toggles the saved mode between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        
        if (view != null) {
            
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    
                    Intent intent = new Intent(
                            audioService.getPlayAction(), 
                            null, this, audioService.getClass());
                    
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra(
                            "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.TRACK_INDEX",
                            index);
                    intent.putExtra(
                            "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.PLAYER_TYPE",
                            0);
                    
                    startService(intent);
                    
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), 
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPrevAction(), 
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        
                        RecyclerView.Adapter adapter = 
                                        recycler.getAdapter();
                        if (adapter != null) {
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
            else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(), 
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(
                                Playlist.PlaylistTrigger.MANUAL);
                        
                        RecyclerView.Adapter adapter = 
                                        recycler.getAdapter();
                        if (adapter != null) {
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
            else if (viewId == R.id.indicator_shuffle) {
                Playlist.PlaylistMode loadedMode = loadShuffleMode();

                if (loadedMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, 
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, 
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode loadedMode = loadRepeatMode();

                switch (loadedMode) {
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
    }
    
    /**
     * After the base class's handling, loads a content ad into contentAdLayout, as onCreate does.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        
        AdHelper.loadContentAd(Audio370355.this, 
                findViewById(R.id.contentAdLayout));
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        
        public AudioCacheServiceReceiver() {
        }
        
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        
        public SetRingtoneReceiver() {
        }
        
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
            }
            else if ("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.SetRingtoneService.ERROR"
                    .equals(action)) {
            }
        }
    }
    
    /**
     * Gives newPlaylist to the service while keeping its place. If the service already has a
     * playlist, pending playlist state is cleared; when that playlist is not isEqualTo our field
     * and isSamePlaylist says it differs from newPlaylist, this returns without handing anything
     * over. Otherwise the current index is carried across and the player state copied. Both
     * callers assign the field to newPlaylist first, so the isEqualTo check compares against the
     * new playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            
            // Merge it with the service's playlist
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.clearPending();
                if (!svcPlaylist.isEqualTo(playlist)) {
                    
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    
                    // The service's index is kept when its item is the service's current item;
                    // else the current item is looked up in the new playlist, first as an item and
                    // then by uri. E.g. index -1 and a current item whose uri sits at row 2 of the
                    // new list give index 2. An index still invalid, such as -1, leaves the new
                    // playlist's own index.
                    int currentIndex = svcPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(
                            svcPlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                
                // The player state is copied even when the playlists are equal, so the new
                // playlist reports the same state as the service.
                newPlaylist.playerState = audioService.getState();
            }
            
            // Handed over even when the service had no playlist, with startIndex 0 as in every
            // hand-over.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }
    
    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED adopt the manager's current
     * playlist, put the saved modes on it, merge it into the service, and redraw the list and
     * indicators. LOADED also saves it back and refreshes the controls; NOT_LOADED starts an
     * expansion instead; EXPANDED and ERROR_EXPANDING end the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        
        public PlaylistManagerReceiver() {
        }
        
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370355.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                
                // Computed before the playlist field is replaced, because it compares the
                // service's playlist with the old one; true also when the service has no playlist.
                boolean syncData = false;
                if (audioService != null) {
                    syncData = true;
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if (svcPlaylist != null) {
                        syncData = svcPlaylist.isSamePlaylist(playlist);
                    }
                }
                
                Playlist.RepeatMode savedRepeatMode = loadRepeatMode();
                Playlist.PlaylistMode savedPlaylistMode = loadShuffleMode();
                
                Playlist loadedPlaylist = 
                        Audio370355_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    
                    playlist = loadedPlaylist;
                    
                    // The saved preferences override the modes stored with the loaded playlist.
                    playlist.repeatMode = savedRepeatMode;
                    playlist.playlistMode = savedPlaylistMode;
                    
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    
                    savePlaylist();
                    
                    if (syncData) {
                        // When the service held no playlist or our old one, the new one is handed
                        // over again here, even where syncServicePlaylist returned early.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    
                    updateServiceUi();
                    
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkRunner != null) {
                                blinkRunner.start();
                            }
                        }
                    }
                }
            }
            else if ("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing usable was loaded, so the arrays are expanded instead; the result
                // returns as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370355.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                
                boolean syncData = false;
                if (audioService != null) {
                    syncData = true;
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if (svcPlaylist != null) {
                        syncData = svcPlaylist.isSamePlaylist(playlist);
                    }
                }

                Playlist.RepeatMode savedRepeatMode = loadRepeatMode();
                Playlist.PlaylistMode savedPlaylistMode = loadShuffleMode();
                
                Playlist loadedPlaylist = 
                        Audio370355_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    
                    playlist = loadedPlaylist;
                    
                    playlist.repeatMode = savedRepeatMode;
                    playlist.playlistMode = savedPlaylistMode;
                    
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    
                    if (syncData) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                
                // The progress ends even when the manager had no playlist to give.
                hideRefreshAction();
            }
            else if ("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370355.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                
            }
            else if ("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370355.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                
                String statusName = intent.getStringExtra(
                        "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // A status name that is not a PlaylistStatus constant makes valueOf throw
                    // IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Mirrors player service broadcasts onto the controls, but only while the service plays this
     * playlist; every broadcast arriving otherwise is dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        public AudioServiceReceiver() {
        }
        
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (!isPlayingPlaylist()) {
                return;
            }
            
            if ("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.broadcast.STATE_CHANGED"
                    .equals(action)) {
                
                String stateName = intent.getStringExtra(
                        "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.STATE");
                
                // The STATE extra must name a PlayerState constant; a missing one makes valueOf
                // throw NullPointerException and an unknown one IllegalArgumentException.
                AudioService.PlayerState state = 
                        AudioService.PlayerState.valueOf(stateName);

                switch (state) {
                // Preparing counts as playing for the buttons, stops any pause blink and restarts
                // progress from zero.
                case Preparing:
                    
                    // Show the text of the track being prepared
                    if (audioService != null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    
                    updatePlayPauseButtons(true);
                    
                    stopTitleBlink();
                    
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    
                    break;

                // Stopped resets progress and shows play; the title is blanked unless it already
                // reads no_track, so a stopped screen shows either nothing or no_track.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    
                    updatePlayPauseButtons(false);
                    
                    stopTitleBlink();
                    
                    if (statusText != null && 
                            !statusText.equals(
                                    getString(R.string.no_track))) {
                        setTrackTitleText("");
                    }
                    
                    break;
                    
                // Paused shows play and starts the time label blinking until a later Preparing,
                // Stopped or Playing state stops it.
                case Paused:
                    
                    updatePlayPauseButtons(false);
                    
                    if (blinkRunner != null) {
                        blinkRunner.start();
                    }                    
                    
                    break;
                    
                // Playing runs the full refresh, which also restarts the progress ticks, then
                // shows pause.
                case Playing:
                    
                    updateServiceUi();

                    updatePlayPauseButtons(true);
                    
                    stopTitleBlink();
                    
                    break;
                    
                default:
                    break;
                }
                
                // Every state change redraws the list so the rows reflect the new state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.SEEK_POSITION", 0);
                    
                    seekBar.setProgress(position);

                    String s = formatTime(position);
                    setCurrentTimeText(s);
                }
            }
            else if ("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                
                // Empty text becomes no_track. While the service is stopped and the title shows
                // something other than no_track, new text is replaced by an empty string, matching
                // the blank title set on Stopped.
                String text = intent.getStringExtra(
                        "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlayerState.Stopped &&
                                statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                
                setTrackTitleText(text);
            }
            else if ("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.broadcast.TRACK_CHANGED"
                    .equals(action)) {
            }
            else if ("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.broadcast.ERROR"
                    .equals(action)) {
                
                String error = intent.getStringExtra(
                        "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.ERROR_MESSAGE");
                if (error != null) {                        
                    setTrackTitleText(error);
                }
            }
        }
        
    }
    
    /**
     * With the menu item present its action view expands at once; otherwise progressPending makes
     * onCreateOptionsMenu do so once the item exists.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Collapses the item if present and always clears progressPending, so a later menu build does
     * not show the progress again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio370355_activity_title);
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    /**
     * The parent screen class names come from a string array resource.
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
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    /**
     * Sets up the controls, the list and saved state, then picks the playlist source. With the
     * manager idle, an expandable playlist is loaded through it and the refresh item kept;
     * otherwise the playlist is built at once from the four resource arrays and shown. With the
     * manager busy, the result arrives as a broadcast once onStart registers the receiver, and
     * progress shows during an expansion.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio370355_activity_title);
        
        // Show the music controls if they are hidden behind a view stub
        // setInflatedId(View.NO_ID) leaves the inflated controls with the id from their own layout,
        // which later lookups of R.id.music_controls rely on.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View musicControls = stub.inflate();
            if (musicControls == null) {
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
        
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        
        // Set up the list view
        recycler = 
                findViewById(R.id.recycler);
        // The layout must contain the recycler, or this call throws. setHasFixedSize tells
        // RecyclerView that adapter changes cannot change its own size, so it can skip some layout
        // passes.
        recycler.setHasFixedSize(true);
        layoutManager = 
                new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        
        if (appNameResId == -1) {
            appNameResId = AppStrings.getAppNameResId(this);
        }
        
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            // Keys read here must match those written in onSaveInstanceState. A saved pendingTrack
            // also counts as track info being restored.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = 
                savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            
            // Restores the refresh item's state for onCreateOptionsMenu, which runs after
            // onCreate.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Stays -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        
        playlistPending = false;
        
        if (!Audio370355_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio370355_track_types, R.array.Audio370355_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                // A maximum age of one day normally, and 0 while track info is shown or being
                // restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ?
                        DateUtils.DAY_IN_MILLIS : 0);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio370355/playlist_837539_688754_370355";
                expander = expander.withResources(this, 
                        R.array.Audio370355_track_files, 
                        R.array.Audio370355_track_titles, 
                        R.array.Audio370355_track_descriptions, 
                        R.array.Audio370355_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.playlistMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClass = this.getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        }
        else {
            // The expandable flag is recomputed only on a fresh start; a recreated screen keeps
            // its restored value.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio370355_track_types, R.array.Audio370355_track_files);
                refreshPending = playlistExpandable;
            }
            if (Audio370355_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        
        // Volume controls the music stream always
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the advertisement if needed    
        AdHelper.loadContentAd(this, 
                findViewById(R.id.contentAdLayout));
        
        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                                                    getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        
        // -1 derives the control colors from the toolbar theme until onToolbarSwatchReady supplies
        // one.
        applyThemeColors(-1);
    }
    
    /**
     * The share item is forced into the toolbar with its icon when enabled, else removed. The
     * refresh item stays only while refreshPending; if progress was asked for before the menu
     * existed, it shows now.
     */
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
        }
        else {
            menu.removeItem(R.id.share);
        }
        
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Share text without a prepared service comes from our playlist's current item through
     * buildStatusText; with one, from the service's now-playing text plus the current item's url.
     * E.g. now playing "Song" and a url give listening_to("Song"), a space, then the url. Empty
     * text falls back to the app name. Repeat choices act only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        boolean handled = false;
        
        switch (item.getItemId()) {
        case R.id.share: {
            String shareText = "";
            if (audioService == null || !audioService.isPrepared()) {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = buildStatusText(audioItem);
                }
            }
            else {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasUrl()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += currentItem.uri;
                }
            }
            
            if (shareText.length() == 0) {
                shareText = getString(
                        R.string.listening_to, 
                        AppStrings.getAppName(this, appNameResId));
            }
            
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            
            intent.putExtra(Intent.EXTRA_TEXT, shareText);

            startActivity(intent);
            
            handled = true;
            break;
        }
            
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
            
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
            break;
            
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
            break;
            
        // Always just shows no_current_track.
        case R.id.goto_current_track:
            handled = true;
            Toast.makeText(this, 
                    R.string.no_current_track, 
                    Toast.LENGTH_LONG).show();
            break;
            
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(), 
                        null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
            
        case R.id.refresh:
            // Refresh the playlist
            saveListState();
            // The list position was saved first so refreshAdapter can scroll back when the
            // expanded playlist arrives.
            expandPlaylist();
            
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        }
        
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Binds the player service with a START intent unless bound or binding, binds the cache
     * service unless bound, and registers the three receivers. The controls refresh at the end;
     * with no service yet they show the reset state until playerConnection connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent(
                    "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra(
                    "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioCache.action.START",
                    null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.broadcast.STATE_CHANGED");
            filter.addAction("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.broadcast.POSITION_CHANGED");
            filter.addAction("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.broadcast.TRACK_CHANGED");
            filter.addAction("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            if (stateReceiver != null) {
                broadcastManager.registerReceiver(stateReceiver, filter);
            }
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370355.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370355.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370355.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370355.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        
        updateServiceUi();
    }

    @Override
    protected void onResume() {
        super.onResume();   
    }
    
    /**
     * Only for expandable playlists: refreshes the ad, then re-expands if the manager's last
     * status is EXPANDED, or reloads the saved file if it is SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        
        if (playlistExpandable) {
            AdHelper.refresh();
            
            PlaylistStatus status = Audio370355_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist unless it is older than a day
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    
    /**
     * Saving the list position here lets refreshAdapter restore it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        
        saveListState();

        retainingConfig = false;
    }
    
    /**
     * Saves the playlist unless the manager is busy saving or expanding, cancels the cache sync,
     * unbinds both services and unregisters the receivers. View references are dropped so the next
     * start finds them again, and the refresh progress hides.
     */
    @Override
    protected void onStop() {
        super.onStop();
        
        if (playlistExpandable && !Audio370355_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        // A connection that is established or still pending is unbound. Both flags are cleared so
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (stateReceiver != null) {
            broadcastManager.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Writes the keys onCreate reads back. The scroll offset is read from the live dialog view
     * only while track info shows; otherwise no offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
        
        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = 
                    trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshPending);
        
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Cancels a metadata task still running and drops the service reference before the base class
     * tears down.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        
        audioService = null;
        super.onDestroy();
    }
    
    /**
     * Checks the radio item matching the saved shuffle and repeat modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        
        // Find the shuffle menu and make sure it indicates current mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistMode mode = loadShuffleMode();
                
                // Find the corresponding item, and set the radio set
                int optionId = R.id.shuffle_mode_off;
                switch (mode) {
                case SHUFFLE:
                    optionId = R.id.shuffle_mode_on;
                    break;
                case SEQUENTIAL:
                    optionId = R.id.shuffle_mode_off;
                    break;
                }
                MenuItem foundItem = subMenu.findItem(optionId);
                if (foundItem != null) {
                    foundItem.setChecked(true);
                }
            }
        }
        
        // Find the repeat menu and make sure it indicates current mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                
                // Find the corresponding item, and set the radio set
                int optionId = R.id.repeat_mode_off;
                switch (mode) {
                case OFF:
                    optionId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    optionId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    optionId = R.id.repeat_mode_all;
                    break;
                }
                MenuItem foundItem = subMenu.findItem(optionId);
                if (foundItem != null) {
                    foundItem.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Code 50 is the return from the write settings screen. With access now granted the pending
     * storage step continues; otherwise the pending request is dropped. Every code also goes to
     * super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 50:
            // Returned from the write settings screen
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
            break;
        default:
            // continue processing
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 set the matching sound for the row held in pendingRequestType when the first
     * result is a grant; an empty result array, which the system sends for an interrupted request,
     * counts as refusal. Other codes go to super. Pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, 
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == 
                    PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == 
                    PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == 
                    PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }
    
    /**
     * Dialog 2 is track info, with a new view inflated each time it is created; OK or cancel
     * clears showingTrackInfo so it is not restored. Dialog 3 is an indeterminate progress dialog
     * whose cancel stops the metadata task and removes the dialog. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Audio370355 activity = this;
        switch (id) {
        case 2:
            // Track info
            LayoutInflater inflater = LayoutInflater.from(activity);
            
            trackInfoView = inflater.inflate(R.layout.audio_track_info, 
                    null);
            
            return new AlertDialog.Builder(activity).
                    setTitle(R.string.audio_context_menu_track_info).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).
                    create();

        case 3:
            // Getting track info
            ProgressDialog dlg = new ProgressDialog(activity);
            dlg.setMessage(getString(
                    R.string.getting_track_info));
            dlg.setIndeterminate(true);
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public final void onCancel(DialogInterface dialogInterface) {
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingTrack = null;
                        activity.removeDialog(3);
                    }
                }
            });
            return dlg;
        }
        
        return super.onCreateDialog(id);
    }
    
    /**
     * Runs each time a managed dialog is shown. For 2 it copies the stored track info into the
     * view; for 3 it starts fetching metadata for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
        case 2:
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(
                            ((trackInfoTitle != null && 
                                    trackInfoTitle.length() > 0) ?
                                         trackInfoTitle :
                                         getString(
                                                 R.string.track_has_no_title)));
                }
                
                // Each section hides its heading, divider and text when its value is null or
                // empty, and shows them with the text otherwise; artist, album, year, status and
                // description all follow this pattern.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        
                        // The scroll is posted so it runs after the new text is laid out, when the
                        // view has its full height.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
            break;
            
        case 3:
            if (pendingTrack != null) {
                final AudioItem selectedItem = pendingTrack;
                // Live streams are queried for Shoutcast metadata unless isNewBadHtml rejects the
                // url. A rejected url gets the empty result.
                if (selectedItem.type.isLiveStream()) {
                    if (isNewBadHtml(selectedItem.uri)) {
                        pendingTrack = selectedItem;
                        
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio370355_ShoutcastResultListener(this, selectedItem));
                        metadataTask = task;
                        task.execute(new String[] {selectedItem.uri});
                    }
                    else {
                        showTrackInfo(selectedItem, LoadResult.empty());
                    }
                }
                else {
                    // Non-live items are read locally: assets through AssetInfoTask on a file
                    // descriptor, other files through LocalFileInfoTask on the uri, both reporting
                    // to an Audio370355_TrackInfoListener for selectedItem.
                    pendingTrack = selectedItem;
                    final Audio370355_TrackInfoListener callback = new Audio370355_TrackInfoListener(this, selectedItem);
                    if (selectedItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        metadataTask = task;
                        try {
                            String path = selectedItem.uri;
                            // An asset path is prefixed with the playlist folder when one is set,
                            // e.g. folder music and uri a.mp3 give music/a.mp3.
                            String rootFolder = playlist != null ? playlist.folder : null;
                            if (rootFolder != null && !"".equals(rootFolder)) {
                                path = rootFolder + "/" + path;
                            }
                            
                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            
                            metadataTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Audio370355_ShowTrackInfoRunnable(this, selectedItem));
                            }
                        }
                    }
                    else {
                        LocalFileInfoTask task = new LocalFileInfoTask(callback);
                        metadataTask = task;
                        
                        task.execute(new String[] {selectedItem.uri});
                    }
                }
            }
            else {
                if (handler != null) {
                    handler.post(new Audio370355_NoPendingItemRunnable(this));
                }
            }
            break;
        }
    }
}
