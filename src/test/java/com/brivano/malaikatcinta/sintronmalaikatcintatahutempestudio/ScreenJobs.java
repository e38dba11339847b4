/*
 * Shared Robolectric tests for every audio screen. A subclass gives the activity class, its
 * toolbar title and its playlist manager's status, and launch starts that screen through Device
 * before each test. settle repeatedly delivers queued service starts and idles the main looper, so
 * chains of intents, broadcasts and UI posts finish before assertions. Rows are laid out by row,
 * context actions are chosen by menu group through pick, options items go through the activity
 * shadow, and results are read from device.player, device.cache and the recorded broadcasts.
 */
package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of an audio screen, each run through the screen as the launcher starts it. Each
 * screen's test names its screen and what its toolbar says.
 */
public abstract class ScreenJobs {
    static final String PREFIX = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.";
    /**
     * The feed episode shown at row 2; the cache test keys its download, progress and flag on this
     * uri.
     */
    static final String EPISODE = StubServer.BASE + "media/evening-talk.ogg";

    /**
     * Created fresh by launch before each test, together with the fields below.
     */
    private Device device;
    private ActivityController<? extends AndromoActivity> controller;
    private AndromoActivity screen;
    private RecyclerView list;

    abstract Class<? extends AndromoActivity> screenClass();

    abstract String title();

    /** The status of the screen's playlist manager; null for a screen whose playlist has no feed. */
    abstract PlaylistStatus managerStatus();

    @Before
    public void launch() throws Exception {
        // The device records these two broadcasts, so tests can wait for a ringtone to be set or a
        // download to finish.
        device = new Device(PREFIX + "SetRingtoneService.RINGTONE_SET", PREFIX + "AudioCache.broadcast.DOWNLOADED");
        controller = device.launch(screenClass());
        screen = controller.get();
        list = (RecyclerView)screen.findViewById(R.id.recycler);
        // The playlist can arrive after the activity is created, so the test waits for the adapter
        // to exist and hold all four tracks.
        device.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        settle();
    }

    private void settle() throws Exception {
        // One round's work can queue more starts or looper posts, so five rounds leave room for
        // such chains; a longer chain would still be pending afterwards.
        for (int i = 0; i < 5; i++) {
            device.runner.deliverStarts();
            ShadowLooper.idleMainLooper();
        }
    }

    private View row(int position) {
        // A 1600 pixel height makes all four rows get laid out; with a shorter list row 3 could
        // have no view holder and the lookup below would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView)screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        settle();
    }

    /** Opens a row's context menu and picks the item of the group, as a long press and a tap do. */
    private boolean contextAction(int position, int group) throws Exception {
        // found is false when the row's menu has no item in that group, which lets tests show that
        // an action is absent.
        boolean found = pick(position, group);
        settle();
        return found;
    }

