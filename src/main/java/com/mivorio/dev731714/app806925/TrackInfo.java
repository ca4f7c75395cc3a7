package com.mivorio.dev731714.app806925;

/** The tags read from a track's file. */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;
}
