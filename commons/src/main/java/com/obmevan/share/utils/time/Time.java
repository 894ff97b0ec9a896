package com.obmevan.share.utils.time;

/**
 * Sleeping without checked exceptions; an interrupt ends the sleep and stays set on the thread.
 */
public class Time {

	public static void sleep(final long $millis) {
		try {
			Thread.sleep($millis);
		} catch(final InterruptedException $exception) {
			Thread.currentThread().interrupt();
		}
	}

	public static void safeSleep(final long $millis) {
		sleep($millis);
	}
}
