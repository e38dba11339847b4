/*
 * Tests the save and load round trip of Playlist.PlaylistLoader through the app's private files. A
 * loader built on a playlist saves it. An empty loader first reads a file with load(context, name)
 * and then hands the playlist over with load(context), so the two calls must come in that order. A
 * missing file throws FileNotFoundException, damaged JSON throws a plain IOException, and both
 * leave hasFailed true.
 */
package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistLoaderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aSavedPlaylistLoadsBackWithItsSaveTime() throws IOException {
        Playlist playlist = PlaylistTest.threeTracks("id");
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(1);
        // Taken before the save, so the check below brackets loadedAtMillis between the start of
        // the save and the end of the load.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(context, "list.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "list.json");
        Playlist loaded = loader.load(context);
        // isEqualTo is paired with separate checks of repeat mode and current index, so those must
        // also survive the file round trip.
        assertTrue(loaded.isEqualTo(playlist));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(loader.loadedAtMillis >= before && loader.loadedAtMillis <= System.currentTimeMillis());
    }

    @Test
    public void aMissingFileIsFileNotFound() throws IOException {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.load(context, "missing.json");
            fail();
        }
        catch (FileNotFoundException expected) {
            assertTrue(loader.hasFailed());
        }
    }

    @Test
    public void aDamagedFileIsAnIoError() throws IOException {
        OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
        // A truncated JSON object, with the items key opened but given no value, so parsing fails
        // after the file opened fine.
        out.write("{\"items\":".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.load(context, "bad.json");
            fail();
        }
        catch (FileNotFoundException unexpected) {
            fail();
        }
        catch (IOException expected) {
            assertTrue(loader.hasFailed());
        }
    }
}
