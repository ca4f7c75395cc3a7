package com.mivorio.dev731714.app806925;

/** How tracks are played: streamed as they are fetched. */
public enum PlayerType {
    STREAM
}
