/*
 * Passes a metadata fetch result for one AudioItem to the activity's showTrackInfo; on error it
 * stores the returned HTML in lastBadHtml only for library codes -3 and -1 and ignores the others.
 */
package com.mivorio.dev731714.app806925;

final class Audio358317TrackInfoResultListener implements MetadataFetchTask.ResultListener {

  final Audio358317 activity;
  final AudioItem item;

  Audio358317TrackInfoResultListener(Audio358317 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public void onResult(StreamStatus result) {
    activity.showTrackInfo(item, result);
  }

  @Override
  public void onError(String badHtml, int libraryCode) {
    switch(libraryCode) {
      case -3:
      case -1:
        activity.lastBadHtml = badHtml;
        break;
      default:
    }
  }

}
