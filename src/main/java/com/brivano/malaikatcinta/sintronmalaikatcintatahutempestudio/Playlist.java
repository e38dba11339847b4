package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of {@link AudioItem}s with a current track, a shuffle mode and a repeat mode.
 * Screens build one from their resource arrays with a {@link PlaylistExpander}; the playlist
 * managers expand podcast feeds into it and keep it on disk with a {@link PlaylistLoader}.
 */
public class Playlist {
    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /** What moves the playlist on: the user, or the end of the current track. */
    public enum PlaylistTrigger { MANUAL, COMPLETION }

    /**
     * A playlist handed over by a playlist manager that no player has taken yet. A screen that
     * gives the player its own playlist clears it first.
     */
    static volatile Playlist pending;

    public String id;
    public String title;
    /** The asset folder that holds the asset tracks; null or empty for the assets' root. */
    public String folder;
    /** Class name of the screen that owns the playlist. */
    public String ownerClass;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The player's state while it plays this playlist, which a screen saves. */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public int filesResId;
    public int titlesResId;
    public int descriptionsResId;
    public int trackTypesResId;

    private final List<AudioItem> items;
    /** Play order: the item indexes in the order the player takes them. */
    private final List<Integer> order = new ArrayList<Integer>();
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = new ArrayList<AudioItem>(items);
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    public static void clearPending() {
        pending = null;
    }

    /**
     * True when the screen's track types array names an expandable entry (a podcast feed) with a
     * file, so the playlist must be built by the playlist manager, off the main thread.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]).isExpandable() && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The key of the track at the index in the audio cache: its URI. */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order and returns its index. At the end of the list a
     * manual move, or repeat all, starts over; a finished track under repeat one stays; a finished
     * last track with repeat off returns -1 and leaves the current track as it is.
     */
    public int next(PlaylistTrigger trigger) {
        if (items.isEmpty()) {
            return -1;
        }
        if (trigger == PlaylistTrigger.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        int position = playOrder().indexOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (trigger != PlaylistTrigger.MANUAL && repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = playOrder().get(position);
        return currentIndex;
    }

    /** Moves to the previous track in play order; before the first, repeat all goes to the last. */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        int position = playOrder().indexOf(currentIndex) - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        currentIndex = playOrder().get(position);
        return currentIndex;
    }

    /** Draws a new play order; the current track, if any, comes first. */
    public void shuffle() {
        Collections.shuffle(order);
        if (order.remove((Integer)currentIndex)) {
            order.add(0, currentIndex);
        }
    }

    private List<Integer> playOrder() {
        if (playlistMode == PlaylistMode.SHUFFLE) {
            return order;
        }
        List<Integer> sequential = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            sequential.add(i);
        }
        return sequential;
    }