    private boolean pick(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Only the first item in the group is picked, and onContextItemSelected is called
            // directly, as the tap on it would.
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                return true;
            }
        }
        return false;
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        settle();
    }

    private Intent lastSent() {
        // getNextStartedActivity takes the intent off the queue, so each call checks the next
        // share that was started.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, chooser.getAction());
        return chooser;
    }

    @Test
    public void opensWithItsTitleTrackListAndControls() {
        assertEquals(title(), screen.getSupportActionBar().getTitle());
        // Before anything plays, the title reads "No track" and play is showing instead of pause.
        assertEquals("No track", text(R.id.track_title));
        assertEquals("Chime", ((TextView)row(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("evening talk", ((TextView)row(2).findViewById(android.R.id.text1)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void aTappedTrackOrPlayStartsThePlayer() throws Exception {
        row(0).performClick();
        settle();
        assertEquals(AudioService.PlayerState.Playing, device.player.getState());
        assertEquals("Chime", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // The row of the playing track is marked as activated.
        assertTrue(row(0).isActivated());

        click(R.id.pause);
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, device.player.getState());
        assertEquals("Chime", device.player.getCurrentItem().title);
    }

    @Test
    public void theControlsPauseStepAndStop() throws Exception {
        // Row 2 is the evening talk; next moves to the morning talk at row 3, and two previous
        // steps reach the stream at row 1.
        row(2).performClick();
        settle();
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, device.player.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals("morning talk", device.player.getCurrentItem().title);
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Stub Radio", device.player.getCurrentItem().title);
        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, device.player.getState());
        // Stopping resets the elapsed time display to zero.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void theSeekBarMovesThePlayer() throws Exception {
        row(2).performClick();
        settle();
        SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
        assertEquals(3000, seekBar.getMax());
        // fromUser is true, as in a drag; 1500 ms shows as "0:01" because the display drops the
        // part of a second.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        settle();
        assertEquals(1500, device.player.getPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFollowTheButtonsAndMenusAndAreRemembered() throws Exception {
        // The first shuffle press turns shuffle on; the repeat button steps from off to one track,
        // then to all tracks.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, device.player.getRepeatMode());
        // The menus then turn repeat off, shuffle off and repeat single, in that order.
        menu(R.id.repeat_mode_off);
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, device.player.getPlaylistMode());

        // A second launch of the same screen must come back with the last repeat mode; it waits
        // for the playlist, since the player reports modes once it has one.
        controller.pause().stop().destroy();
        AndromoActivity again = device.launch(screenClass()).get();
        settle();
        device.waitFor(() -> device.player.getPlaylist() != null);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, device.player.getRepeatMode());
        assertFalse(again.isFinishing());
    }

    @Test
    public void shareSendsTheCurrentOrTheSelectedTrack() throws Exception {
        // With nothing chosen, share sends only the app's title; once the stream plays it adds the
        // stream's title and uri.
        menu(R.id.share);
        assertEquals("Listening to Malaikat Cinta", lastSent().getStringExtra(Intent.EXTRA_TEXT));
        row(1).performClick();
        settle();
        menu(R.id.share);
        assertEquals("Listening to Stub Radio " + StubServer.BASE + "live", lastSent().getStringExtra(Intent.EXTRA_TEXT));
        // Group 4 on row 3 shares that row's track even though another one is playing.
        contextAction(3, 4);
        String shared = lastSent().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.startsWith("Listening to morning talk"));
        assertTrue(shared, shared.endsWith(" " + StubServer.BASE + "media/morning-talk.ogg"));
    }

    private String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null until the latest dialog is a showing AlertDialog whose view with this id is
        // visible, so waitFor can poll until the info has arrived.
        TextView view = dialog instanceof AlertDialog && dialog.isShowing() ? (TextView)dialog.findViewById(id) : null;
        return view != null && view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoShowsAFilesMetadataOrAStreamsStatus() throws Exception {
        // Metadata is registered for the asset data source, so the first track's info can show an
        // artist.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST,
            "Chime Band");
        // Group 6 opens track info, and the artist only appears after its metadata is read, hence
        // the wait.
        contextAction(0, 6);
        device.waitFor(() -> dialogText(R.id.artist_text) != null);
        assertEquals("Chime", dialogText(R.id.title_text));
        assertEquals("Chime Band", dialogText(R.id.artist_text));
        ShadowDialog.getLatestDialog().dismiss();
        // Robolectric prepares a managed dialog only when it creates it, not on each show as Android does.
        screen.removeDialog(2);

        // For the stream row, the dialog shows the server's status text instead of file metadata.
        contextAction(1, 6);
        device.waitFor(() -> dialogText(R.id.shoutcast_text) != null);
        assertTrue(dialogText(R.id.shoutcast_text).contains("Maximum listeners: 32"));
        assertTrue(dialogText(R.id.title_text).startsWith("Stub Radio"));
    }

    @Test
    public void trackInfoPendingOverARotationShowsOnceTheScreenIsBack() throws Exception {
        // pick without settle leaves the info request pending while state is saved and the screen
        // is destroyed.
        assertTrue(pick(0, 6));
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        // The new screen waits for its manager to load its playlist. Android creates and prepares the progress dialog
        // again meanwhile, as showDialog does here.
        Robolectric.buildActivity(screenClass(), screen.getIntent()).setup(state).get().showDialog(3);
        device.waitFor(() -> dialogText(R.id.title_text) != null);
        assertEquals("Chime", dialogText(R.id.title_text));
    }

    /** The user's answer on the system's "modify system settings" page. */
    private void allowWritingSettings(int mode) {
        // Sets the app op that Settings.System.canWrite reads, standing in for the switch on that
        // page.
        shadowOf((AppOpsManager)screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
            android.os.Process.myUid(), screen.getPackageName(), mode);
    }

    @Test
    public void aTrackBecomesTheRingtoneNotificationOrAlarmSoundAfterThePrompts() throws Exception {
        // With writing refused, group 1 on row 0 first shows a prompt, and its positive button
        // opens the system page for writing settings.
        allowWritingSettings(AppOpsManager.MODE_ERRORED);
        assertFalse(Settings.System.canWrite(screen));
        contextAction(0, 1);
        AlertDialog prompt = (AlertDialog)ShadowDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        allowWritingSettings(AppOpsManager.MODE_ALLOWED);
        // Coming back from that page with writing now allowed makes the screen ask for storage
        // permission next.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // Granting the permission and delivering the result lets the ringtone be set; the test
        // waits for the service's RINGTONE_SET broadcast.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        device.waitFor(() -> device.runner.received(PREFIX + "SetRingtoneService.RINGTONE_SET"));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        // Clearing before each request makes each wait end on a new broadcast rather than the one
        // before.
        device.runner.broadcasts.clear();
        contextAction(0, 2);
        device.waitFor(() -> device.runner.received(PREFIX + "SetRingtoneService.RINGTONE_SET"));
        device.runner.broadcasts.clear();
        contextAction(0, 3);
        device.waitFor(() -> device.runner.received(PREFIX + "SetRingtoneService.RINGTONE_SET"));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

        // Group 3 on the live stream row is refused with a toast instead of setting the alarm
        // sound.
        contextAction(1, 3);
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        // Rebuilding the options menu before reading the toolbar makes the refresh item present or
        // absent as the screen has decided.
        screen.invalidateOptionsMenu();
        settle();
        MenuItem refresh = ((Toolbar)screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // A screen whose playlist has no feed has no refresh item.
        if (managerStatus() == null) {
            assertNull(refresh);
            return;
        }
        assertNotNull(refresh);
        // The action name uses the screen class's simple name, the same prefix its manager answers
        // to.
        String expand = PREFIX + screenClass().getSimpleName() + ".PlaylistManager.action.EXPAND";
        int expansions = countStarts(expand);
        menu(R.id.refresh);
        // The refresh counts as done once one more EXPAND start has been seen and the manager
        // reports SAVED; the list then still holds four tracks.
        device.waitFor(() -> countStarts(expand) == expansions + 1 && managerStatus() == PlaylistStatus.SAVED);
        assertEquals(4, list.getAdapter().getItemCount());
    }

    private int countStarts(String action) {
        int count = 0;
        for (Intent intent : device.runner.started) {
            count += action.equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void theCacheActionsDownloadPlayPauseStopResetAndDelete() throws Exception {
        // Row 1 is the live stream, whose menu has no group 12 item, so pick returns false.
        assertFalse(contextAction(1, 12));
        contextAction(2, 12);
        // Group 12 on row 2 starts the download; it counts as done once the cache flags the
        // episode, and the local file must then exist.
        device.waitFor(() -> device.cache.getItem(EPISODE).flagged);
        File download = new File(device.cache.getLocalPath(EPISODE));
        assertTrue(download.exists());

        // Group 14 plays from the local file, so the player is not streaming.
        contextAction(2, 14);
        assertEquals(AudioService.PlayerState.Playing, device.player.getState());
        assertFalse(device.player.isStreaming());
        contextAction(2, 16);
        assertEquals(AudioService.PlayerState.Paused, device.player.getState());
        // Group 18 resets the saved progress to 0, 17 stops the player and 19 deletes the
        // downloaded file.
        contextAction(2, 18);
        assertEquals(0, device.cache.getItem(EPISODE).progress);
        contextAction(2, 17);
        assertEquals(AudioService.PlayerState.Stopped, device.player.getState());
        contextAction(2, 19);
        device.waitFor(() -> !download.exists());

        // Group 11 on row 3 plays the morning talk, which has not been downloaded.
        contextAction(3, 11);
        device.waitFor(() -> device.player.getState() == AudioService.PlayerState.Playing);
        assertEquals("morning talk", device.player.getCurrentItem().title);

        // Picking 13 straight after 12 without settling catches the new download while it runs;
        // after settling exactly one FileDownloader cancel start must have been sent.
        assertTrue(pick(2, 12));
        assertTrue(pick(2, 13));
        settle();
        assertEquals(1, countStarts(PREFIX + "FileDownloader.action.CANCEL"));
    }
}
