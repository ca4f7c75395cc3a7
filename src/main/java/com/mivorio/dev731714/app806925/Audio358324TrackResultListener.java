/*
 * Forwards a StreamStatus for one item to the activity's showTrackInfo. On error, it keeps the
 * text in lastBadHtml for codes -1 and -3.
 */
package com.mivorio.dev731714.app806925;

final class Audio358324TrackResultListener
  implements MetadataFetchTask.ResultListener
{
  final Audio358324 activity;
  final AudioItem item;

  Audio358324TrackResultListener(Audio358324 paramAudio358324, AudioItem paramAudioItem)
  {
    this.activity = paramAudio358324;
    item = paramAudioItem;
  }

  @Override
  public final void onResult(StreamStatus streamStatus)
  {
    activity.showTrackInfo(item, streamStatus);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    switch (paramInt)
    {
    default:
      return;
    // These cases fall out of the switch to the assignment below, while default returns before it.
    case -1:
    case -3:
    }
    activity.lastBadHtml = paramString;
  }
}
