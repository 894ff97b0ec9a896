package com.obmevan.share.utils.time;

import java.util.concurrent.TimeUnit;

/**
 * Time elapsed since a start point.
 */
public abstract class Clock {

	public abstract long getElapsed(TimeUnit $unit);

	/**
	 * The one clock a chain shares: it starts on its first reading, and time spent paused is not
	 * counted.
	 */
	public static class Pausable extends Clock {
		private long _startNs = -1L;
		private long _pausedAtNs = -1L;
		private long _pausedNs;

		public synchronized long firstTsSystemNs() {
			// The first call from any method fixes the start, and later calls return that same
			// value. Elapsed time therefore counts from the first reading, not from construction.
			if(_startNs < 0) _startNs = System.nanoTime();
			return _startNs;
		}

		public synchronized long getElapsed(final TimeUnit $unit) {
			// While paused, the reading stays at the moment of the pause. Time stops advancing
			// until resume() adds the gap to _pausedNs.
			final long now = _pausedAtNs >= 0 ? _pausedAtNs : System.nanoTime();
			return $unit.convert(now - firstTsSystemNs() - _pausedNs, TimeUnit.NANOSECONDS);
		}

		public synchronized void pause() {
			// A second pause() keeps the first pause time, so repeated pauses are not counted
			// twice.
			if(_pausedAtNs < 0) _pausedAtNs = System.nanoTime();
		}

		public synchronized void resume() {
			// Calling resume() when not paused does nothing.
			if(_pausedAtNs < 0) return;
			_pausedNs += System.nanoTime() - _pausedAtNs;
			_pausedAtNs = -1L;
		}
	}

	/**
	 * Starts from zero at its first reading after it is made or invalidated.
	 */
	public static class MonotonicFromZero extends Clock {
		private long _startNs = -1L;

		public synchronized void invalidate() {
			_startNs = -1L;
		}

		public synchronized long getElapsed(final TimeUnit $unit) {
			final long now = System.nanoTime();
			// The first reading after construction or invalidate() returns 0 and fixes the start.
			if(_startNs < 0) _startNs = now;
			return $unit.convert(now - _startNs, TimeUnit.NANOSECONDS);
		}
	}
}
