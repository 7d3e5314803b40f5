/*
 * Measures elapsed time: the start instant is taken when the object is built, and time() converts
 * the nanoseconds since then to any unit.
 */
package com.alroza.learnstation.util;

import java.util.concurrent.TimeUnit;

// Times from start().
public class TimeWatch {

    private final long startNanos = System.nanoTime();

    public static TimeWatch start() {
        return new TimeWatch();
    }

    public long time(TimeUnit unit) {
        return unit.convert(System.nanoTime() - startNanos, TimeUnit.NANOSECONDS);
    }
}
