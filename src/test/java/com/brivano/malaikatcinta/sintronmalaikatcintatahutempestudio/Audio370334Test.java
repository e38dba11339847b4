/*
 * Runs the Audio370334 screen on a simulated Device, starting it from its launcher entry and
 * waiting until its list holds two rows: an asset chime at position 0 and the stream "Stub Radio"
 * at 1. Its playlist manager's work is checked by counting the intents that the device's
 * ServiceRunner recorded, per action (LOAD, EXPAND, SAVE). The row helper lays the list out so
 * that row views exist. trackInfo reads fields from whichever track-info dialog is showing, and
 * showTrackInfo opens that dialog through the row's single context-menu entry. The tests cover the
 * title and saving, a tapped track playing, the track-info dialog, an unreachable stream, and
 * refresh.
 */
package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio370334Test {
    /**
     * Prefix of the playlist manager's intent actions; tests append a name, e.g. ACTION + "LOAD".
     */
    private static final String ACTION = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.Audio370334.PlaylistManager.action.";

    private Device device;
    private ActivityController<Audio370334> controller;
    private Audio370334 screen;
    private RecyclerView list;

    @Before
    public void launch() throws Exception {
        device = new Device();
        controller = device.launch(Audio370334.class);
        screen = controller.get();
        list = (RecyclerView)screen.findViewById(R.id.recycler);
        // The playlist arrives asynchronously, so each test starts only after both rows exist;
        // positions 0 and 1 are assumed everywhere below.
        device.waitFor(() -> list.getAdapter().getItemCount() == 2);
    }

    /**
     * RecyclerView creates view holders only during layout, so the list is measured and laid out
     * at a fixed 480x800 first; without it, findViewHolderForAdapterPosition would return null.
     */
    private View row(int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Counts every recorded start with this action, so a repeated start shows up as 2 rather than
     * staying hidden.
     */
    private int starts(String action) {
        int count = 0;
        for (Intent intent : device.runner.started) {
            count += action.equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    private String trackInfo(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Yields null while no AlertDialog is showing, so waitFor can poll until the dialog
        // appears.
        TextView view = dialog instanceof AlertDialog && dialog.isShowing() ? (TextView)dialog.findViewById(id) : null;
        // A hidden field also gives null, so asserting null means the field is absent or not
        // visible.
        return view != null && view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Builds the row's context menu, requires exactly one item in group 6, and passes it to
     * onContextItemSelected as if the user had picked it.
     */
    private void showTrackInfo(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        assertEquals(1, menu.size());
        MenuItem item = menu.getItem(0);
        assertEquals(6, item.getGroupId());
        screen.onContextItemSelected(item);
    }

    @Test
    public void opensWithItsPlaylistExpandedAndSavedByItsManager() throws Exception {
        assertEquals("Malaikat Cinta Chimes", screen.getSupportActionBar().getTitle());
        assertEquals(1, starts(ACTION + "LOAD"));
        assertEquals(1, starts(ACTION + "EXPAND"));
        // Waits for the expanded playlist to be written to the app's file directory.
        device.waitFor(() -> screen.getFileStreamPath("Audio370334_playlist.json").exists());
        assertEquals("Stub Radio", ((TextView)row(1).findViewById(android.R.id.text1)).getText().toString());

        // Tearing the screen down must send exactly one SAVE. A relaunch then shows two rows again
        // while the EXPAND count stays at 1, so the saved playlist is reused instead of being
        // expanded again.
        controller.pause().stop().destroy();
        device.waitFor(() -> starts(ACTION + "SAVE") == 1);
        Audio370334 again = device.launch(Audio370334.class).get();
        RecyclerView againList = (RecyclerView)again.findViewById(R.id.recycler);
        device.waitFor(() -> againList.getAdapter().getItemCount() == 2);
        assertEquals(1, starts(ACTION + "EXPAND"));
    }

    @Test
    public void aTappedTrackPlays() throws Exception {
        row(1).performClick();
        // device.player is the AudioService that the Device created; tapping row 1 starts it
        // playing asynchronously.
        device.waitFor(() -> device.player.isPlaying());
        assertEquals("Stub Radio", device.player.getCurrentItem().title);
        // The activated state marks the row of the track that is playing.
        assertTrue(row(1).isActivated());
    }

    @Test
    public void trackInfoShowsAnAssetsMetadataAndAStreamsStatus() throws Exception {
        // Device maps every asset file descriptor to the data source "asset", so this year value
        // is what the chime's metadata reports.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        showTrackInfo(0);
        device.waitFor(() -> "2024".equals(trackInfo(R.id.year_text)));
        assertEquals("Chime", trackInfo(R.id.title_text));
        assertEquals(null, trackInfo(R.id.artist_text));
        ShadowDialog.getLatestDialog().dismiss();

        showTrackInfo(1);
        // A stream's details come from the stub server asynchronously, so the test waits for the
        // shoutcast field before reading it.
        device.waitFor(() -> trackInfo(R.id.shoutcast_text) != null);
        assertTrue(trackInfo(R.id.shoutcast_text).contains("Bitrate: 128 kbit/s"));
        assertEquals(null, trackInfo(R.id.year_text));
    }

    @Test
    public void aStreamWhoseServerCantBeReachedShowsWhatThePlaylistKnows() throws Exception {
        // Nothing answers on loopback port 9, so the shoutcast lookup fails and the listener falls
        // back to the item's own title and description.
        AudioItem stream = new AudioItem("Closed Radio", "Off the air", "http://127.0.0.1:9/live", AudioItem.TrackType.STREAM);
        new ShoutcastInfoTask(new TrackInfoResultListener(screen, stream)).execute(stream.uri);
        device.waitFor(() -> "Closed Radio".equals(trackInfo(R.id.title_text)));
        assertEquals("Off the air", trackInfo(R.id.description_text));
        assertEquals(null, trackInfo(R.id.shoutcast_text));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        // Refresh must send a second EXPAND and bring the manager's status back to SAVED. Idling
        // the main looper then lets the posted adapter update land before the row count is
        // checked.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        device.waitFor(() -> starts(ACTION + "EXPAND") == 2
            && Audio370334_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
        ShadowLooper.idleMainLooper();
        assertEquals(2, list.getAdapter().getItemCount());
    }
}
