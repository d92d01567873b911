/*
 * Holds one Otto Bus named "models", created when the class loads, which every model's postEvent
 * uses.
 */
package com.htc.cs.util.model.event;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The process's one model bus. Models post from worker threads, so it takes posts from any thread.
 */
public final class ModelBusProvider {

    private static final Bus BUS = new Bus(ThreadEnforcer.ANY, "models");

    private ModelBusProvider() {}

    public static Bus get() {
        return BUS;
    }
}
