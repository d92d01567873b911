/*
 * Provides the binder class that slf4j looks up by its fixed name, so LoggerFactory obtains every
 * logger from the HMSLoggerFactory held by this singleton.
 */
package org.slf4j.impl;

import com.htc.cs.slf4j.HMSLoggerFactory;

import org.slf4j.ILoggerFactory;
import org.slf4j.spi.LoggerFactoryBinder;

/**
 * Binds slf4j 1.7's LoggerFactory to the HMS logger factory, so every logger logs to android.util.Log.
 */
public class StaticLoggerBinder implements LoggerFactoryBinder {

    private static final StaticLoggerBinder SINGLETON = new StaticLoggerBinder();

    /** The slf4j API version this binding is compiled against. */
    public static String REQUESTED_API_VERSION = "1.7.36";

    /**
     * Created once with the singleton binder, so all loggers come from this one factory.
     */
    private final ILoggerFactory loggerFactory = new HMSLoggerFactory();

    public static StaticLoggerBinder getSingleton() {
        return SINGLETON;
    }

    @Override
    public ILoggerFactory getLoggerFactory() {
        return loggerFactory;
    }

    @Override
    public String getLoggerFactoryClassStr() {
        return HMSLoggerFactory.class.getName();
    }
}