    /** True when both are the same playlist: the same id, whatever their tracks. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** True when both are the same playlist with the same tracks in the same places. */
    public boolean isEqualTo(Playlist other) {
        if (!isSamePlaylist(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** True when both are one object, or hold the same tracks in the same play order. */
    public boolean sameAs(Playlist other) {
        return other == this || (isEqualTo(other) && order.equals(other.order));
    }

    /**
     * Builds a playlist from the four track arrays of a screen: files, titles, descriptions and
     * track types. Built from {@link #withResources}, it only reads the arrays (fit for the main
     * thread); after {@link #expand}, {@link #build} also fetches each podcast feed and puts its
     * episodes in its place, so it must run on a worker thread.
     */
    public static class PlaylistExpander {
        public enum State { IDLE, PENDING, EXPANDING, DONE, FAILED, CANCELLED }

        public String playlistId;
        public String title;
        public String ownerClass;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int filesResId;
        public int titlesResId;
        public int descriptionsResId;
        public int trackTypesResId;

        private volatile State state = State.IDLE;
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] types = new String[0];

        public PlaylistExpander(Context context) {
            ownerClass = context.getClass().getName();
        }

        public PlaylistExpander(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            this.filesResId = filesResId;
            this.titlesResId = titlesResId;
            this.descriptionsResId = descriptionsResId;
            this.trackTypesResId = trackTypesResId;
            files = resources.getStringArray(filesResId);
            titles = resources.getStringArray(titlesResId);
            descriptions = resources.getStringArray(descriptionsResId);
            types = resources.getStringArray(trackTypesResId);
            return this;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            state = State.PENDING;
            return this;
        }

        /** Returns the playlist, or null when a feed can't be had or the expander was cancelled. */
        public Playlist build() {
            boolean fetchFeeds = state == State.PENDING;
            if (fetchFeeds) {
                state = State.EXPANDING;
            }
            List<AudioItem> items = new ArrayList<AudioItem>();
            try {
                for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(at(types, i));
                    if (fetchFeeds && type.isExpandable()) {
                        readFeed(files[i], items);
                    }
                    else {
                        items.add(new AudioItem(at(titles, i), at(descriptions, i), files[i], type));
                    }
                }
            }
            catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                state = State.FAILED;
                return null;
            }
            if (state == State.CANCELLED) {
                return null;
            }
            state = State.DONE;

            Playlist playlist = new Playlist(items);
            playlist.id = playlistId;
            playlist.title = title;
            playlist.ownerClass = ownerClass;
            playlist.source = source;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            playlist.filesResId = filesResId;
            playlist.titlesResId = titlesResId;
            playlist.descriptionsResId = descriptionsResId;
            playlist.trackTypesResId = trackTypesResId;
            if (playlistMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isExpanding() {
            return state == State.EXPANDING;
        }

        /** True between {@link #expand} and {@link #build}. */
        public boolean hasPendingExpand() {
            return state == State.PENDING;
        }

        private static String at(String[] values, int index) {
            return values != null && index < values.length ? values[index] : "";
        }

        /** Adds the episodes of an RSS feed: each item with an enclosure becomes a track. */
        private void readFeed(String url, List<AudioItem> items) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                InputStream in = connection.getInputStream();
                parser.setInput(in, null);
                String channelTitle = null;
                AudioItem episode = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && state != State.CANCELLED;
                        event = parser.next()) {
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(name)) {
                            episode = new AudioItem("", "", null, AudioItem.TrackType.FILE);
                            episode.album = channelTitle;
                        }
                        else if (episode == null) {
                            if ("title".equals(name) && channelTitle == null) {
                                channelTitle = parser.nextText();
                            }
                        }
                        else if ("enclosure".equals(name)) {
                            episode.uri = parser.getAttributeValue(null, "url");
                        }
                        else if ("title".equals(name)) {
                            episode.title = parser.nextText();
                        }
                        else if ("description".equals(name)) {
                            episode.description = parser.nextText();
                        }
                        else if ("author".equals(name) || "itunes:author".equals(name)) {
                            episode.artist = parser.nextText();
                        }
                        else if ("category".equals(name)) {
                            episode.genre = parser.nextText();
                        }
                        else if ("pubDate".equals(name)) {
                            String[] date = parser.nextText().trim().split("\\s+");
                            episode.year = date.length > 3 ? date[3] : null;
                        }
                    }
                    else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        if (!TextUtils.isEmpty(episode.uri)) {
                            items.add(episode);
                        }
                        episode = null;
                    }
                }
            }
            finally {
                connection.disconnect();
            }
        }
    }

    /**
     * Keeps a playlist as JSON in the app's private files, with the time it was saved. Loading
     * first reads the file ({@link #load(Context, String)}), so the caller can check its age, and
     * then builds the playlist ({@link #load(Context)}).
     */
    public static class PlaylistLoader {
        public enum State { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        public volatile State state = State.IDLE;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        public long loadedAtMillis;

        private Playlist playlist;
        private JSONObject data;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing file is a {@link java.io.FileNotFoundException}. */
        public void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1 && state != State.CANCELLED; ) {
                        bytes.write(buffer, 0, n);
                    }
                }
                finally {
                    in.close();
                }
                if (state == State.CANCELLED) {
                    return;
                }
                data = new JSONObject(bytes.toString("UTF-8"));
                loadedAtMillis = data.getLong("savedAt");
                state = State.DONE;
            }
            catch (IOException | JSONException e) {
                if (state != State.CANCELLED) {
                    state = State.FAILED;
                }
                throw e instanceof IOException ? (IOException)e : new IOException(e);
            }
        }

        /** Builds the playlist that {@link #load(Context, String)} read, or returns null. */
        public Playlist load(Context context) throws IOException {
            if (data == null) {
                return null;
            }
            try {
                JSONArray array = data.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    AudioItem item = new AudioItem(json.optString("title", null), json.optString("description", null),
                        json.getString("uri"), AudioItem.TrackType.valueOf(json.getString("type")));
                    item.artist = json.optString("artist", null);
                    item.album = json.optString("album", null);
                    item.genre = json.optString("genre", null);
                    item.year = json.optString("year", null);
                    items.add(item);
                }
                Playlist loaded = new Playlist(items);
                loaded.id = data.optString("id", null);
                loaded.title = data.optString("title", null);
                loaded.folder = data.optString("folder", null);
                loaded.ownerClass = data.optString("ownerClass", null);
                loaded.playlistMode = PlaylistMode.valueOf(data.getString("playlistMode"));
                loaded.repeatMode = RepeatMode.valueOf(data.getString("repeatMode"));
                loaded.filesResId = data.optInt("filesResId");
                loaded.titlesResId = data.optInt("titlesResId");
                loaded.descriptionsResId = data.optInt("descriptionsResId");
                loaded.trackTypesResId = data.optInt("trackTypesResId");
                loaded.setCurrentIndex(data.optInt("currentIndex", -1));
                if (loaded.playlistMode == PlaylistMode.SHUFFLE) {
                    loaded.shuffle();
                }
                return loaded;
            }
            catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = State.SAVING;
            try {
                JSONObject json = new JSONObject();
                json.put("savedAt", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                json.put("ownerClass", playlist.ownerClass);
                json.put("playlistMode", playlist.playlistMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("filesResId", playlist.filesResId);
                json.put("titlesResId", playlist.titlesResId);
                json.put("descriptionsResId", playlist.descriptionsResId);
                json.put("trackTypesResId", playlist.trackTypesResId);
                json.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("title", item.title).put("description", item.description)
                        .put("artist", item.artist).put("album", item.album).put("genre", item.genre)
                        .put("year", item.year).put("uri", item.uri).put("type", item.type.name()));
                }
                json.put("items", array);
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                finally {
                    out.close();
                }
                state = State.DONE;
            }
            catch (IOException | JSONException e) {
                state = State.FAILED;
                throw e instanceof IOException ? (IOException)e : new IOException(e);
            }
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }
    }
}
