/*
 * Sends the result of a metadata lookup for one AudioItem back to Audio358309. A result goes to
 * showTrackInfo together with that item.
 */
package com.mivorio.dev731714.app806925;

final class Audio358309TrackResultListener implements MetadataFetchTask.ResultListener {Audio358309TrackResultListener(Audio358309 paramAudio358309, AudioItem paramAudioItem) {
    activity = paramAudio358309;
    audioItem = paramAudioItem;
  }
  final Audio358309 activity;
  final AudioItem audioItem;

  @Override
  public final void onResult(StreamStatus trackInfoResult) {
    activity.showTrackInfo(audioItem, trackInfoResult);
  }

  @Override
  public final void onError(String str, int errorCode) {
    // Cases -3 and -1 fall through to a single assignment. The switch has no other case, so every
    // other code leaves lastBadHtml unchanged.
    switch (errorCode) {
      case -3:
      case -1:
        activity.lastBadHtml = str;
    }
  }
}
