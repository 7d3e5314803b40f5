package com.alroza.flipplanet.util;

// Times from its creation.
public class StopWatch {

    /**
     * Wall-clock time, so a change of the device clock shifts elapsedTime.
     */
    private final long start = System.currentTimeMillis();

    // milliseconds since creation
    public long elapsedTime() {
        return System.currentTimeMillis() - start;
    }
}
