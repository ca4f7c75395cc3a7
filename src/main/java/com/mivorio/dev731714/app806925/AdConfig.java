package com.mivorio.dev731714.app806925;

/** Where an ad is shown. */
public final class AdConfig {
    private AdConfig() {
    }

    public enum Placement {
        CONTENT
    }
}
