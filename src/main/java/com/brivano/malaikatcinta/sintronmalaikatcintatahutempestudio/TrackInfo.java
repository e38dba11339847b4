package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

/** What a track's file says of itself. */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
