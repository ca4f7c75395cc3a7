package com.mivorio.dev731714.app806925;

/** The tags read from a track's file. */
public class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo();

    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;

    /** The shared placeholder for a track without tags. */
    public static TrackInfo empty() {
        return EMPTY;
    }
}
