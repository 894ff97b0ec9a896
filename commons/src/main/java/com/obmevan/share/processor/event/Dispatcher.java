package com.obmevan.share.processor.event;

/**
 * Sends events from one processor to its direct children; delivery ends before send returns.
 */
public interface Dispatcher {

	/**
	 * Sends a new event whose origin is the processor this dispatcher belongs to.
	 */
	void send(String $event, Object $body);

	/**
	 * Passes an event on unchanged, keeping its origin.
	 */
	void send(Event<?> $event);
}
