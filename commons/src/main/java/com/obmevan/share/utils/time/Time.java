package com.obmevan.share.utils.time;

import java.util.concurrent.TimeUnit;

/**
 * Sleeping without checked exceptions; an interrupt ends the sleep and stays set on the thread.
 */
public class Time {

	public static void sleep(final long $millis) {
		try {
			Thread.sleep($millis);
		} catch(final InterruptedException $exception) {
			// The interrupt ends the sleep early. The flag is set again so callers further up can
			// still see it.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Behaves exactly like sleep(long).
	 */
	public static void safeSleep(final long $millis) {
		sleep($millis);
	}

	public static void safeSleep(final VO.Duration $duration) {
		sleep($duration.toMillis());
	}

	public static class VO {
		/**
		 * An amount of time in a unit.
		 */
		public static class Duration {
			private final long _amount;
			private final TimeUnit _unit;

			private Duration(final long $amount, final TimeUnit $unit) {
				_amount = $amount;
				_unit = $unit;
			}

			public static Duration of(final long $amount, final TimeUnit $unit) {
				return new Duration($amount, $unit);
			}

			public long toMillis() {
				// TimeUnit conversion truncates and saturates. For example, 1500 microseconds
				// gives 1 ms, and an overflowing amount gives Long.MAX_VALUE.
				return _unit.toMillis(_amount);
			}
		}

		/**
		 * Tells a listener once a time has passed, on a daemon thread of its own.
		 */
		public static class Timeout {
			public interface Listener {
				void onTimeout();
			}

			public static void countdown(final long $millis, final Listener $listener) {
				final Thread thread = new Thread(() -> {
					sleep($millis);
					$listener.onTimeout();
				}, "Timeout");
				// As a daemon, a pending timeout does not keep the JVM alive. The listener then
				// runs on this thread, not the caller's.
				thread.setDaemon(true);
				thread.start();
			}
		}
	}
}
