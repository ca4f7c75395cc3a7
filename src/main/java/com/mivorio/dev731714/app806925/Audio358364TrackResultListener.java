package com.mivorio.dev731714.app806925;

// Referenced classes of package com.mivorio.dev731714.app806925:
//            Audio358364, MetadataFetchTask, AudioItem, StreamStatus

final class Audio358364TrackResultListener
    implements MetadataFetchTask.ResultListener
{

    Audio358364TrackResultListener(Audio358364 audio358364, AudioItem audioitem)
    {
        audio = audio358364;
        item = audioitem;
    }

    @Override
    public final void onResult(StreamStatus streamStatus)
    {
        // Passes the fetched info on together with the item it was requested for.
        audio.showTrackInfo(item, streamStatus);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch(i)
        {
        default:
            return;

        // Only codes -3 and -1 store the message in lastBadHtml; all other codes are ignored.
        case -3: 
        case -1: 
            audio.lastBadHtml = s;
            break;
        }
    }

    final Audio358364 audio;
    final AudioItem item;
}
