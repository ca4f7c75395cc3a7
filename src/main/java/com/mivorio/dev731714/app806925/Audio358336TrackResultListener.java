/*
 * Callback bound to one Audio358336 activity and one item: a fetch result is forwarded with that
 * item to showTrackInfo, and an error only ever updates lastBadHtml.
 */
package com.mivorio.dev731714.app806925;

final class Audio358336TrackResultListener implements MetadataFetchTask.ResultListener {
   final Audio358336 activity;
   final AudioItem item;

   Audio358336TrackResultListener(Audio358336 audio358336, AudioItem audioItem) {
      this.activity = audio358336;
      this.item = audioItem;
   }

   @Override
   public final void onResult(StreamStatus streamStatus) {
     this.activity.showTrackInfo(this.item, streamStatus);
   }

   @Override
   public final void onError(String s, int i) {
      // Codes -3 and -1 both store s in lastBadHtml; any other code is ignored.
      switch(i) {
      case -3:
      // Case -1 falls through into the empty default, which does nothing more.
      case -1:
         this.activity.lastBadHtml = s;
      default:
      }
   }
}
