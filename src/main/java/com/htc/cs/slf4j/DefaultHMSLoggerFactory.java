package com.htc.cs.slf4j;

/**
 * Default HMS logger factory.
 * Use it if you want to use {@linkplain org.slf4j.LoggerFactory} in external applications
 * in order to get HMS logger instances.
 */
public class DefaultHMSLoggerFactory extends AbstractHMSLoggerFactory {
}
