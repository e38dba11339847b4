/*
 * Drives AudioService with intents through a ServiceRunner that records the player's broadcasts.
 * ShadowMediaPlayer is told that every track is 3000 ms long. Setup mounts storage, registers the
 * three stub tracks, creates AudioCacheService, binds the player, idles the main looper, and then
 * sets a three-track playlist. send starts an intent, delivers it, and idles the looper, so each
 * call returns after the player has reacted and broadcast. The tests cover the transport actions,
 * the repeat modes, playback from a cached copy, and a play request for a playlist that is not
 * loaded.
 */
package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;

import com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.AudioService.PlayerState;
import com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Playlist.RepeatMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by the player's broadcasts and extras.
     */
    static final String PREFIX = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.";
    static final String[] TRACKS = {StubServer.BASE + "media/a.ogg", StubServer.BASE + "media/b.ogg", StubServer.BASE + "media/c.ogg"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceRunner runner = new ServiceRunner().listen(PREFIX + "broadcast.STATE_CHANGED",
        PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED", PREFIX + "broadcast.TRACK_CHANGED",
        PREFIX + "broadcast.POSITION_CHANGED", PREFIX + "broadcast.ERROR");
    private AudioCacheService cache;
    private AudioService player;
    private Playlist playlist;

    /** Registers what the device knows of each track: three seconds of audio. */
    static void registerMedia(String... sources) {
        for (String source : sources) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
    }

    /**
     * The arrays are read index by index, so track i gets URI TRACKS[i], title "A", "B" or "C", an
     * empty description and type "file".
     */
    static Playlist threeRemoteTracks() {
        return new Playlist.PlaylistExpander("player-test", "Three").expand(TRACKS,
            new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"file", "file", "file"}).build();
    }

    @Before
    @SuppressWarnings("unchecked")
    public void startThePlayer() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        registerMedia(TRACKS);
        cache = runner.service(AudioCacheService.class);
        player = ((ServiceBinder<AudioService>)runner.service(AudioService.class).onBind(new Intent())).serviceRef.get();
        // Idling lets work posted while the services start finish before the playlist is set.
        ShadowLooper.idleMainLooper();
        playlist = threeRemoteTracks();
        player.setPlaylist(playlist);
    }

    /**
     * A negative index leaves out TRACK_INDEX; pause, next, previous and stop pass -1.
     */
    private void send(String action, int trackIndex) throws Exception {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
        }
        app.startService(intent);
        runner.deliverStarts();
        // Idling runs the shadow player's callbacks and the resulting broadcasts before the caller
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    private String lastState() {
        // Reads the STATE extra of the latest STATE_CHANGED broadcast, e.g. "Playing".
        return runner.last(PREFIX + "broadcast.STATE_CHANGED").getStringExtra(PREFIX + "extra.STATE");
    }

    @Test
    public void playPauseNextPreviousAndStopWorkThroughTheServicesIntents() throws Exception {
        // Index 1 is "B", which also becomes the now-playing text.
        send(player.getPlayAction(), 1);
        assertEquals(PlayerState.Playing, player.getState());
        assertEquals("Playing", lastState());
        assertEquals("B", runner.last(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT"));
        assertTrue(runner.received(PREFIX + "broadcast.TRACK_CHANGED"));
        assertNotNull(shadowOf(player).getLastForegroundNotification());
        assertEquals(3000, player.getDuration());

        send(player.getPauseAction(), -1);
        assertEquals("Paused", lastState());
        assertTrue(player.isPaused() && player.isPrepared());
        send(player.getPlayAction(), 1);
        assertEquals(PlayerState.Playing, player.getState());

        send(player.getNextAction(), -1);
        assertEquals("C", player.getCurrentItem().title);
        // From "C" at index 2, two previous steps reach "A" at index 0.
        send(player.getPrevAction(), -1);
        send(player.getPrevAction(), -1);
        assertEquals("A", player.getCurrentItem().title);
        assertEquals(0, playlist.getCurrentIndex());

        // Seeking to 1500 ms is reported back in the SEEK_POSITION extra of POSITION_CHANGED.
        player.seekTo(1500);
        ShadowLooper.idleMainLooper();
        assertEquals(1500, runner.last(PREFIX + "broadcast.POSITION_CHANGED").getIntExtra(PREFIX + "extra.SEEK_POSITION", 0));

        // Stop clears the now-playing text, reports position -1 and marks the playlist Stopped.
        send(player.getStopAction(), -1);
        assertEquals("Stopped", lastState());
        assertEquals("", player.getNowPlayingText());
        assertEquals(-1, player.getPosition());
        assertEquals(PlayerState.Stopped, playlist.playerState);
    }

    private void finishTrack() {
        // 3100 ms is just past the 3000-ms duration, so the current track completes.
        ShadowLooper.idleMainLooper(3100, TimeUnit.MILLISECONDS);
    }

    @Test
    public void aFinishedTrackMovesOnUnderEachRepeatMode() throws Exception {
        // The last track, index 2, ends with the default mode and playback stops.
        send(player.getPlayAction(), 2);
        finishTrack();
        assertEquals(PlayerState.Stopped, player.getState());

        // ONE_TRACK replays index 1 after it ends.
        player.setRepeatMode(RepeatMode.ONE_TRACK);
        send(player.getPlayAction(), 1);
        finishTrack();
        assertEquals(PlayerState.Playing, player.getState());
        assertEquals(1, playlist.getCurrentIndex());

        // ALL_TRACKS wraps from index 2 back to 0.
        player.setRepeatMode(RepeatMode.ALL_TRACKS);
        send(player.getPlayAction(), 2);
        finishTrack();
        assertEquals(PlayerState.Playing, player.getState());
        assertEquals(0, playlist.getCurrentIndex());

        // With OFF, index 0 finishing moves on to index 1, whereas the last track ending stops, as
        // above.
        player.setRepeatMode(RepeatMode.OFF);
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void aDownloadedTrackPlaysFromItsCachedCopyAndKeepsItsPosition() throws Exception {
        // Builds a cached copy by hand: an empty file at the generated path, recorded as the
        // track's local path and flagged. The remote URL is made to throw, so the test passes only
        // if the player uses the local copy.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        cache.setCurrentFile("audio_cache.dat");
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        String path = map.generatePath(TRACKS[0]);
        new File(path).getParentFile().mkdirs();
        new FileOutputStream(path).close();
        map.setLocalPath(TRACKS[0], path);
        cache.setItemFlag(TRACKS[0], true);
        ShadowMediaPlayer.addException(DataSource.toDataSource(TRACKS[0]), new IllegalStateException("not the cached copy"));
        registerMedia(path);

        send(player.getPlayAction(), 0);
        assertEquals(PlayerState.Playing, player.getState());
        // Playing from the cached copy means the player is not streaming.
        assertFalse(player.isStreaming());

        // After 1000 ms and a pause, the cache item holds progress 1000, and a stop followed by
        // play resumes from there.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        send(player.getPauseAction(), -1);
        assertEquals(1000, cache.getItem(TRACKS[0]).progress);
        send(player.getStopAction(), -1);
        send(player.getPlayAction(), 0);
        assertEquals(1000, player.getPosition());
    }

    @Test
    public void aPlayRequestForAnotherPlaylistHasItLoadedAndPlaysItWhenItArrives() throws Exception {
        // The request names playlist "another", plus a PendingIntent that asks
        // Audio370332_PlaylistManager to load "another.json".
        Intent play = new Intent(player.getPlayAction(), null, app, AudioService.class);
        play.putExtra(PREFIX + "extra.TRACK_INDEX", 2);
        play.putExtra(PREFIX + "extra.PLAYLIST_ID", "another");
        play.putExtra(PREFIX + "extra.TITLE", "C of another");
        play.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
            Audio370332_PlaylistManager.createLoadIntent(app, "another.json"), PendingIntent.FLAG_IMMUTABLE));
        app.startService(play);
        runner.deliverStarts();
        // Until the playlist arrives, the player shows the requested title and stays Stopped; the
        // last intent it started goes to the playlist manager.
        assertEquals("C of another", player.getNowPlayingText());
        assertEquals(PlayerState.Stopped, player.getState());
        assertEquals(Audio370332_PlaylistManager.class.getName(),
            runner.started.get(runner.started.size() - 1).getComponent().getClassName());

        Playlist another = new Playlist.PlaylistExpander("another", "Another").expand(TRACKS,
            new String[] {"A", "B", "C of another"}, new String[] {"", "", ""}, new String[] {"file", "file", "file"}).build();
        // Once the playlist is delivered, it becomes current and playback starts at the requested
        // index 2.
        AudioService.onPlaylistLoaded(another);
        ShadowLooper.idleMainLooper();
        assertEquals(another, player.getPlaylist());
        assertEquals(PlayerState.Playing, player.getState());
        assertEquals(2, another.getCurrentIndex());
    }
}
