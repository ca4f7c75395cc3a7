package com.mivorio.dev731714.app806925;

final class Audio358334TrackResultListener implements MetadataFetchTask.ResultListener {
   final Audio358334 this$0;
   final AudioItem val$item;

   Audio358334TrackResultListener(Audio358334 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onResult(TrackInfo2 details) {
      this.this$0.showTrackInfo(this.val$item, details);
   }

   @Override
   public final void onError(String html, int code) {
      // Only codes -3 and -1 keep the returned html; any other code is dropped.
      switch(code) {
      case -3:
      case -1:
         this.this$0.lastBadHtml = html;
      default:
      }
   }
}
