/*
 * Times a block of work and logs a start line and the elapsed milliseconds around it. The three
 * overloads take a Runnable, a Callable that may throw checked exceptions, or a PerfCallable that
 * may not, so callers of the last need no throws clause.
 */
package com.htc.cs.dm.util;

import android.os.SystemClock;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Perf {

	private static final Logger LOGGER = LoggerFactory.getLogger(Perf.class);

	private Perf() {
		// utility class
	}

	public static void withPerf(String title, Runnable closure) {
		LOGGER.info("{} - start...", title);
		// uptimeMillis does not advance during deep sleep, so time spent asleep is not counted.
		long startTime = SystemClock.uptimeMillis();
		try {
			closure.run();
		} finally {
			long endTime = SystemClock.uptimeMillis();
			long elapsedTime = endTime - startTime;

			LOGGER.info("{} - complete: {} ms", title, elapsedTime);
		}
	}

	public static <T> T withPerf(String title, Callable<T> closure) throws Exception {
		LOGGER.info("{} - start...", title);
		long startTime = SystemClock.uptimeMillis();
		try {
			return closure.call();
		} finally {
			long endTime = SystemClock.uptimeMillis();
			long elapsedTime = endTime - startTime;

			LOGGER.info("{} - complete: {} ms", title, elapsedTime);
		}
	}

	public static <T> T withPerf(String title, PerfCallable<T> closure) {
		LOGGER.info("{} - start...", title);
		long startTime = SystemClock.uptimeMillis();
		try {
			return closure.call();
		} finally {
			long endTime = SystemClock.uptimeMillis();
			long elapsedTime = endTime - startTime;

			LOGGER.info("{} - complete: {} ms", title, elapsedTime);
		}
	}

	/**
	 * Like Callable but with no checked exception on call, which lets the matching withPerf skip
	 * declaring throws Exception.
	 */
	public interface PerfCallable<T> {

		public T call();
	}
}
