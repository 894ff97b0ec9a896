package com.obmevan.packet;

import com.xuggle.xuggler.IVideoPicture;

import java.time.Duration;
import java.util.Set;

/**
 * One piece of data of a kind, stamped with its time since the session started and the ids of the
 * sources it came from.
 */
public class Packet<T> {

	public enum Type {
		VIDEO, METADATA
	}

	private final Type _type;
	private final T _content;
	private final Duration _timestamp;
	private final Set<String> _sourceIds;

	private Packet(final Type $type, final T $content, final Duration $timestamp, final Set<String> $sourceIds) {
		_type = $type;
		_content = $content;
		_timestamp = $timestamp;
		_sourceIds = $sourceIds;
	}

	public static <T> Packet<T> of(final Type $type, final T $content, final Duration $timestamp, final Set<String> $sourceIds) {
		return new Packet<>($type, $content, $timestamp, $sourceIds);
	}

	public T getContent() {
		return _content;
	}

	public Duration getTimestamp() {
		return _timestamp;
	}

	public Set<String> getSourceIds() {
		return _sourceIds;
	}

	/**
	 * @param $deep true to copy a picture's pixels; other content is shared either way
	 */
	@SuppressWarnings("unchecked")
	public Packet<T> copy(final boolean $deep) {
		// IVideoPicture.make copies the picture. The timestamp and the source id set are the same
		// objects in both packets.
		return of(_type, $deep && _content instanceof IVideoPicture ? (T) IVideoPicture.make((IVideoPicture) _content) : _content, _timestamp, _sourceIds);
	}

	@Override
	public String toString() {
		// For example "VIDEO[cam1]@PT0.04S".
		return _type + _sourceIds.toString() + "@" + _timestamp;
	}
}
