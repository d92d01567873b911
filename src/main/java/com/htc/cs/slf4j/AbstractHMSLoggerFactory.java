package com.htc.cs.slf4j;

import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract factory for HMS loggers.
 *
 * @see DefaultHMSLoggerFactory
 * @see HMSLoggerFactory
 */
public class AbstractHMSLoggerFactory implements ILoggerFactory {

    /**
     * The maximum number of characters allowed for logger tag.
     *
     * @see android.util.Log#isLoggable(String, int)
     */
    private static final int TAG_MAX_LENGTH = 23;

    /**
     * The maximum number of stack frames to look back to find caller data.
     */
    private static final int MAX_CALLER_DATA_DEPTH = 8;

    protected AbstractHMSLoggerFactory() {
        // No-op
    }

    /**
     * Loggers are cached by name through weak references, so unused loggers can be collected. A
     * cleared reference is replaced with a new logger on the next request. The method is
     * synchronized because the cache is a plain HashMap.
     */
    @Override
    public synchronized Logger getLogger(String name) {
        String loggerName = name;
        // A null or empty name falls back to the caller's class name, or "?" when that cannot be
        // found.
        if (TextUtils.isEmpty(loggerName)) {
            loggerName = getUnknownLoggerName();
        }
        // The tag is computed before the cache lookup, so it is built even on a cache hit.
        String tag = forceValidName(getTag(loggerName));

        Logger logger;
        WeakReference<Logger> loggerRef = this.loggers.get(loggerName);
        if (loggerRef != null) {
            logger = loggerRef.get();
            if (logger != null) {
                return logger;
            }
        }
        boolean prependLoggerName = getPrependLoggerName();
        logger = new HMSLogger(loggerName, tag, prependLoggerName);
        loggerRef = new WeakReference<Logger>(logger);
        this.loggers.put(loggerName, loggerRef);
        return logger;
    }

    /**
     * Returns name to use if name passed to {@link #getLogger(String)} is empty/null.
     * This implementation will parse out the class name of the caller of {@link #getLogger(String)}.
     *
     * @return Name of the logger to create.
     */
    protected String getUnknownLoggerName() {
        return getCallerClassName();
    }

    /**
     * Return tag to use for a logger instance with the specified name.
     * This can be used by sub-classes to customize tag name.
     * Tag name should follow Android logging rules. See {@link android.util.Log#isLoggable(String, int)} documentation.
     *
     * @param loggerName Name of the logger.
     * @return Logger tag.
     */
    protected String getTag(String loggerName) {
        return loggerName;
    }

    /**
     * Determines whether or not logger name should be prepended to each message logged by logger.
     *
     * @return {@code true} to prepend logger name; {@code false} otherwise.
     */
    protected boolean getPrependLoggerName() {
        return true;
    }

    /**
     * Shortens names longer than 23 characters. Every package token except the last becomes its
     * first letter plus "*", and the result is then cut to 22 characters plus "*". For example,
     * "com.htc.cs.slf4j.AbstractHMSLoggerFactory" becomes "c*.h*.c*.s*.AbstractHM*".
     */
    private final String forceValidName(final String name) {
        String shortenedName = name;
        // Android log tag can't be more than TAG_MAX_LENGTH characters
        if (shortenedName != null && shortenedName.length() > TAG_MAX_LENGTH) {
            // try to shorten name by shrinking package names
            StringTokenizer st = new StringTokenizer(shortenedName, ".");
            // A name made only of dots has no tokens and goes straight to the trim step.
            if (st.hasMoreTokens()) {
                StringBuilder sb = new StringBuilder();
                do {
                    String token = st.nextToken();
                    // One-letter tokens are kept whole, because abbreviating them would not save
                    // anything.
                    if (token.length() == 1) {
                        sb.append(token);
                        sb.append('.');
                    } else if (st.hasMoreTokens()) {
                        sb.append(token.charAt(0));
                        sb.append("*.");
                    } else {
                        sb.append(token);
                    }
                } while (st.hasMoreTokens());
                shortenedName = sb.toString();
            }

            // if shortened name still too long, trim and replace tail with *
            if (shortenedName.length() > TAG_MAX_LENGTH) {
                shortenedName = shortenedName.substring(0, TAG_MAX_LENGTH - 1) + "*";
            }
        }
        return shortenedName;
    }

    /*
     * Returns the name of the class that called LoggerFactory, or "?" if it can't be determined.
     */
    private String getCallerClassName() {
        // Frames up to LoggerFactory are skipped, looking back at most 8 frames, so the first
        // remaining frame is the class that asked for a logger.
        final StackTraceElement[] cda = CallerData.extract(new Throwable(), LoggerFactory.class.getName(), MAX_CALLER_DATA_DEPTH);
        if (cda != null && cda.length > 0) {
            return cda[0].getClassName();
        }
        return "?";
    }

    /**
     * Only accessed inside the synchronized getLogger.
     */
    private Map<String, WeakReference<Logger>> loggers = new HashMap<String, WeakReference<Logger>>();
}
