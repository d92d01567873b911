package com.htc.cs.slf4j;

import android.os.Build;
import android.util.Log;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

/**
 * Simple HMS logger implementation for Android. Supports prepending logger
 * name to log messages.
 */
public class HMSLogger extends MarkerIgnoringBase {

    private static final long serialVersionUID = -1227274521521287937L;

    private static final String BUILD_TYPE_USERDEBUG = "userdebug";
    private static final String BUILD_TYPE_ENG = "eng";

    /**
     * Build.TYPE values that turn on debug logging when HtcDebugFlag is absent. Matching is exact
     * and case-sensitive.
     */
    private static final List<String> DEBUG_BUILD_TYPES = new ArrayList<String>();
    static {
        DEBUG_BUILD_TYPES.add(BUILD_TYPE_ENG);
        DEBUG_BUILD_TYPES.add(BUILD_TYPE_USERDEBUG);
    }

    /**
     * Name of the HtcDebugFlag Java class, which is only available on HTC ROMs.
     */
    private static final String HTC_DEBUG_FLAG_CLASSNAME = "com.htc.htcjavaflag.HtcDebugFlag";
    /**
     * The maximum number of stack frames to look back to find the caller method.
     */
    private static final int MAX_CALLER_DATA_DEPTH = 8;

    // Android log tag
    private String tag;

    private boolean prependLoggerName;
    private String simplifiedLoggerName;

    /**
     * Package-private, so instances come from the factory. simplifiedLoggerName is set only when
     * prepending is on, which is the only case in which decorateMessage reads it.
     */
    HMSLogger(String loggerName, String tag, boolean prependLoggerName) {
        this.name = loggerName;
        this.tag = tag;
        this.prependLoggerName = prependLoggerName;
        if (prependLoggerName) {
            this.simplifiedLoggerName = simplifyLoggerName(loggerName);
        }
    }

    /**
     * Determines whether or not TRACE (VERBOSE) level is loggable.
     *
     * @return {@code true} if TRACE level is loggable, {@code false} otherwise.
     */
    @Override
    public boolean isTraceEnabled() {
        // To enable verbose (trace) logging: adb shell setprop log.tag.<tag> 2
        return Log.isLoggable(tag, Log.VERBOSE);
    }

    @Override
    public void trace(String msg) {
        if (isTraceEnabled()) {
            // Only this overload adds the calling method name. trace(String, Throwable) does not.
            Log.v(tag, decorateMessageWithCallingMethod(msg));
        }
    }

    @Override
    public void trace(String format, Object arg) {
        // Formatting runs before the level check, so arguments are always formatted even when
        // TRACE is off.
        trace(format(format, arg));
    }

    @Override
    public void trace(String format, Object arg1, Object arg2) {
        trace(format(format, arg1, arg2));
    }

    @Override
    public void trace(String format, Object... argArray) {
        trace(format(format, argArray));
    }

    @Override
    public void trace(String msg, Throwable t) {
        if (isTraceEnabled()) {
            Log.v(tag, decorateMessage(msg), t);
        }
    }

    /**
     * Determines whether or not DEBUG level is loggable.
     * This implementation takes into account HMS-specific way to enable debug logging
     * by making this decision at runtime (HtcDebugFlag or build type).
     *
     * @return {@code true} if DEBUG level is loggable, {@code false} otherwise.
     */
    @Override
    public boolean isDebugEnabled() {
        // The HMS check runs first, on every call. It logs through trace() and never through
        // debug(), so there is no recursion.
        return isHMSDebugEnabled() || Log.isLoggable(tag, Log.DEBUG);
    }

    @Override
    public void debug(String msg) {
        if (isDebugEnabled()) {
            Log.d(tag, decorateMessage(msg));
        }
    }

    @Override
    public void debug(String format, Object arg) {
        debug(format(format, arg));
    }

    @Override
    public void debug(String format, Object arg1, Object arg2) {
        debug(format(format, arg1, arg2));
    }

    @Override
    public void debug(String format, Object... argArray) {
        debug(format(format, argArray));
    }

    @Override
    public void debug(String msg, Throwable t) {
        if (isDebugEnabled()) {
            Log.d(tag, decorateMessage(msg), t);
        }
    }

    @Override
    public boolean isInfoEnabled() {
        return Log.isLoggable(tag, Log.INFO);
    }

    @Override
    public void info(String msg) {
        if (isInfoEnabled()) {
            Log.i(tag, decorateMessage(msg));
        }
    }

    @Override
    public void info(String format, Object arg) {
        info(format(format, arg));
    }

    @Override
    public void info(String format, Object arg1, Object arg2) {
        info(format(format, arg1, arg2));
    }

    @Override
    public void info(String format, Object... argArray) {
        info(format(format, argArray));
    }

    @Override
    public void info(String msg, Throwable t) {
        if (isInfoEnabled()) {
            Log.i(tag, decorateMessage(msg), t);
        }
    }

    @Override
    public boolean isWarnEnabled() {
        return Log.isLoggable(tag, Log.WARN);
    }

    @Override
    public void warn(String msg) {
        if (isWarnEnabled()) {
            Log.w(tag, decorateMessage(msg));
        }
    }

    @Override
    public void warn(String format, Object arg) {
        warn(format(format, arg));
    }

    @Override
    public void warn(String format, Object arg1, Object arg2) {
        warn(format(format, arg1, arg2));
    }

