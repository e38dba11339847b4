package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a {@link Playlist}: an asset file, a remote file or a live stream. Parcelable,
 * because screens keep one in their saved state and put one in service intents.
 */
public class AudioItem implements Parcelable {
    /**
     * The kind of entry, as named in a screen's track types array. A podcast feed is expandable:
     * the playlist manager fetches it and replaces it with its episodes.
     */
    public enum TrackType {
        FILE, STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        public boolean isExpandable() {
            return this == PODCAST;
        }

        /** Reads a track types array entry; an empty or unknown entry is a plain file. */
        public static TrackType parse(String value) {
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(value == null ? "" : value.trim())) {
                    return type;
                }
            }
            return FILE;
        }
    }

    public String title;
    public String description;
    public String artist;
    public String album;
    public String genre;
    public String year;
    /** A file name under the playlist's asset folder, or an http(s) URL. */
    public String uri;
    public TrackType type = TrackType.FILE;

    public AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /** An item that matches no real track. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.FILE);
    }

    /** True when the file ships in the app's assets rather than on a server. */
    public boolean isAsset() {
        return !TextUtils.isEmpty(uri) && !uri.contains("://");
    }

    /** True when the track has a URL that others can open, so a share can carry it. */
    public boolean hasUrl() {
        return !TextUtils.isEmpty(uri) && !isAsset();
    }

    /** True when the track can be downloaded into the audio cache. */
    public boolean isCacheable() {
        return hasUrl() && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
            && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(genre);
        out.writeString(year);
        out.writeString(uri);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String genre = in.readString();
            String year = in.readString();
            AudioItem item = new AudioItem(title, description, in.readString(), TrackType.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.genre = genre;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
