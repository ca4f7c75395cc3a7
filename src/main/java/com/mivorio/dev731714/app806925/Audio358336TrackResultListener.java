package com.mivorio.dev731714.app806925;

final class Audio358336TrackResultListener implements MetadataFetchTask.ResultListener {
   final Audio358336 this$0;
   final AudioItem val$a;

   Audio358336TrackResultListener(Audio358336 audio358336, AudioItem audioItem) {
      this.this$0 = audio358336;
      this.val$a = audioItem;
   }

   @Override
   public final void onResult(TrackInfo2 trackInfo2) {
     this.this$0.showTrackInfo(this.val$a, trackInfo2);
   }

   @Override
   public final void onError(String s, int i) {
      // Codes -3 and -1 both store s in lastBadHtml; any other code is ignored.
      switch(i) {
      case -3:
      case -1:
         this.this$0.lastBadHtml = s;
      default:
      }
   }
}
