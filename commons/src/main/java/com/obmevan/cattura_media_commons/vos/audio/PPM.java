package com.obmevan.cattura_media_commons.vos.audio;

import com.obmevan.cattura_commons.vos.concurrent.Runner;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Peak programme meter: levels of blocks of signed 16-bit samples, in sample units (0 to 32767).
 */
public class PPM {

	/**
	 * The level given for silence, under that of the smallest 16-bit step (about -90 dB).
	 */
	public static final double MIN_DB = -96;

	/**
	 * Decibels of a ratio to full scale: 20 log10 of an amplitude, 10 log10 of a power; never under
	 * {@link #MIN_DB}, so silence gives a number.
	 */
	public static double getDB(final double $ratio, final boolean $amplitude) {
		// A ratio of 0 gives negative infinity, raised to -96. An amplitude of 0.5 gives about
		// -6.02 dB.
		return Math.max(($amplitude ? 20 : 10) * Math.log10($ratio), MIN_DB);
	}

	/**
	 * Measures each block it is given and tells its callback: the block's RMS and peak, the lowest
	 * and highest block peak so far, and the noise floor, the mean RMS of the blocks so far that were
	 * no louder than the mean of all blocks. A measure that is not asked for is told as 0.
	 */
	public abstract static class OutputMeter {

		public interface Callback {
			void onCalculation(long $timestamp, TimeUnit $unit, short $rms, short $peak, short $minPeak, short $maxPeak, short $noiseAvg);
		}

		private final Callback _callback;
		private boolean _currentPeak;
		private boolean _maxPeak;
		private boolean _minPeak;
		private boolean _noiseFloor;
		private boolean _rms;
		private int _highest;
		/**
		 * Starts at the top so that the first block's peak replaces it.
		 */
		private int _lowest = Short.MAX_VALUE;
		private double _rmsSum;
		private long _blocks;
		private double _quietSum;
		private long _quietBlocks;

		protected OutputMeter(final Callback $callback) {
			_callback = $callback;
		}

		public abstract void analyze(short[] $samples, long $timestamp, TimeUnit $unit);

		public void calculateCurrentPeak(final boolean $calculate) {
			_currentPeak = $calculate;
		}

		public void calculateMaxPeak(final boolean $calculate) {
			_maxPeak = $calculate;
		}

		public void calculateMinPeak(final boolean $calculate) {
			_minPeak = $calculate;
		}

		public void calculateNoiseFloor(final boolean $calculate) {
			_noiseFloor = $calculate;
		}

		public void calculateRMS(final boolean $calculate) {
			_rms = $calculate;
		}

		protected void calculate(final short[] $samples, final long $timestamp, final TimeUnit $unit) {
			if($samples.length == 0) return;
			int peak = 0;
			double squares = 0;
			for(final short sample : $samples) {
				// The short is widened to int, so abs(-32768) is 32768; the next line clamps it to
				// 32767.
				peak = Math.max(peak, Math.abs(sample));
				squares += (double) sample * sample;
			}
			peak = Math.min(peak, Short.MAX_VALUE);
			final double rms = Math.sqrt(squares / $samples.length);
			_highest = Math.max(_highest, peak);
			_lowest = Math.min(_lowest, peak);
			_rmsSum += rms;
			_blocks++;
			// The mean includes this block, so the first block always counts as quiet.
			// _quietBlocks is thus never 0 at the callback, and no division by zero occurs.
			if(rms <= _rmsSum / _blocks) {
				_quietSum += rms;
				_quietBlocks++;
			}
			// A block of all -32768 has an RMS of 32768; clamping keeps the cast to short from
			// wrapping it negative.
			_callback.onCalculation($timestamp, $unit, (short) (_rms ? Math.min(Math.round(rms), Short.MAX_VALUE) : 0), (short) (_currentPeak ? peak : 0),
				(short) (_minPeak ? _lowest : 0), (short) (_maxPeak ? _highest : 0), (short) (_noiseFloor ? Math.round(_quietSum / _quietBlocks) : 0));
		}

		/**
		 * Measures each block on the calling thread.
		 */
		public static class NotThreaded extends OutputMeter {
			public NotThreaded(final Callback $callback) {
				super($callback);
			}

			@Override
			public void analyze(final short[] $samples, final long $timestamp, final TimeUnit $unit) {
				calculate($samples, $timestamp, $unit);
			}
		}

		/**
		 * Queues a copy of each block for the runner it is the listener of, which measures them one
		 * a cycle; a block that finds the queue full is dropped.
		 */
		public static class Threaded extends OutputMeter implements Runner.Listener {
			private final BlockingQueue<Object[]> _queue;

			public Threaded(final Callback $callback, final int $queueSize) {
				super($callback);
				_queue = new ArrayBlockingQueue<>($queueSize);
			}

			@Override
			public void analyze(final short[] $samples, final long $timestamp, final TimeUnit $unit) {
				// The block is copied because the caller may reuse its array once analyze returns.
				// offer drops the block when the queue is full.
				_queue.offer(new Object[]{$samples.clone(), $timestamp, $unit});
			}

			public void onCycle() {
				try {
					// The timeout lets a cycle end within 100 ms with no blocks, so a halt or
					// shutdown is noticed.
					final Object[] block = _queue.poll(100, TimeUnit.MILLISECONDS);
					if(block != null) calculate((short[]) block[0], (Long) block[1], (TimeUnit) block[2]);
				} catch(final InterruptedException $exception) {
					// Woken to halt or shut down
				}
			}

			public void onStart() {
			}

			public void onHalt() {
			}

			public void onResume() {
			}

			public void onShutdown() {
				// Blocks still queued are dropped, so a restart does not measure blocks from
				// before.
				_queue.clear();
			}
		}
	}
}
