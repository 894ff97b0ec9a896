package com.obmevan.packet;

import com.obmevan.cattura_commons.vos.data_structures.RefCounted;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The packets that one event carries between processors, shared by count; the creator holds the
 * first count. Their memory is left to the garbage collector.
 */
public class Packets implements RefCounted<Packets> {
	private final List<Packet<?>> _packets;
	/**
	 * Starts at 1 for the creator. Each further holder increments, and each holder decrements when
	 * done. Reaching 0 releases nothing here.
	 */
	private final AtomicInteger _count = new AtomicInteger(1);

	private Packets(final List<Packet<?>> $packets) {
		_packets = $packets;
	}

	public static Packets of(final Packet<?>... $packets) {
		// A fixed-size list backed by the given array.
		return new Packets(Arrays.asList($packets));
	}

	/**
	 * The first packet whose content is a {@code $type}.
	 */
	@SuppressWarnings("unchecked")
	public <T> Optional<Packet<T>> getPacket(final Class<T> $type) {
		// When several packets match, the one passed first to of wins.
		return _packets.stream().filter($packet -> $type.isInstance($packet.getContent())).map($packet -> (Packet<T>) $packet).findFirst();
	}

	public int increment() {
		return _count.incrementAndGet();
	}

	public int decrement() {
		return _count.decrementAndGet();
	}

	@Override
	public String toString() {
		return "Packets" + _packets + "x" + _count;
	}
}
