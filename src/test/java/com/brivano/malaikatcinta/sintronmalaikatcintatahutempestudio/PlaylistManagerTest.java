/*
 * Drives each screen's playlist manager service with intents and checks the broadcasts it answers
 * with. Every action and broadcast name is PREFIX plus the screen name plus a fixed suffix, and
 * every extra name is EXTRA plus a key. listenTo must run first: it sets the screen that send,
 * request and load build names from, and the ServiceRunner that records the broadcasts. request
 * and load clear what was recorded, start the service and wait for a reply, while send only starts
 * it, so several sends can queue up before one wait.
 */
package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The package name with a trailing dot, which begins every action, broadcast and extra name
     * below.
     */
    private static final String PREFIX = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.";
    private static final String EXTRA = PREFIX + "PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced on each listenTo, so broadcasts from a screen handled earlier in the same test are
     * not seen.
     */
    private ServiceRunner runner;
    private String screen;

    @Before
    public void startTheStub() throws Exception {
        StubServer.ensureRunning();
    }

    private void listenTo(String screenName) {
        screen = screenName;
        // The screen's own broadcast prefix; the five names below are all the replies the tests
        // wait on.
        String broadcast = PREFIX + screen + ".PlaylistManager.broadcast.";
        runner = new ServiceRunner().listen(broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_NOT_LOADED",
            broadcast + "PLAYLIST_SAVED", broadcast + "PLAYLIST_EXPANDED", broadcast + "ERROR");
    }

    /** Sends a request to the screen's manager and waits for its broadcast. */
    private Intent request(Class<? extends Service> manager, String action, String expected, String... extras) throws Exception {
        // Clearing first means received and last see only replies to this request, so an earlier
        // broadcast with the same name can't end the wait.
        runner.broadcasts.clear();
        send(manager, action, extras);
        final String broadcast = PREFIX + screen + ".PlaylistManager.broadcast." + expected;
        // The wait ends only on the expected name; a different reply, such as ERROR when
        // PLAYLIST_SAVED was expected, doesn't end it.
        runner.waitFor(() -> runner.received(broadcast));
        return runner.last(broadcast);
    }

    private void send(Class<? extends Service> manager, String action, String... extras) {
        Intent intent = new Intent(PREFIX + screen + ".PlaylistManager.action." + action, null, app, manager);
        // Extras come as name and value pairs; an odd count would throw
        // ArrayIndexOutOfBoundsException at extras[i + 1].
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(EXTRA + extras[i], extras[i + 1]);
        }
        // Every EXPAND gets the Audio370332 track arrays, whichever manager it goes to, plus
        // SAVE_AFTER_EXPANDING, which is why callers wait for PLAYLIST_SAVED after an expansion.
        if ("EXPAND".equals(action)) {
            intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio370332_track_files);
            intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio370332_track_titles);
            intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio370332_track_descriptions);
            intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio370332_track_types);
            intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        }
        app.startService(intent);
    }

    /**
     * Always targets the Audio370332 manager and returns the first broadcast of any listened name,
     * so a LOADED and a NOT_LOADED reply both come back to the caller.
     */
    private Intent load(String filename, long maxAge) throws Exception {
        runner.broadcasts.clear();
        Intent intent = new Intent(PREFIX + screen + ".PlaylistManager.action.LOAD", null, app, Audio370332_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        // A file older than this many milliseconds is reported STALE rather than loaded.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        app.startService(intent);
        runner.waitFor(() -> !runner.broadcasts.isEmpty());
        return runner.broadcasts.get(0);
    }

    private static Playlist placeholder() {
        return placeholderFor("Audio370332");
    }

    @Test
    public void loadTellsAFreshFileFromAStaleOrMissingOne() throws Exception {
        listenTo("Audio370332");
        // The saved file carries the id that the LOADED broadcast must echo.
        new Playlist.PlaylistLoader(PlaylistTest.threeTracks("Audio370332/playlist")).save(app, "list.json");

        // 86400000 ms is one day, far more than the age of a file just written, so the load
        // succeeds and the status becomes FRESH.
        Intent loaded = load("list.json", 86400000L);
        assertTrue(loaded.getAction().endsWith("PLAYLIST_LOADED"));
        assertEquals("Audio370332/playlist", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audio370332_PlaylistManager.readStatus(app));
        assertEquals(3, Audio370332_PlaylistManager.getCurrentPlaylist().size());
        assertNotNull(Playlist.pending);

        // The sleep makes the file at least 5 ms old, so a 1 ms limit surely finds it stale.
        Thread.sleep(5);
        Intent stale = load("list.json", 1L);
        assertTrue(stale.getAction().endsWith("PLAYLIST_NOT_LOADED"));
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        // A missing file is reported NOT_FOUND whatever the age limit, and readStatus then returns
        // the latest status.
        Intent missing = load("missing.json", 0L);
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio370332_PlaylistManager.readStatus(app));
    }

    @Test
    public void expandFetchesTheFeedOffTheMainThreadAndSavesTheResult() throws Exception {
        listenTo("Audio370332");
        // The placeholder has no tracks; expanding the Audio370332 arrays yields four, and the
        // feed's first episode lands at index 2.
        Audio370332_PlaylistManager.setCurrentPlaylist(placeholder());
        Intent expanded = request(Audio370332_PlaylistManager.class, "EXPAND", "PLAYLIST_SAVED", "FILENAME", "expanded.json");
        assertEquals("expanded.json", expanded.getStringExtra(EXTRA + "FILENAME"));
        Playlist playlist = Audio370332_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, playlist.size());
        assertEquals("evening talk", playlist.getItem(2).title);
        assertEquals(PlaylistStatus.SAVED, Audio370332_PlaylistManager.readStatus(app));

        // Reading the file back proves PLAYLIST_SAVED came after the expanded playlist had been
        // written.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "expanded.json");
        assertTrue(loader.load(app).isEqualTo(playlist));
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsWhyItCant() throws Exception {
        listenTo("Audio370332");
        Audio370332_PlaylistManager.setCurrentPlaylist(PlaylistTest.threeTracks("Audio370332/playlist"));
        request(Audio370332_PlaylistManager.class, "SAVE", "PLAYLIST_SAVED", "FILENAME", "saved.json");
        assertTrue(app.getFileStreamPath("saved.json").exists());

        // An empty filename can't be saved, so the manager answers ERROR with status ERROR_SAVING
        // instead of PLAYLIST_SAVED.
        Intent error = request(Audio370332_PlaylistManager.class, "SAVE", "ERROR", "FILENAME", "");
        assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aCancelledManagerExpandsNothing() throws Exception {
        Audio370332_PlaylistManager.setCurrentPlaylist(placeholder());
        cancelThenExpand("Audio370332", Audio370332_PlaylistManager.class);
        // The playlist stays empty and no file appears, so the cancelled EXPAND neither changed
        // the playlist nor saved it.
        assertEquals(0, Audio370332_PlaylistManager.getCurrentPlaylist().size());
        assertTrue(!app.getFileStreamPath("cancelled.json").exists());

        Audio370334_PlaylistManager.setCurrentPlaylist(placeholderFor("Audio370334"));
        cancelThenExpand("Audio370334", Audio370334_PlaylistManager.class);
        // This manager keeps its playlist through setLastPlaylist rather than setCurrentPlaylist.
        Audio370335_PlaylistManager.setLastPlaylist(placeholderFor("Audio370335"));
        cancelThenExpand("Audio370335", Audio370335_PlaylistManager.class);
        Audio370336_PlaylistManager.setCurrentPlaylist(placeholderFor("Audio370336"));
        cancelThenExpand("Audio370336", Audio370336_PlaylistManager.class);
        Audio370355_PlaylistManager.setCurrentPlaylist(placeholderFor("Audio370355"));
        cancelThenExpand("Audio370355", Audio370355_PlaylistManager.class);
    }

    /** After a CANCEL, an EXPAND is reported as cancelled once; a SAVE that can't be done follows, so the EXPAND is over. */
    private void cancelThenExpand(String screenName, Class<? extends Service> manager) throws Exception {
        listenTo(screenName);
        send(manager, "CANCEL");
        send(manager, "EXPAND", "FILENAME", "cancelled.json");
        send(manager, "SAVE", "FILENAME", "");
        List<String> statuses = new ArrayList<String>();
        // The statuses are rebuilt from every recorded broadcast on each poll, and the wait ends
        // once the SAVE's ERROR_SAVING is among them.
        runner.waitFor(() -> {
            statuses.clear();
            for (Intent broadcast : runner.broadcasts) {
                statuses.add(broadcast.getStringExtra(EXTRA + "STATUS"));
            }
            return statuses.contains("ERROR_SAVING");
        });
        // The screen name is the failure message, so a failure names its manager; the exact list
        // also rules out a PLAYLIST_SAVED or a second cancellation in between.
        assertEquals(screenName, Arrays.asList("CANCELLED_EXPANDING", "ERROR_SAVING"), statuses);
    }

    /** What a screen does on its first start: a LOAD that finds no file, then an EXPAND with save. */
    private void loadThenExpand(String screenName, Class<? extends Service> manager, Runnable setPlaceholder)
            throws Exception {
        listenTo(screenName);
        // Each screen gets its own file, so one manager's saved playlist doesn't answer another's
        // LOAD.
        String filename = screenName + "_playlist.json";
        Intent notLoaded = request(manager, "LOAD", "PLAYLIST_NOT_LOADED", "FILENAME", filename);
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));
        // The placeholder is set only after the failed LOAD, in the order a screen follows on
        // first start.
        setPlaceholder.run();
        request(manager, "EXPAND", "PLAYLIST_SAVED", "FILENAME", filename);
        Intent loaded = request(manager, "LOAD", "PLAYLIST_LOADED", "FILENAME", filename);
        // The id comes from the placeholder, so expanding keeps the id it was built with.
        assertEquals(screenName + "/playlist", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    private static Playlist placeholderFor(String screenName) {
        // With a null title and no expand call, build gives an empty playlist with just this id.
        return new Playlist.PlaylistExpander(screenName + "/playlist", null).build();
    }

    @Test
    public void eachOtherManagerLoadsThenExpandsAsItsScreenAsks() throws Exception {
        loadThenExpand("Audio370334", Audio370334_PlaylistManager.class,
            () -> Audio370334_PlaylistManager.setCurrentPlaylist(placeholderFor("Audio370334")));
        // Four tracks, because every EXPAND sent by send uses the same Audio370332 arrays.
        assertEquals(4, Audio370334_PlaylistManager.getCurrentPlaylist().size());
        loadThenExpand("Audio370335", Audio370335_PlaylistManager.class,
            () -> Audio370335_PlaylistManager.setLastPlaylist(placeholderFor("Audio370335")));
        assertEquals(4, Audio370335_PlaylistManager.getLastPlaylist().size());
        loadThenExpand("Audio370336", Audio370336_PlaylistManager.class,
            () -> Audio370336_PlaylistManager.setCurrentPlaylist(placeholderFor("Audio370336")));
        assertEquals(4, Audio370336_PlaylistManager.getCurrentPlaylist().size());
        loadThenExpand("Audio370355", Audio370355_PlaylistManager.class,
            () -> Audio370355_PlaylistManager.setCurrentPlaylist(placeholderFor("Audio370355")));
        assertEquals(4, Audio370355_PlaylistManager.getCurrentPlaylist().size());
    }
}
