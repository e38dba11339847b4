/*
 * Tests Playlist.PlaylistExpander, which turns four parallel arrays (files, titles, descriptions,
 * track types) into a Playlist. expand takes the arrays and returns the expander, and build then
 * gives the playlist, or null when a feed can't be fetched or the expander was cancelled. A
 * "podcast" entry is fetched from StubServer, which must be running before expand is called on it.
 */
package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistExpanderTest {
    @Test
    public void buildsOneTrackPerArrayEntry() {
        Playlist playlist = PlaylistTest.threeTracks("id");
        assertEquals(3, playlist.size());
        assertEquals("B", playlist.getItem(1).title);
        assertTrue(playlist.getItem(2).type.isLiveStream());
        assertEquals("id", playlist.id);
        assertEquals("Three", playlist.title);
    }

    @Test
    public void putsAFeedsEpisodesInItsPlace() throws Exception {
        StubServer.ensureRunning();
        // The second constructor argument becomes the playlist's title, as the first test shows
        // with "Three".
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Feed");
        // The arrays are read index by index. The podcast entry at index 1 is replaced by the
        // feed's two episodes, so two entries give 1 + 2 = 3 tracks, and the feed's episodes start
        // at the entry's position.
        Playlist playlist = expander.expand(new String[] {"a.ogg", StubServer.BASE + "feed.xml"},
            new String[] {"A", "Feed"}, new String[] {"", ""}, new String[] {"file", "podcast"}).build();
        assertEquals(3, playlist.size());
        assertEquals("evening talk", playlist.getItem(1).title);
        assertEquals(StubServer.BASE + "media/morning-talk.ogg", playlist.getItem(2).uri);
        assertEquals("media", playlist.getItem(2).artist);
        // Only the shape of the year is checked, not its value.
        assertTrue(playlist.getItem(2).year.matches("\\d{4}"));
        // After a finished build the expander is neither cancelled nor waiting on another
        // expansion.
        assertTrue(expander.isCancelled() == false && expander.hasPendingExpand() == false);
    }

    @Test
    public void anUnreachableFeedFailsTheExpansion() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Feed");
        // The test expects this address to be unreachable; the failure shows up as a null playlist
        // from build, not as an exception.
        assertNull(expander.expand(new String[] {"http://127.0.0.1:9/feed.xml"}, new String[] {"Feed"},
            new String[] {""}, new String[] {"podcast"}).build());
    }

    @Test
    public void aCancelledExpansionBuildsNothing() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Feed");
        // expand's return value is ignored here; cancelling after expand makes build return null
        // and leaves isCancelled true.
        expander.expand(new String[] {"a.ogg"}, new String[] {"A"}, new String[] {""}, new String[] {"file"});
        expander.cancel();
        assertNull(expander.build());
        assertTrue(expander.isCancelled());
    }
}
