/*
 * Passes the result of a metadata fetch to the activity: a successful StreamStatus goes to
 * showTrackInfo together with the item, while an error only stores the returned page.
 */
package com.mivorio.dev731714.app806925;

final class TrackInfoResultListener implements MetadataFetchTask.ResultListener {
    final AudioItem item;
    final Audio358301 audio;

    TrackInfoResultListener(Audio358301 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamStatus response) {
        audio.showTrackInfo(item, response);
    }

    @Override
    public final void onError(String html, int status) {
        // Only keep the page for the statuses -1 and -3.
        switch (status) {
            case -1:
            case -3:
                audio.lastBadHtml = html;
                break;

            // These statuses, and any status not listed, leave lastBadHtml with its previous
            // value.
            case -2:
            case -4:
                break;
        }
    }
}
