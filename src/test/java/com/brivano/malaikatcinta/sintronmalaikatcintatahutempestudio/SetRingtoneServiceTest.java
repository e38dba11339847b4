/*
 * Tests SetRingtoneService under Robolectric by having it take a track from the local stub media
 * server for each kind of sound. The service should copy the track into the matching public
 * folder, flag it in the media store and make it the default for that type. It answers with one
 * local broadcast: RINGTONE_SET with the sound's URI, or ERROR with a message. Before each test,
 * storage is mounted and a FakeMediaStore from install() is set up. set() then starts the service
 * and lets the ServiceRunner deliver the start and run the main looper until an answer arrives.
 */
package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance for each test, so each test gets its own runner, and with
     * it a fresh LocalBroadcastManager that records only the success and error actions.
     */
    private final ServiceRunner runner = new ServiceRunner().listen(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
    private FakeMediaStore mediaStore;

    @Before
    public void mountTheStorage() throws Exception {
        // Starts the stub server on its first use; later tests find it already listening.
        StubServer.ensureRunning();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mediaStore = FakeMediaStore.install();
    }

    private Intent set(String uri, int type) throws Exception {
        // The first test calls set three times, so clearing the list first makes broadcasts.get(0)
        // this call's own answer.
        runner.broadcasts.clear();
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem("Evening", "", uri, AudioItem.TrackType.FILE));
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        app.startService(intent);
        // Robolectric only records the start request; waitFor hands it to the service and runs the
        // looper, for up to 20 s, until a broadcast comes.
        runner.waitFor(() -> !runner.broadcasts.isEmpty());
        return runner.broadcasts.get(0);
    }

    @Test
    public void eachKindOfSoundIsCopiedRegisteredAndSet() throws Exception {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < types.length; i++) {
            Intent result = set(StubServer.BASE + "media/evening-talk.ogg", types[i]);
            assertEquals(PREFIX + "RINGTONE_SET", result.getAction());
            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "evening-talk.ogg");
            // The copy must match the size of the file the stub server sends from stubs/media, so
            // the whole track was downloaded.
            assertEquals(new File("stubs/media/evening-talk.ogg").length(), copy.length());
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            assertNotNull(sound);
            assertEquals(result.getStringExtra(PREFIX + "SOUND_URI"), sound.toString());
            // This expects row i of the fake store to belong to the i-th sound, with the flag
            // column at index i set; the columns are listed in the same order as types.
            assertEquals(Boolean.TRUE, mediaStore.rows.get(i).getAsBoolean(new String[] {
                MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM}[i]));
        }
    }

    @Test
    public void aTrackThatCantBeCopiedIsAnError() throws Exception {
        Intent result = set(StubServer.BASE + "media/missing.ogg", RingtoneManager.TYPE_ALARM);
        assertEquals(PREFIX + "ERROR", result.getAction());
        // The stub server answers a file it doesn't have with 404, so that status is expected in
        // the error message.
        assertTrue(result.getStringExtra(PREFIX + "ERROR_MESSAGE").contains("404"));
    }
}
