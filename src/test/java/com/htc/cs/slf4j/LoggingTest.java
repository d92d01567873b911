/*
 * Checks that SLF4J loggers are bound to HMSLogger and write to the Android log with a fixed tag
 * and a class-name prefix. It also checks how tags are built for long or missing names.
 */
package com.htc.cs.slf4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    /**
     * Reads the newest log entry; each assertion below depends on the log call just before it.
     */
    private static ShadowLog.LogItem last() {
        return ShadowLog.getLogs().get(ShadowLog.getLogs().size() - 1);
    }

    @Test
    public void slf4jLoggersReachAndroidLogWithTheTagRules() {
        Logger logger = LoggerFactory.getLogger(LoggingTest.class);
        assertTrue(logger instanceof HMSLogger);
        logger.info("hello {}", "there");
        assertEquals("DeviceManagement", last().tag);
        assertEquals(Log.INFO, last().type);
        assertEquals("LoggingTest: hello there", last().msg);
        logger.info((String) null);
        assertEquals("LoggingTest: null", last().msg);

        // Long names are shortened to a valid tag.
        new DefaultHMSLoggerFactory().getLogger("com.htc.cs.slf4j.AbstractHMSLoggerFactory").warn("x");
        // The tag has 23 characters: each package segment keeps its first letter and a star, and
        // the class name is cut to fit.
        assertEquals("c*.h*.c*.s*.AbstractHM*", last().tag);
        // A logger without a name is named after its caller.
        LoggerFactory.getLogger((String) null).error("y");
        assertEquals("LoggingTest: y", last().msg);
    }
}
