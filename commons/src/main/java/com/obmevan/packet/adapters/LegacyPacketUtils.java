package com.obmevan.packet.adapters;

import com.obmevan.packet.Packet;
import com.obmevan.share.xuggler_commons.Packets;
import com.xuggle.xuggler.IVideoPicture;

import java.time.Duration;

/**
 * Packets of the older model as packets of this one.
 */
public class LegacyPacketUtils {

	/**
	 * The same picture, not copied, with its timestamp and sources.
	 */
	public static Packet<IVideoPicture> convert(final Packets.Packet.VideoPicture $packet) {
		// Nanoseconds become a Duration: 40000000 ns gives PT0.04S.
		return Packet.of(Packet.Type.VIDEO, $packet.content(), Duration.ofNanos($packet.timestampInNs()), $packet.sourceIDS());
	}
}
