package com.mivorio.dev731714.app806925;

/** Receives a track's tags, or null when they could not be read. */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