    @Override
    public void warn(String format, Object... argArray) {
        warn(format(format, argArray));
    }

    @Override
    public void warn(String msg, Throwable t) {
        if (isWarnEnabled()) {
            Log.w(tag, decorateMessage(msg), t);
        }
    }

    @Override
    public boolean isErrorEnabled() {
        return Log.isLoggable(tag, Log.ERROR);
    }

    @Override
    public void error(String msg) {
        if (isErrorEnabled()) {
            Log.e(tag, decorateMessage(msg));
        }
    }

    @Override
    public void error(String format, Object arg) {
        error(format(format, arg));
    }

    @Override
    public void error(String format, Object arg1, Object arg2) {
        error(format(format, arg1, arg2));
    }

    @Override
    public void error(String format, Object... argArray) {
        error(format(format, argArray));
    }

    @Override
    public void error(String msg, Throwable t) {
        if (isErrorEnabled()) {
            Log.e(tag, decorateMessage(msg), t);
        }
    }

    private String format(String format, Object arg) {
        return buildLogFromTuple(MessageFormatter.format(format, arg));
    }

    private String format(String format, Object arg1, Object arg2) {
        return buildLogFromTuple(MessageFormatter.format(format, arg1, arg2));
    }

    private String format(String format, Object... argArray) {
        return buildLogFromTuple(MessageFormatter.arrayFormat(format, argArray));
    }

    /**
     * When MessageFormatter treats a trailing Throwable argument as the throwable, its stack trace
     * is appended directly after the message with no separator.
     */
    private String buildLogFromTuple(FormattingTuple tuple) {
        String message;
        Throwable throwableCandidate = tuple.getThrowable();
        if (throwableCandidate == null) {
            message = tuple.getMessage();
        } else {
            StringBuilder builder = new StringBuilder(String.valueOf(tuple.getMessage()));
            builder.append(Log.getStackTraceString(throwableCandidate));
            message = builder.toString();
        }
        return message;
    }

    /**
     * Decorates message with logger pre-pend if needed.
     *
     * @param msg
     *            Original log message.
     * @return Decorated log message.
     */
    private String decorateMessage(String msg) {
        String decoratedMsg = msg;
        if (this.prependLoggerName) {
            // A null msg is logged as "null".
            StringBuilder builder = new StringBuilder(String.valueOf(msg).length() + 50);
            builder.append(this.simplifiedLoggerName);
            builder.append(": ");
            builder.append(msg);
            decoratedMsg = builder.toString();
        }
        return decoratedMsg;
    }

    /**
     * This method will decorate original {@code msg} by prepending the calling method to the
     * original message.
     *
     * @param msg original message
     * @return decorated message with method name prepended
     */
    private String decorateMessageWithCallingMethod(String msg) {
        // A null msg is logged as "null" here too.
        StringBuilder builder = new StringBuilder(String.valueOf(msg).length() + 50);
        builder.append("[");
        builder.append(getCallerMethodName());
        builder.append("]: ");
        builder.append(decorateMessage(msg));
        return builder.toString();
    }

    /*
     * Returns the name of the method that called this logger, or "?" if it can't be determined.
     */
    private String getCallerMethodName() {
        // Frames up to HMSLogger are skipped, looking back at most 8 frames, so the method found
        // is the one that called the logger.
        final StackTraceElement[] cda = CallerData.extract(new Throwable(), HMSLogger.class.getName(), MAX_CALLER_DATA_DEPTH);
        if (cda != null && cda.length > 0) {
            return cda[0].getMethodName();
        }
        return "?";
    }

    private String simplifyLoggerName(String loggerName) {
        // "com.htc.Foo" becomes "Foo". "Foo" and "com." are returned unchanged.
        int lastDot = loggerName.lastIndexOf('.');
        if (lastDot == -1 || lastDot == loggerName.length() - 1) {
            return loggerName;
        }
        return loggerName.substring(lastDot + 1);
    }

    /**
     * Uses the HtcDebugFlag if it is available; otherwise debug logging
     * is enabled on "eng" and "userdebug" builds.
     *
     * @return true if debug logging is enabled.
     */
    private boolean isHMSDebugEnabled() {
        // Always check current setting of HTC debug flag instead of
        // relying on a cached value (since it can be changed any time).
        boolean isDebugEnabled;
        // Evaluated on every call, with no cached result.
        if (isHtcDebugFlagAvailable()) {
            isDebugEnabled = getHtcDebugFlag();
            trace("HtcDebugFlag: {}", isDebugEnabled);
        } else {
            isDebugEnabled = DEBUG_BUILD_TYPES.contains(Build.TYPE);
            trace("Build type: {}, debug enabled={}", Build.TYPE, isDebugEnabled);
        }
        return isDebugEnabled;
    }

    private boolean getHtcDebugFlag() {
        // Read only after the HtcDebugFlag class has been found.
        return HtcWrapHtcDebugFlag.Htc_DEBUG_flag;
    }

    private boolean isHtcDebugFlagAvailable() {
        boolean isAvailable = false;
        try {
            // Only the presence of the class matters. A missing class means false.
            Class.forName(HTC_DEBUG_FLAG_CLASSNAME);
            isAvailable = true;
            trace("HTCDebugFlag is available.");
        } catch (ClassNotFoundException e) {
            trace("HTCDebugFlag is NOT available (non-HTC ROM).");
        }
        return isAvailable;
    }

}
