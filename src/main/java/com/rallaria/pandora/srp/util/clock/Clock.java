package com.rallaria.pandora.srp.util.clock;

/**
 * A repeating tick that can be cancelled.
 */
public interface Clock {
    void cancel();

    boolean isCanceled();
}
