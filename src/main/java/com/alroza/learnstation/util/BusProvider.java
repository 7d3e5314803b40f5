package com.alroza.learnstation.util;

import com.google.common.eventbus.EventBus;

// The app's one event bus.
public class BusProvider {

    /**
     * One bus for the whole process; an event posted anywhere reaches every subscriber registered
     * on it.
     */
    private static final EventBus BUS = new EventBus();

    public static EventBus getInstance() {
        return BUS;
    }
}
