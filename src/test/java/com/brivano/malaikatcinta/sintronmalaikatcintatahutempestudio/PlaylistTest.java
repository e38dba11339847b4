/*
 * Tests navigation and comparison on the three-track list from threeTracks, which the other
 * playlist tests also build on. next takes a trigger, COMPLETION when a track ends or MANUAL for a
 * user skip, and returns the new index, or -1 when playback should stop. repeatMode and
 * playlistMode are public fields set before navigating, and shuffle is called after switching to
 * SHUFFLE to fix the order of the round.
 */
package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Playlist.PlaylistMode;
import com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Playlist.PlaylistTrigger;
import com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Playlist.RepeatMode;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Index 0 is a bare file name, index 1 a file on the stub server and index 2 a live stream;
     * the tests across the package rely on these positions and titles.
     */
    static Playlist threeTracks(String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Three");
        return expander.expand(new String[] {"a.ogg", "http://127.0.0.1:8089/media/b.ogg", "http://127.0.0.1:8089/live"},
            new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"file", "file", "stream"}).build();
    }

    @Test
    public void repeatOffStopsAfterTheLastTrackButManualNextWraps() {
        Playlist playlist = threeTracks("p");
        // The first COMPLETION on a fresh playlist gives 0, so navigation starts from before the
        // first track.
        assertEquals(0, playlist.next(PlaylistTrigger.COMPLETION));
        assertEquals(1, playlist.next(PlaylistTrigger.COMPLETION));
        assertEquals(2, playlist.next(PlaylistTrigger.COMPLETION));
        // At the end with repeat off, COMPLETION returns -1 and leaves the current index at 2.
        assertEquals(-1, playlist.next(PlaylistTrigger.COMPLETION));
        assertEquals(2, playlist.getCurrentIndex());
        // A MANUAL next wraps from 2 to 0 even with repeat off, while previous at 0 stays at 0.
        assertEquals(0, playlist.next(PlaylistTrigger.MANUAL));
        assertEquals(0, playlist.previous());
    }

    @Test
    public void repeatOneKeepsTheTrackOnlyWhenItEnds() {
        Playlist playlist = threeTracks("p");
        playlist.repeatMode = RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        // Repeat one replays track 1 only on COMPLETION; a MANUAL next still moves on to 2.
        assertEquals(1, playlist.next(PlaylistTrigger.COMPLETION));
        assertEquals(2, playlist.next(PlaylistTrigger.MANUAL));
    }

    @Test
    public void repeatAllWrapsBothWays() {
        Playlist playlist = threeTracks("p");
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // With repeat all, COMPLETION at 2 wraps to 0 and previous at 0 wraps back to 2.
        assertEquals(0, playlist.next(PlaylistTrigger.COMPLETION));
        assertEquals(2, playlist.previous());
    }

    @Test
    public void shufflePlaysEachTrackOncePerRoundFromTheCurrentOne() {
        Playlist playlist = threeTracks("p");
        playlist.setCurrentIndex(1);
        playlist.playlistMode = PlaylistMode.SHUFFLE;
        // Shuffling after setting the index makes the round start at track 1, so the next two
        // completions give the other two tracks once each; a set of size 3 proves no repeat, and a
        // fourth completion returns -1 because repeat is off.
        playlist.shuffle();
        Set<Integer> played = new HashSet<Integer>();
        played.add(1);
        played.add(playlist.next(PlaylistTrigger.COMPLETION));
        played.add(playlist.next(PlaylistTrigger.COMPLETION));
        assertEquals(3, played.size());
        assertEquals(-1, playlist.next(PlaylistTrigger.COMPLETION));
    }

    @Test
    public void comparisonsTellIdentityContentAndOrderApart() {
        Playlist mine = threeTracks("p");
        Playlist copy = threeTracks("p");
        assertTrue(mine.isSamePlaylist(copy));
        assertTrue(mine.isEqualTo(copy));
        assertTrue(mine.sameAs(copy));
        Playlist changed = new Playlist.PlaylistExpander("p", "Three").expand(new String[] {"a.ogg"},
            new String[] {"A"}, new String[] {""}, new String[] {"file"}).build();
        // isSamePlaylist holds for a one-track list with the same id and false for another id,
        // while isEqualTo and sameAs also compare the tracks.
        assertTrue(changed.isSamePlaylist(mine));
        assertFalse(changed.isEqualTo(mine) || changed.sameAs(mine));
        assertFalse(mine.isSamePlaylist(threeTracks("other")));
        // indexOfUri matches by uri, indexOf finds an equal item taken from another playlist,
        // getItemKey(0) returns the track's file, and index 3 is past the end.
        assertEquals(2, mine.indexOfUri("http://127.0.0.1:8089/live"));
        assertEquals(1, mine.indexOf(copy.getItem(1)));
        assertEquals("a.ogg", mine.getItemKey(0));
        assertFalse(mine.isValidIndex(3));
    }
}
