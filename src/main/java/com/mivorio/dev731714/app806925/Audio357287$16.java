package com.mivorio.dev731714.app806925;

final class Audio357287$16
  implements MetadataTask2.ResultCallback
{
  final Audio357287 activity;
  final AudioItem item;

  Audio357287$16(Audio357287 paramAudio357287, AudioItem paramAudioItem)
  {
    this.activity = paramAudio357287;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(TrackResult paramTrackResult)
  {
    Audio357287.access$3300(this.activity, this.item, paramTrackResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 are kept as metadataError. Any other code leaves the previous message
    // unchanged.
    if ((paramInt != -3) && (paramInt != -1))
      return;
    this.activity.metadataError = paramString;
  }
}
