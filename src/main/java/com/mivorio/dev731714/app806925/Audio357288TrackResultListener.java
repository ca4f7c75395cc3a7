/*
 * Sends the result of a metadata lookup for one AudioItem back to Audio357288. A result opens the
 * track-info dialog, and an error may record the response text.
 */
package com.mivorio.dev731714.app806925;

final class Audio357288TrackResultListener
  implements MetadataFetchTask.ResultListener
{
  final Audio357288 activity;
  final AudioItem item;

  Audio357288TrackResultListener(Audio357288 audio, AudioItem audioItem)
  {
    this.activity = audio;
    this.item = audioItem;
  }

  @Override
  public final void onError(String badHtml, int errorCode)
  {
    // The default case returns early. Codes -3 and -1 fall out of the switch to the assignment
    // below, so only those two codes overwrite lastBadHtml.
    switch (errorCode)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.activity.lastBadHtml = badHtml;
  }

  @Override
  public final void onResult(StreamStatus trackInfo)
  {
    this.activity.showTrackInfoDialog(this.item, trackInfo);
  }
}
