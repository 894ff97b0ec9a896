package com.obmevan.share.utils.time;

import java.util.concurrent.TimeUnit;

/**
 * Frame rates: pacing to one, measuring one, and keeping to one.
 */
public class FPS {

	public static class VO {
		/**
		 * How long to sleep between frames to send at a rate.
		 */
		public static class Sleeper {
			private final int _fps;

			public Sleeper(final int $fps) {
				_fps = $fps;
			}

			/**
			 * 1000 / fps, whole milliseconds; a rate below 1 counts as 1.
			 */
			public long getFPSRatioInMilliseconds() {
				// Integer division truncates. For example, 30 fps gives 33 ms, so the real pace is
				// about 30.3 frames per second.
				return 1000 / Math.max(_fps, 1);
			}
		}

		/**
		 * Counts events since a start time on the System.nanoTime() scale; time spent paused is
		 * not counted in the rate.
		 */
		public static class Counter {
			private Clock.Pausable _active = new Clock.Pausable();
			private long _count;
			private long _startNs = -1L;

			/**
			 * Sets the start the rate is measured from; a new start also restarts the count and pauses.
			 */
			public synchronized void startInNs(final long $startNs) {
				// Passing the start already set keeps the count and the clock as they are.
				if($startNs != _startNs) {
					_count = 0;
					_active = new Clock.Pausable();
				}
				_startNs = $startNs;
				// The clock's start is fixed here, at call time. The gap back to $startNs is added
				// when the rate is read.
				_active.firstTsSystemNs();
			}

			public synchronized void increment(final int $count) {
				_count += $count;
			}

			public synchronized long getCount() {
				return _count;
			}

			/**
			 * The count divided by the time counted, in events per {@code $unit}; 0 before the start.
			 */
			public synchronized double getCountPerUnit(final TimeUnit $unit) {
				// Counted time is the clock's unpaused time plus the gap from $startNs to the
				// clock's start. For example, a start 2 s before the clock started, and 8 s run
				// with 1 s paused, gives 7 + 2 = 9 s.
				final long elapsedNs = _active.getElapsed(TimeUnit.NANOSECONDS) + _active.firstTsSystemNs() - _startNs;
				// For example, 90 events over 3e9 ns read in SECONDS is 90 * 1e9 / 3e9 = 30.
				return _startNs < 0 || elapsedNs <= 0 ? 0 : (double) _count * $unit.toNanos(1) / elapsedNs;
			}

			/**
			 * These go to whichever clock is current. A later startInNs with a new start replaces
			 * that clock and drops its pause state.
			 */
			public void pause() {
				_active.pause();
			}

			public void resume() {
				_active.resume();
			}
		}

		/**
		 * Keeps to a rate by the timestamps of what it is shown: one is kept when it comes at least
		 * 1/target s after the last one kept.
		 */
		public static class AnalyzeTimestampsCounter {
			private final int _targetFPS;
			private long _firstNs = -1L;
			private long _lastNs = -1L;
			private long _kept;

			public AnalyzeTimestampsCounter(final int $targetFPS) {
				_targetFPS = $targetFPS;
			}

			/**
			 * The rate rounded to whole frames per second.
			 */
			public AnalyzeTimestampsCounter(final double $targetFPS) {
				this((int) Math.round($targetFPS));
			}

			public double targetFPS() {
				return _targetFPS;
			}

			/**
			 * @return whether to keep the item stamped {@code $timestampNs}; a kept one becomes the
			 * last kept
			 */
			public synchronized boolean shouldUseWithUpdateInternals(final long $timestampNs) {
				// The interval is whole nanoseconds, and a target below 1 counts as 1. At 30 fps
				// it is 33,333,333 ns, so an item 30 ms after the last kept one is dropped.
				if(_lastNs >= 0 && $timestampNs - _lastNs < TimeUnit.SECONDS.toNanos(1) / Math.max(_targetFPS, 1)) return false;
				if(_firstNs < 0) _firstNs = $timestampNs;
				_lastNs = $timestampNs;
				_kept++;
				return true;
			}

			/**
			 * The kept items per second of timestamps between the first and the last kept.
			 */
			public synchronized double effectiveFPS() {
				// n kept items span n - 1 intervals. For example, 31 kept over 1e9 ns gives 30.0.
				// With fewer than two kept, or zero span, the result is 0.
				return _lastNs > _firstNs ? (_kept - 1) * 1e9 / (_lastNs - _firstNs) : 0;
			}

			/**
			 * Nothing to do: the timestamps stop while the session is paused.
			 */
			public void pause() {
			}

			/**
			 * The next item is kept whatever its timestamp.
			 */
			public synchronized void resume() {
				// _firstNs is not reset, so effectiveFPS keeps spanning from before the pause.
				_lastNs = -1L;
			}
		}

		/**
		 * Keeps to a rate by timestamps in ns: one is kept when it comes at least 1/target s after
		 * the last one kept, the first compared with the checkpoint it starts from.
		 */
		public static class TimestampCheckpoint {
			private long _lastNs;
			private double _targetFPS;

			public TimestampCheckpoint(final long $startNs) {
				_lastNs = $startNs;
			}

			public double targetFPS() {
				return _targetFPS;
			}

			public void targetFPS(final double $targetFPS) {
				_targetFPS = $targetFPS;
			}

			/**
			 * @return whether to keep the item stamped {@code $timestampNs}; a kept one becomes the
			 * checkpoint
			 */
			public synchronized boolean checkTimestamp(final long $timestampNs) {
				// The interval is a double, e.g. 1e9 / 24 = 41,666,666.7 ns. The target must be
				// set before the first check: at its default of 0 the interval is infinite and
				// nothing is kept.
				if($timestampNs - _lastNs < TimeUnit.SECONDS.toNanos(1) / _targetFPS) return false;
				_lastNs = $timestampNs;
				return true;
			}
		}
	}
}
