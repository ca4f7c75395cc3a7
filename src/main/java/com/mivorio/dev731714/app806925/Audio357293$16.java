package com.mivorio.dev731714.app806925;

/**
 * Passes a resolved track to Audio357293 together with the item it was requested for.
 */
final class Audio357293$16 implements TrackResolver.ResultCallback
{
    final Audio357293 outer;
    final AudioItem item;
    Audio357293$16(final Audio357293 outer,
                   final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackResult info) {
        Audio357293.access$3300(outer,
                item, info);
    }
    @Override
    public final void onStatus(final String location, final int status) {
        // Statuses -3 and -1 record the reported location; others are ignored.
        switch (status) {
        case -3: // fall through
        case -1:
            outer.trackLocation = location;
            break;
        }
    }
}
