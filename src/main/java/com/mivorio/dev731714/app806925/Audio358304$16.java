package com.mivorio.dev731714.app806925;

/**
 * Each callback is bound to the single AudioItem it was created for.
 */
final class Audio358304$16 implements TrackLookup.ResultCallback {
    final Audio358304 this$0;
    final AudioItem val$a;

    Audio358304$16(Audio358304 audio358304, AudioItem audioitem) {
        this$0 = audio358304;
        val$a = audioitem;
    }

    @Override
    public final void onResult(TrackResult trackresult) {
        Audio358304.access$3300(this$0, val$a, trackresult);
    }

    @Override
    public final void onStatus(String s, int i) {
        // Only the messages of codes -3 and -1 are kept
        if (i != -3 && i != -1) {
            return;
        }
        // Other codes leave the previous lastErrorMessage in place rather than clearing it.
        this$0.lastErrorMessage = s;
    }
}
