/*
 * Plays a screen's playlist in a service and broadcasts each change. Screens bind for queries and
 * send PLAY, PAUSE, STOP, PREV and NEXT intents to onStartCommand. play resumes a paused track,
 * starts one through playTrack, or waits for a playlist manager to hand the requested playlist
 * over through onPlaylistLoaded. playTrack builds a fresh MediaPlayer per track from a cached
 * file, an asset or the URL, and completion asks the playlist for the next index. State changes go
 * through setState, which mirrors the state into the playlist and the cache record and drives the
 * foreground notification.
 */
package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * The player behind every audio screen. Screens bind to it, hand it their playlist and start it
 * with PLAY, PAUSE, STOP, PREV and NEXT intents; it plays the tracks with a {@link MediaPlayer}
 * (assets from the playlist's folder, downloaded tracks from the audio cache, the rest from their
 * URLs), moves on when a track ends under the playlist's shuffle and repeat modes, and reports
 * through local broadcasts. It runs in the foreground while it plays.
 */
public class AudioService extends Service {
    /**
     * Preparing counts as playing for isPlaying but not as prepared, so position and duration are
     * only asked of a loaded player.
     */
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    /**
     * Extras and broadcast actions share these prefixes; a broadcast's action is BROADCAST plus an
     * event name such as STATE_CHANGED.
     */
    private static final String EXTRA = PREFIX + "extra.";
    private static final String BROADCAST = PREFIX + "broadcast.";
    private static final String CHANNEL = "audio_player";

    /** The running player, which the playlist managers hand loaded playlists to. */
    private static volatile WeakReference<AudioService> running = new WeakReference<AudioService>(null);

    /** Where a playlist that the service plays by itself starts. */
    public int startIndex;
    /**
     * Set by play when it sends a load request, or by setAutoPlay; takeAwaitedPlaylist consumes it
     * once and clears it.
     */
    private boolean autoPlay;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    private PlayerType playerType = PlayerType.STREAM;
    private MediaPlayer player;
    /**
     * Set per track in playTrack: true only when neither a cached copy nor an asset is used.
     */
    private boolean streaming;
    /**
     * Milliseconds to seek to once the player is prepared, taken from the cache record's progress;
     * reset to 0 for each new track.
     */
    private int resumeAt;
    /** The id of the playlist a PLAY request had a playlist manager load. */
    private String awaitedPlaylistId;
    private String nowPlayingText = "";
    private AudioCacheService cache;
    private LocalBroadcastManager broadcasts;

    /**
     * The cache binding arrives some time after onCreate, so cache stays null until then and every
     * use of it checks for null.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof ServiceBinder) {
                // The binder's reference may already be empty, which leaves cache null just as
                // before.
                cache = ((ServiceBinder<AudioCacheService>)binder).serviceRef.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Registers this instance for onPlaylistLoaded before any playlist can be handed over.
        running = new WeakReference<AudioService>(this);
        broadcasts = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O; on earlier versions the builder ignores
        // the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // BIND_AUTO_CREATE creates the cache service if it is not running; onDestroy undoes the
        // binding.
        bindService(new Intent(PREFIX + "AudioCache.action.START", null, this, AudioCacheService.class),
            cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        // Progress is saved before the player is released, because saveProgress reads the player's
        // position.
        saveProgress();
        releasePlayer();
        unbindService(cacheConnection);
        // The static reference is cleared only if no newer instance has replaced it.
        if (running.get() == this) {
            running = new WeakReference<AudioService>(null);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        // The player type defaults to the current one, and an out-of-range ordinal such as -1
        // keeps it.
        int type = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType.ordinal());
        playerType = type >= 0 && type < PlayerType.values().length ? PlayerType.values()[type] : playerType;
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (playlist != null && ACTION_PREV.equals(action)) {
            moveTo(playlist.previous());
        }
        else if (playlist != null && ACTION_NEXT.equals(action)) {
            moveTo(playlist.next(Playlist.PlaylistTrigger.MANUAL));
        }
        // Not sticky, so the system does not restart a killed player.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing || state == PlayerState.Preparing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** True while a track is loaded in the player, playing or paused. */
    public boolean isPrepared() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    /** True while the track comes from the network rather than from the device. */
    public boolean isStreaming() {
        return streaming && state != PlayerState.Stopped;
    }

