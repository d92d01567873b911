/*
 * Wraps a model's onFetch in a Callable whose FutureTask runs on a new daemon thread for each
 * fetch. The returned future reports completion, and an exception from onFetch surfaces from get
 * as an ExecutionException.
 */
package com.htc.cs.util.model;

import android.os.Bundle;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Runs a model's fetch for its caller on a thread of its own.
 */
public class ModelHandlerTask implements Callable<Void> {

    private final Model model;
    private final Bundle options;

    private ModelHandlerTask(Model model, Bundle options) {
        this.model = model;
        this.options = options;
    }

    @Override
    public Void call() throws Exception {
        model.onFetch(this, options);
        return null;
    }

    /**
     * Starts the fetch; {@code onDone}, when given, runs once it has completed or failed.
     */
    static Future<Void> start(Model model, Bundle options, final Runnable onDone) {
        // done runs after the task succeeds, throws or is cancelled, on whichever thread completed
        // it, so onDone must not assume it runs on the main thread.
        FutureTask<Void> future = new FutureTask<Void>(new ModelHandlerTask(model, options)) {
            @Override
            protected void done() {
                if (onDone != null) {
                    onDone.run();
                }
            }
        };
        Thread thread = new Thread(future, "ModelHandlerTask: " + model);
        // A daemon thread, so a fetch that is still running does not keep the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
        return future;
    }
}
