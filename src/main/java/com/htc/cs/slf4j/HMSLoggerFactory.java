package com.htc.cs.slf4j;

/**
 * HMS logger factory which uses a single fixed tag for all loggers.
 */
public class HMSLoggerFactory extends AbstractHMSLoggerFactory {

    @Override
    protected String getTag(String loggerName) {
        // Every logger shares this tag, so a single log.tag property controls all levels. Each
        // message still starts with the logger name.
        return "DeviceManagement";
    }

}
