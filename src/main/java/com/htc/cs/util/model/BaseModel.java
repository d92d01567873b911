/*
 * Supplies what every model shares: the application context, the availability flag that subclasses
 * set and resets clear, event posting on the process-wide bus, and fetching through
 * ModelHandlerTask on a new thread. reset decodes the reset type from its arguments and calls
 * onReset on the caller's thread, while fetch runs onFetch on another thread; subclasses override
 * the on* hooks.
 */
package com.htc.cs.util.model;

import android.content.Context;
import android.os.Bundle;

import com.htc.cs.util.model.event.ModelBusProvider;
import com.htc.cs.util.model.event.ModelEvent;

import java.util.concurrent.Future;

/**
 * Base of the models: its name, its availability, and its events posted on the model bus.
 */
public abstract class BaseModel implements Model {

    protected Context appContext;

    /**
     * Set once the model holds data; the getters of the subclasses check it.
     */
    protected volatile boolean isAvailable = false;

    private final String name;

    protected BaseModel(Context context, String name) {
        // Only the application context is kept, so a model never keeps an activity alive.
        this.appContext = context.getApplicationContext();
        this.name = name;
    }

    @Override
    public boolean isAvailable() {
        return isAvailable;
    }

    /**
     * @throws IllegalStateException while the model holds no data.
     */
    protected void checkAvailable() {
        if (!isAvailable) {
            throw new IllegalStateException("Model is not available: " + this);
        }
    }

    protected void postEvent(ModelEvent event) {
        ModelBusProvider.get().post(event);
    }

    @Override
    public void reset(Bundle args) {
        Bundle theArgs = args == null ? Bundle.EMPTY : args;
        // Missing arguments fall back to NORMAL's ordinal 0; ordinal 1 picks HARD, and any other
        // value throws ArrayIndexOutOfBoundsException.
        onReset(ResetType.values()[theArgs.getInt(RESET_TYPE_ARG, ResetType.NORMAL.ordinal())], theArgs);
    }

    @Override
    public Future<Void> fetch(Bundle options, Runnable onDone) {
        // An empty Bundle replaces null, so onFetch implementations never receive null options.
        return ModelHandlerTask.start(this, options == null ? new Bundle() : options, onDone);
    }

    @Override
    public void onReset(ResetType type, Bundle args) {
        // Subclasses that override this need to call it, or the model stays marked available.
        isAvailable = false;
    }

    @Override
    public void onFetch(ModelHandlerTask task, Bundle options) throws Exception {
        // Nothing to fetch here; subclasses fetch their data.
    }

    @Override
    public void onDispose(Bundle options) {
        // Nothing to release here.
    }

    @Override
    public String toString() {
        return String.format("<%s: name=%s, available=%s>", getClass().getSimpleName(), name, isAvailable);
    }
}