    /** The position in the track in milliseconds, or -1 when no track is loaded. */
    public int getPosition() {
        // The player is read only when prepared; otherwise it is null or has no track loaded yet.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds, or -1 when no track is loaded. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (isPrepared()) {
            player.seekTo(millis);
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", millis);
            broadcasts.sendBroadcast(intent);
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // The playlist receives the current state at once, so it matches the player from the
        // moment it is attached.
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    /** Whether a playlist that a playlist manager hands over starts playing by itself. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** A playlist manager loaded a playlist: the player takes it if it waits for it. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // A service that waits for this id gets the playlist through a post to the main looper,
        // where its other callbacks run; otherwise the playlist is parked in Playlist.pending for
        // a later PLAY.
        final AudioService service = running.get();
        if (loaded == null) {
            return;
        }
        if (service != null && loaded.id != null && loaded.id.equals(service.awaitedPlaylistId)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    service.takeAwaitedPlaylist(loaded);
                }
            });
        }
        else {
            Playlist.pending = loaded;
        }
    }

    /** A playlist manager expanded the playlist again: a copy of the old one is dropped. */
    public static void onPlaylistExpanded(Playlist old) {
        Playlist pending = Playlist.pending;
        // Only a pending copy of the same playlist is cleared; a pending copy of another playlist
        // stays.
        if (pending != null && pending.isSamePlaylist(old)) {
            Playlist.clearPending();
        }
    }

    private void takeAwaitedPlaylist(Playlist loaded) {
        // The id is checked again because a STOP or another PLAY may have changed the awaited id
        // between the post and this run.
        if (loaded.id.equals(awaitedPlaylistId)) {
            awaitedPlaylistId = null;
            setPlaylist(loaded);
            if (autoPlay) {
                autoPlay = false;
                // A startIndex the loaded playlist lacks falls back to 0, e.g. index 5 in a
                // three-track list plays track 0.
                playTrack(loaded.isValidIndex(startIndex) ? startIndex : 0);
            }
        }
    }

    /**
     * Plays TRACK_INDEX of the playlist, resuming it if it is the paused track. A request for
     * another playlist (PLAYLIST_ID) takes it from a playlist manager's hand-off, or sends
     * PLAYLIST_LOAD_INTENT to have it loaded and plays it when it arrives.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // Only a request for a playlist other than the current one goes through hand-off or
        // loading.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            Playlist pending = Playlist.pending;
            // A pending hand-off with the same id is taken without reloading, and playback then
            // continues below.
            if (pending != null && playlistId.equals(pending.id)) {
                Playlist.clearPending();
                setPlaylist(pending);
            }
            else {
                PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                if (load == null) {
                    error(getString(R.string.error_no_playlist));
                    return;
                }
                awaitedPlaylistId = playlistId;
                // A missing or negative TRACK_INDEX becomes 0 for the awaited playlist.
                startIndex = Math.max(0, index);
                autoPlay = true;
                String title = intent.getStringExtra(EXTRA + "TITLE");
                setNowPlayingText(title != null ? title : "");
                try {
                    // Loading runs elsewhere; play returns now, and takeAwaitedPlaylist starts the
                    // track when onPlaylistLoaded delivers it.
                    load.send();
                }
                catch (PendingIntent.CanceledException e) {
                    awaitedPlaylistId = null;
                    error(getString(R.string.error_no_playlist));
                }
                return;
            }
        }
        if (playlist == null || playlist.size() == 0) {
            error(getString(R.string.error_no_playlist));
            return;
        }
        if (index < 0) {
            // Without an index, the playlist's current index is used if it is valid, else
            // startIndex; e.g. current -1 with startIndex 2 plays track 2.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : startIndex;
        }
        // Resumes only when paused on the same index holding the same track; a playlist changed at
        // that index goes through playTrack instead.
        if (state == PlayerState.Paused && playlist.isCurrentIndex(index) && playlist.getItem(index).isSameAs(currentItem)) {
            player.start();
            setState(PlayerState.Playing);
        }
        else {
            playTrack(index);
        }
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            // The position is kept at each pause, so a later play of the track resumes there.
            saveProgress();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        saveProgress();
        releasePlayer();
        // Dropping the awaited id sends a late hand-off to Playlist.pending instead of starting
        // playback.
        awaitedPlaylistId = null;
        setState(PlayerState.Stopped);
        setNowPlayingText("");
        // stopSelf ends the started state; the service stays alive while screens remain bound.
        stopSelf();
    }

    /** After previous or next: a stopped player only moves its cursor, a busy one plays the track. */
    private void moveTo(int index) {
        if (index < 0) {
            return;
        }
        if (state == PlayerState.Stopped) {
            // A stopped player only announces the moved cursor, which the playlist has already
            // set.
            broadcasts.sendBroadcast(broadcast("TRACK_CHANGED"));
        }
        else {
            playTrack(index);
        }
    }

    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            error(getString(R.string.error_no_playlist));
            return;
        }
        // The outgoing track's progress and cache status are written before currentItem changes,
        // because both helpers read currentItem.
        saveProgress();
        releasePlayer();
        setCacheStatus(CacheItem.Status.STOPPED);
        playlist.setCurrentIndex(index);
        currentItem = item;
        // Reset before the source is chosen, so a track that the cache does not cover starts at 0.
        resumeAt = 0;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Seeking before start makes playback begin at the saved position.
                if (resumeAt > 0) {
                    mediaPlayer.seekTo(resumeAt);
                }
                mediaPlayer.start();
                setState(PlayerState.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                onTrackCompleted();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                error(getString(R.string.error_unable_to_play, currentItem.title));
                // Returning true marks the error handled, so the completion listener is not called
                // as well.
                return true;
            }
        });
        try {
            String cached = cachedCopy(item);
            // A cached file takes priority over an asset or the URL; streaming is true only for
            // URL playback.
            streaming = cached == null && !item.isAsset();
            if (cached != null) {
                player.setDataSource(cached);
            }
            else if (item.isAsset()) {
                // Asset names are relative to the playlist's folder, e.g. folder "music" and uri
                // "a.mp3" open "music/a.mp3".
                String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
                AssetFileDescriptor asset = getAssets().openFd(path);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                // The player needs the descriptor only for setDataSource, so it is closed right
                // after.
                asset.close();
            }
            else {
                player.setDataSource(item.uri);
            }
            if (cache != null && item.isCacheable() && !item.type.isLiveStream()) {
                // getItem yields a placeholder record when the cache has none, so a streamed track
                // also gets a resume position.
                resumeAt = cache.getItem(item.uri).progress;
            }
            setNowPlayingText(item.title != null ? item.title : "");
            broadcasts.sendBroadcast(broadcast("TRACK_CHANGED"));
            // Preparing is announced before prepareAsync; onPrepared later moves the state to
            // Playing.
            setState(PlayerState.Preparing);
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            e.printStackTrace();
            error(getString(R.string.error_unable_to_play, item.title));
        }
    }

    private void onTrackCompleted() {
        // Progress is reset to 0 so the next play of the finished track starts from the beginning.
        releasePlayer();
        if (cache != null && currentItem.isCacheable()) {
            cache.setItemProgress(currentItem.uri, 0);
        }
        // COMPLETION lets the playlist apply repeat and shuffle; a negative index ends playback
        // through stop.
        int next = playlist.next(Playlist.PlaylistTrigger.COMPLETION);
        if (next >= 0) {
            playTrack(next);
        }
        else {
            stop();
        }
    }

    /** The path of the track's downloaded copy, when the audio cache has it on disk. */
    private String cachedCopy(AudioItem item) {
        // All checks must pass: a bound cache, an http(s) URL, a record naming a file, and the
        // flag that a finished download sets; the file must also still exist on disk.
        if (cache == null || !item.isCacheable() || !cache.isInCache(item.uri) || !cache.getItem(item.uri).flagged) {
            return null;
        }
        String path = cache.getLocalPath(item.uri);
        return new File(path).exists() ? path : null;
    }

    /** Keeps where a cacheable track was left as its cache record's progress. */
    private void saveProgress() {
        // Only a prepared player has a position to read, and live streams keep none.
        if (cache != null && player != null && isPrepared() && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
            cache.setItemProgress(currentItem.uri, player.getCurrentPosition());
        }
    }

    /** Keeps the cache record of the current track, if it is one the cache can hold, in step with the player. */
    private void setCacheStatus(CacheItem.Status status) {
        if (cache != null && currentItem != null && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
            cache.setItemStatus(currentItem.uri, status);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void error(String message) {
        // The player is released and stopped, but stopSelf is not called, so the service keeps
        // running for its bound screens.
        releasePlayer();
        setState(PlayerState.Stopped);
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcasts.sendBroadcast(intent);
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // Playing enters the foreground; Preparing changes neither foreground nor cache status;
        // Paused leaves the foreground but keeps the notification; Stopped removes it.
        if (newState == PlayerState.Playing) {
            startForeground(R.id.audio_player_notification, buildNotification());
            // The cache record tells streamed playback apart from playback of a local copy.
            setCacheStatus(streaming ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
        }
        else if (newState != PlayerState.Preparing) {
            stopForeground(newState == PlayerState.Stopped);
            setCacheStatus(newState == PlayerState.Paused ? CacheItem.Status.PAUSED : CacheItem.Status.STOPPED);
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        // Each state broadcast also carries the player type from the last start intent.
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType.ordinal());
        broadcasts.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
        broadcasts.sendBroadcast(intent);
    }

    private static Intent broadcast(String event) {
        Intent intent = new Intent(BROADCAST + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** The playing notification; it opens the screen that owns the playlist. */
    private Notification buildNotification() {
        Intent open = new Intent();
        if (playlist != null && playlist.ownerClass != null) {
            // Without an owner class, the intent names no screen to open.
            open.setClassName(this, playlist.ownerClass);
        }
        open.putExtra("fromNotification", true);
        // FLAG_IMMUTABLE is only defined from API 23, so older versions add no flag.
        int immutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        return new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(nowPlayingText)
            .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | immutable))
            .setOngoing(true)
            .build();
    }
}
