/*
 * Callback bound to one Audio358334 activity and one item: a fetch result is forwarded with that
 * item to showTrackInfo, and an error only ever updates lastBadHtml.
 */
package com.mivorio.dev731714.app806925;

final class Audio358334TrackResultListener implements MetadataFetchTask.ResultListener {
   final Audio358334 activity;
   final AudioItem item;

   Audio358334TrackResultListener(Audio358334 audio, AudioItem item) {
      this.activity = audio;
      this.item = item;
   }

   @Override
   public final void onResult(StreamStatus details) {
      this.activity.showTrackInfo(this.item, details);
   }

   @Override
   public final void onError(String html, int code) {
      // Only codes -3 and -1 keep the returned html; any other code is dropped.
      switch(code) {
      case -3:
      case -1:
         this.activity.lastBadHtml = html;
      // Falling through from -1 into default adds nothing, because default is empty.
      default:
      }
   }
}
