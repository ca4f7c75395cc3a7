/*
 * Holds one AudioItem and its Audio358331 for a metadata fetch; onError may keep the failed
 * message.
 */
package com.mivorio.dev731714.app806925;

/**
 * Passes metadata results for one AudioItem to Audio358331.showTrackInfo.
 */
final class Audio358331TrackResultListener
implements MetadataFetchTask.ResultListener {
    final Audio358331 activity;
    final AudioItem item;

    Audio358331TrackResultListener(Audio358331 audio, AudioItem audioItem) {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(StreamStatus trackInfo) {
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String message, int code) {
        // Default returns at once, while -3 and -1 have empty cases that leave the switch and
        // reach the assignment below. So code -2, for example, keeps the old lastBadHtml.
        switch (code) {
            default: {
                return;
            }
            case -3: 
            case -1: 
        }
        this.activity.lastBadHtml = message;
    }
}
