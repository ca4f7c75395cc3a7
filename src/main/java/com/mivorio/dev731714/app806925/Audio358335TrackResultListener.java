/*
 * Routes a metadata fetch outcome for one AudioItem back to Audio358335. A result goes to
 * showTrackInfo, and an error keeps the html only for codes -3 and -1.
 */
package com.mivorio.dev731714.app806925;

final class Audio358335TrackResultListener
  implements MetadataFetchTask.ResultListener
{
  final Audio358335 activity;
  final AudioItem item;

  Audio358335TrackResultListener(Audio358335 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void onResult(StreamStatus result)
  {
    activity.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String html, int code)
  {
    if ((code == -3) || (code == -1))
      activity.lastBadHtml = html;
  }
}
