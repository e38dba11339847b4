/*
 * Reads tag metadata on a background thread and delivers a TrackInfo, or null on failure, to the
 * listener on the main thread.
 */
package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the artist, album and year of a track from its URL, or from a path on this device. */
public class LocalFileInfoTask extends BackgroundLoadTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public LocalFileInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Strings with a scheme use the overload that takes request headers, here an empty
            // map; plain paths open the file directly.
            if (urls[0].contains("://")) {
                retriever.setDataSource(urls[0], new HashMap<String, String>());
            }
            else {
                retriever.setDataSource(urls[0]);
            }
            return read(retriever);
        }
        catch (RuntimeException e) {
            return null;
        }
        finally {
            // Runs on success and failure alike, so the retriever's native resources are always
            // freed.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }

    /**
     * extractMetadata returns null for any missing key, so each field of the result may be null.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        }
        catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }
}
