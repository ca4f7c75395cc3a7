/*
 * Passes the outcome of a metadata fetch for one item back to its Audio358332: a result goes to
 * showTrackInfo together with that item, and error codes -3 and -1 store the failing url in
 * lastBadHtml.
 */
package com.mivorio.dev731714.app806925;

final class AudioItemCallback implements MetadataFetchTask.ResultListener {

    AudioItemCallback(Audio358332 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 record the url. Every other code is ignored.
        switch(errorCode) {
            case -3:
            case -1:
                audio.lastBadHtml = url;
                break;
        }
    }

    @Override
    public final void onResult(StreamStatus info) {
        // The item is the one captured at construction, not anything carried in info.
        audio.showTrackInfo(item, info);
    }

    final Audio358332 audio;
    final AudioItem item;
}
