/*
 * A recording position held as nanoseconds since the start, built from an amount and a TimeUnit
 * and read back as a java.time.Duration.
 */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;

import java.util.concurrent.TimeUnit;

/**
 * A point in time of a recording, from its start.
 */
public class Timestamp extends Element {
	private long _nanos;

	public Timestamp() {
	}

	public Timestamp(final long $amount, final TimeUnit $unit) {
		// toNanos saturates at Long.MAX_VALUE instead of overflowing; e.g. 2 SECONDS gives
		// 2000000000.
		_nanos = $unit.toNanos($amount);
	}

	public java.time.Duration getTimestamp() {
		return java.time.Duration.ofNanos(_nanos);
	}

	@Override
	public TYPE getType() {
		return TYPE.TIMESTAMP;
	}
}
