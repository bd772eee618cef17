package com.belmeno.mgpa.data;

import java.util.concurrent.atomic.AtomicInteger;

public class Helper {
    private static final AtomicInteger commandId = new AtomicInteger();

    /** Numbers the CPU and GPU level commands of the game: 1 for the first, then 2, and so on. */
    public static int getLevel() {
        return commandId.incrementAndGet();
    }
}
