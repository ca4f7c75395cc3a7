/*
 * Routes the outcome of a metadata fetch for one item back to the activity. A result goes to
 * showTrackInfo along with the item stored at construction. An error is dropped unless its status
 * is one of the two codes checked in onError.
 */
package com.mivorio.dev731714.app806925;

final class Audio358354TrackResultListener implements MetadataFetchTask.ResultListener {

        final Audio358354 activity;
        final AudioItem item;

        Audio358354TrackResultListener(Audio358354 outer0, AudioItem item) {
            this.activity = outer0;
            this.item = item;
        }

        @Override
        public void onResult(StreamStatus result) {
            this.activity.showTrackInfo(this.item, result);
        }

        @Override
        public void onError(String html, int status) {
            // Only status codes -3 and -1 keep the returned HTML in lastBadHtml; other codes are
            // ignored.
            if ((status == -3) || (status == -1))
                this.activity.lastBadHtml = html;
        }
    }
