/*
 * Tests the app's tasks that fetch track information. ShoutcastInfoTask is checked against the
 * stub server's live stream. AssetInfoTask and LocalFileInfoTask read metadata, and their results
 * come from metadata seeded in Robolectric's MediaMetadataRetriever shadow. Each listener stores
 * what it gets in fields and sets reported. The ServiceRunner's waitFor runs the main looper until
 * reported turns true, so a result posted to the main thread gets delivered.
 */
package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Used only for waitFor's looper loop; this test registers no broadcast receivers.
     */
    private final ServiceRunner runner = new ServiceRunner();
    private LoadResult result;
    private String errorUrl;
    private int errorCode;
    private boolean reported;
    private TrackInfo info;

    /**
     * Both callbacks set reported, so one wait covers success and failure alike.
     */
    private final ShoutcastInfoTask.ResultListener shoutcastListener = new ShoutcastInfoTask.ResultListener() {
        @Override
        public void onResult(LoadResult loaded) {
            result = loaded;
            reported = true;
        }

        @Override
        public void onError(String url, int code) {
            errorUrl = url;
            errorCode = code;
            reported = true;
        }
    };

    private final TrackInfoListener trackInfoListener = new TrackInfoListener() {
        @Override
        public void onTrackInfo(TrackInfo loaded) {
            info = loaded;
            reported = true;
        }
    };

    @Before
    public void startTheStub() throws Exception {
        StubServer.ensureRunning();
    }

    private LoadResult lookUp(String streamUrl) throws Exception {
        // Only reported and result are reset; errorUrl and errorCode keep older values, so read
        // them only after a lookup returned null.
        reported = false;
        result = null;
        new ShoutcastInfoTask(shoutcastListener).execute(streamUrl);
        runner.waitFor(() -> reported);
        return result;
    }

    @Test
    public void aShoutcastLookupCountsTheListenersReallyConnected() throws Exception {
        InputStream listening = new URL(StubServer.BASE + "live").openStream();
        // read blocks until the first chunk arrives, and the server sends chunks only to listeners
        // it has already added. After this, the lookup is sure to count this connection.
        listening.read(new byte[1024]);
        LoadResult withListener = lookUp(StubServer.BASE + "live");
        listening.close();
        // At least one, not exactly one, because other connections to the shared stub server may
        // still be open.
        assertTrue(withListener.currentListeners >= 1 && withListener.uniqueListeners >= 1);
        assertTrue(withListener.peakListeners >= withListener.currentListeners);
        // 32 and 128 are the stub server's defaults when its environment settings are unset.
        assertEquals(32, withListener.maxListeners);
        assertEquals(128, withListener.bitrate);
        assertEquals(1, withListener.online);
        // The server makes the title from the playing file's name, so "evening-talk.ogg" becomes
        // "evening talk"; either stub file ends in "talk".
        assertTrue(withListener.getSongTitle().endsWith("talk"));

        // The server drops a listener only when a write to it fails, which can come a chunk or
        // more after the close, so this polls for up to 5 s.
        long end = System.currentTimeMillis() + 5000;
        LoadResult afterwards;
        do {
            Thread.sleep(200);
            afterwards = lookUp(StubServer.BASE + "live");
        } while (afterwards.currentListeners != withListener.currentListeners - 1 && System.currentTimeMillis() < end);
        assertEquals(withListener.currentListeners - 1, afterwards.currentListeners);
    }

    @Test
    public void aPageThatIsNotAStatusPageOrNoServerGivesItsErrorCode() throws Exception {
        String notShoutcast = StubServer.BASE + "media/evening-talk.ogg";
        // An audio file is a page that gives no status line.
        assertNull(lookUp(notShoutcast));
        assertEquals(notShoutcast, errorUrl);
        assertEquals(ShoutcastInfoTask.ERROR_NO_BODY, errorCode);

        // Port 9 on the loopback address is expected to have no listener, so the connection is
        // refused.
        assertNull(lookUp("http://127.0.0.1:9/live"));
        assertEquals(ShoutcastInfoTask.ERROR_UNREACHABLE, errorCode);
    }

    @Test
    public void anAssetsMetadataIsReadFromItsFileDescriptor() throws Exception {
        // The shadow keys a descriptor source by this transform, so a descriptor read from offset
        // 0 looks up "asset-at-0", the key the metadata below is seeded under.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset-at-" + offset);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset-at-0"),
            MediaMetadataRetriever.METADATA_KEY_ARTIST, "Chime Band");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset-at-0"),
            MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // The file's contents are never parsed; it only supplies a real descriptor to wrap.
        File file = new File("stubs/media/evening-talk.ogg");
        new AssetInfoTask(trackInfoListener).execute(new AssetFileDescriptor(
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length()));
        runner.waitFor(() -> reported);
        assertEquals("Chime Band", info.artist);
        assertEquals("2024", info.year);
    }

    @Test
    public void aRemoteTracksMetadataIsReadFromItsUrl() throws Exception {
        String url = StubServer.BASE + "media/morning-talk.ogg";
        // The seeded album is found only if the task sets the retriever's source to this URL.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()),
            MediaMetadataRetriever.METADATA_KEY_ALBUM, "Talks");
        new LocalFileInfoTask(trackInfoListener).execute(url);
        runner.waitFor(() -> reported);
        assertEquals("Talks", info.album);
    }
}
