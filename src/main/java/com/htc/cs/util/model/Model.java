/*
 * Defines the model life cycle that BaseModel implements: reset and fetch are the public entry
 * points, and the on* methods are the hooks they call, with onFetch receiving the ModelHandlerTask
 * that runs it.
 */
package com.htc.cs.util.model;

import android.os.Bundle;

import java.util.concurrent.Future;

/**
 * A model: state that can be fetched, reset and disposed of, and that reports its changes as
 * events on the model bus.
 */
public interface Model {

    /**
     * The reset arguments carry the type's ordinal under {@link #RESET_TYPE_ARG}.
     */
    String RESET_TYPE_ARG = "reset_type";

    /**
     * reset decodes these constants by ordinal, so reordering them changes how stored arguments
     * are read.
     */
    enum ResetType {
        NORMAL, HARD
    }

    boolean isAvailable();

    /**
     * Resets the model with the type named by the arguments (NORMAL when none is given).
     */
    void reset(Bundle args);

    /**
     * Runs {@link #onFetch} off the caller's thread, then {@code onDone} when it is given.
     */
    Future<Void> fetch(Bundle options, Runnable onDone);

    void onReset(ResetType type, Bundle args);

    void onFetch(ModelHandlerTask task, Bundle options) throws Exception;

    void onDispose(Bundle options);
}
