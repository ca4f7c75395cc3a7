/*
 * Sends the result of a metadata lookup for one AudioItem back to Audio357299.
 */
package com.mivorio.dev731714.app806925;

final class Audio357299TrackResultListener implements MetadataFetchTask.ResultListener
{
  final Audio357299 activity;
  final AudioItem item;

  Audio357299TrackResultListener(Audio357299 paramAudio357299, AudioItem paramAudioItem)
  {
    this.activity = paramAudio357299;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(StreamStatus streamStatus)
  {
    // The result is handed to showTrackInfoAsync together with the item this listener was built
    // for. This pairs the details with the track that was requested, not with whatever the
    // activity holds at the time.
    this.activity.showTrackInfoAsync(this.item, streamStatus);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 are stored in lastBadHtml. Other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.lastBadHtml = paramString;
  }
}
