/*
 * Handles each request on IntentService's worker thread. onHandleIntent reads the track, the asset
 * folder and the sound type from extras named with PREFIX, then has copy write the file. It
 * describes the copy to the media store and makes the new row's URI the default for that type. The
 * copy has to exist first, because the media store row points at the file's path. Success and
 * failure both end in a single local broadcast in the default category; a failure swaps in a new
 * intent whose only extra is the message.
 */
package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it (an asset or a
 * remote file) into the shared folder for that kind of sound, registers the copy with the media
 * store, and sets it with {@link RingtoneManager}. Broadcasts RINGTONE_SET, or ERROR with a
 * message.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Any request without a type is treated as a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            File copy = copy(item, folder, type);
            String name = copy.getName();
            // With no dot in the name, lastIndexOf gives -1, so the whole name becomes the
            // extension; for "beep" that is "beep".
            String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
            // When MimeTypeMap knows the extension its type is used; otherwise the type is built
            // from it, so "ogg" gives "audio/ogg".
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/" + extension);
            // Exactly one of the three flags is true for the three known types; for any other type
            // all three are false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            Uri table = MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath());
            // An earlier row for the same path is removed first, so setting the same track again
            // leaves one row instead of two.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {copy.getAbsolutePath()});
            Uri sound = resolver.insert(table, values);
            // A null URI is turned into an IOException so that it ends in the ERROR broadcast like
            // any other failure.
            if (sound == null) {
                throw new IOException("the media store did not take " + copy);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result.putExtra(PREFIX + "RINGTONE_TYPE", type);
            result.putExtra(PREFIX + "SOUND_URI", sound.toString());
        }
        catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = new Intent(PREFIX + "ERROR");
            // Some exceptions have no message, so the exception's toString stands in the extra
            // instead.
            result.putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Copies the track into the shared folder for the kind of sound and returns the copy. */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm is written to the ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
            : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File target = new File(Environment.getExternalStoragePublicDirectory(directory),
            Uri.parse(item.uri).getLastPathSegment().replaceAll("[^A-Za-z0-9._-]", "_"));
        target.getParentFile().mkdirs();

        HttpURLConnection connection = null;
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        }
        else {
            connection = (HttpURLConnection)new URL(item.uri).openConnection();
            // Any status other than 200 fails before a byte is written, so no target file is
            // created for it.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
            }
            in = connection.getInputStream();
        }
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            finally {
                out.close();
            }
        }
        catch (IOException e) {
            // A failed copy removes the partly written file before the exception goes on to
            // onHandleIntent.
            target.delete();
            throw e;
        }
        finally {
            // The input is closed, and the connection of a remote file released, whether or not
            // the copy succeeded.
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
        return target;
    }
}
