package com.mivorio.dev731714.app806925;

final class Audio357287TrackResultListener
  implements MetadataFetchTask.ResultListener
{
  final Audio357287 activity;
  final AudioItem item;

  Audio357287TrackResultListener(Audio357287 paramAudio357287, AudioItem paramAudioItem)
  {
    this.activity = paramAudio357287;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(StreamStatus paramTrackResult)
  {
    this.activity.showTrackInfo(this.item, paramTrackResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 are kept as lastBadHtml. Any other code leaves the previous message
    // unchanged.
    if ((paramInt != -3) && (paramInt != -1))
      return;
    this.activity.lastBadHtml = paramString;
  }
}
