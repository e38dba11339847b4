/*
 * Checks that an AudioItem written to a Parcel and read back is the same item, keeps its artist
 * and year, and still has a live-stream type. Also checks that a bare file name counts as an
 * asset, while an http URL counts as a remote, cacheable track.
 */
package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioItemTest {
    @Test
    public void survivesAParcel() {
        AudioItem item = new AudioItem("Live", "On air", "http://127.0.0.1:8089/live", AudioItem.TrackType.STREAM);
        item.artist = "Host";
        item.year = "2026";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // The parcel must be rewound to position 0 before reading; otherwise the read starts past
        // the written data.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(copy.isSameAs(item));
        assertEquals("Host", copy.artist);
        assertEquals("2026", copy.year);
        assertTrue(copy.type.isLiveStream());
    }

    @Test
    public void tellsAssetsFromRemoteTracks() {
        // A bare name like "chime.ogg" is an asset, neither cacheable nor a URL; an http URI with
        // the same FILE type is remote and cacheable.
        AudioItem asset = new AudioItem("A", "", "chime.ogg", AudioItem.TrackType.FILE);
        AudioItem remote = new AudioItem("B", "", "http://127.0.0.1:8089/media/b.ogg", AudioItem.TrackType.FILE);
        assertTrue(asset.isAsset());
        assertFalse(asset.isCacheable() || asset.hasUrl());
        assertTrue(remote.isCacheable() && remote.hasUrl() && !remote.isAsset());
        // A remote item is not the same as the empty item.
        assertFalse(AudioItem.areSame(remote, AudioItem.empty()));
    }
}
