package com.mivorio.dev731714.app806925;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes that are unique while the app runs. */
public final class IdGenerator {
    private static final AtomicInteger LAST = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return LAST.incrementAndGet();
    }
}
