package com.obmevan.share.processor.data_provider.elements;

/**
 * A length of time.
 */
public class Duration extends Timestamp {
	/**
	 * Keeps Timestamp's fields; only the type tells the two apart.
	 */
	@Override
	public TYPE getType() {
		return TYPE.DURATION;
	}
}
