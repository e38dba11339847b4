package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

/** A live stream's Shoutcast status: listeners, whether it is on, its bitrate and song. */
public class LoadResult {
    private static final LoadResult EMPTY = new LoadResult();

    public int currentListeners;
    /** Non-zero while the stream is on the air. */
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /** In kbit/s. */
    public int bitrate;
    private String songTitle = "";

    /** The one result that stands for "no status known"; screens compare it by identity. */
    public static LoadResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads the comma-separated status line: current listeners, stream status, peak, maximum
     * and unique listeners, bitrate, song title (which may itself hold commas). Returns null for
     * anything else.
     */
    static LoadResult parse(String line) {
        String[] fields = line.trim().split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        LoadResult result = new LoadResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        }
        catch (NumberFormatException e) {
            return null;
        }
        result.songTitle = fields[6];
        return result;
    }
}
