/*
 * Reads an asset track's tags on a background thread with MediaMetadataRetriever and hands the
 * resulting TrackInfo, or null when reading fails, to the listener once the task completes.
 */
package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the artist, album and year of an asset track from its file descriptor, which it closes. */
public class AssetInfoTask extends BackgroundLoadTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is used; its start offset and length mark out the track's
            // bytes inside the packed asset.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return LocalFileInfoTask.read(retriever);
        }
        catch (RuntimeException e) {
            return null;
        }
        finally {
            // Runs on success and failure alike, so the retriever is released and the descriptor
            // closed either way.
            LocalFileInfoTask.release(retriever);
            try {
                files[0].close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
