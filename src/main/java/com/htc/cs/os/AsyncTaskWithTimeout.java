package com.htc.cs.os;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class runs a task with a specified timeout.<br>
 * The purpose of this class it to monitor itself for timeout and to be able to interrupt itself if the specified
 * timeout (for getting the end result) has been exceeded.<br>
 * The task is cancelled after the specified timout has elapsed.<br>
 * The intended application of this class is for performing short tasks and not for running infinite or continuously
 * running tasks.<br>
 * <br>
 * This class shall be extended as {@link AsyncTask} is.<br>
 * <br>
 * Here is a suggested pattern for handling interruption gracefully:
 *
 * <pre>
 * for (...) {
 *     // Perform a bit of work
 *     ...
 *     // Check if we've been interrupted
 *     if (Thread.interrupted()) {
 *         throw new InterruptedException();
 *     }
 * }
 * </pre>
 *
 * {@link #doInBackground(Object...)} <b>must</b> also observe the {@linkplain #isCancelled()} method and
 * take actions upon that flag as described above. This is in particular important if calling a method that waits for
 * input, e.g. for data from the network, or the occurance of some asynchronous event.<br>
 *
 * @see AsyncTask
 * @see Thread
 * @see InterruptedException
 * @see Thread#interrupted()
 *
 * @param <Params>
 * @param <Progress>
 * @param <Result>
 */
public abstract class AsyncTaskWithTimeout<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private static final Logger LOGGER = LoggerFactory.getLogger(AsyncTaskWithTimeout.class);

    /**
     * 20 * 1000 = 20000 ms, i.e. a 20 second default.
     */
    private static final long DEFAULT_TIMEOUT_MS = 20 * 1000L;

    private MessageHandler msgHandler;
    private long timeoutMs;
    private HandlerThread handlerThread;

    public AsyncTaskWithTimeout() {
        this(DEFAULT_TIMEOUT_MS);
    }

    /**
     * The timeout is counted from when the watcher thread starts waiting, not from when
     * doInBackground begins, so time spent queued in the executor counts against it.
     */
    public AsyncTaskWithTimeout(long timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    /**
     * onPreExecute runs on the thread that called execute(). Each execution starts its own watcher
     * HandlerThread.
     */
    @Override
    protected void onPreExecute() {
        // Starts a separate thread that waits for the task result with the timeout.
        handlerThread = new HandlerThread("AsyncTaskWithTimeout.MessageHandler");
        handlerThread.start();
        msgHandler = new MessageHandler(handlerThread.getLooper());
        // The message content is ignored; it only triggers one blocking wait on the watcher
        // thread.
        msgHandler.sendEmptyMessage(0);
    }

    private class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            LOGGER.trace("MessageHandler.handleMessage: message={}", msg);

            try {
                // Blocks for timeout ms until task finished at which the task implicitly returns.
                    get(timeoutMs, TimeUnit.MILLISECONDS);
                    LOGGER.debug("Task finished normally");
            }
            catch (InterruptedException ex) {
                LOGGER.error("Interrupted", ex);
            }
            catch (ExecutionException ex) {
                LOGGER.error("Execution exception", ex);
            }
            catch (TimeoutException ex) {
                // Only a timeout cancels. cancel(true) interrupts the worker, but it stops only if
                // doInBackground checks interruption or isCancelled(); onCancelled then runs
                // instead of onPostExecute.
                LOGGER.error("Task timeout", ex);
                // Cancels the task and interrupts the thread running it.
                cancel(true);
            }
            catch (CancellationException ex) {
                LOGGER.debug("Task cancelled");
            }
            finally {
                // One wait per execution: the watcher thread ends with it.
                getLooper().quit();
            }
        }
    }
}
