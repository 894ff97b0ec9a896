package com.obmevan.share.processor.event;

import com.obmevan.share.processor.Processor;

/**
 * A named event with its body, sent by a processor (the origin) or by the host (no origin).
 */
public class Event<T> {
	private final String _name;
	/**
	 * Null when the host, not a processor, sent the event; check before use.
	 */
	private final Processor _origin;
	private final T _body;

	public Event(final String $name, final Processor $origin, final T $body) {
		_name = $name;
		_origin = $origin;
		_body = $body;
	}

	public String getName() {
		return _name;
	}

	public Processor getOrigin() {
		return _origin;
	}

	public T getBody() {
		return _body;
	}
}
