package com.obmevan.share.xuggler_commons;

import com.obmevan.cattura_commons.vos.data_structures.RefCounted;
import com.obmevan.share.media.commons.MediaData;
import com.google.common.collect.Iterables;
import com.xuggle.xuggler.IVideoPicture;

import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The media that one event carries between processors, readable as each kind it holds.
 */
public interface Packets {

	/**
	 * The kinds held, in the order of {@link MediaData.TYPE}.
	 */
	Set<MediaData.TYPE> types();

	/**
	 * Never null: a packet that holds no picture is not populated.
	 */
	Packet.VideoPicture asVideoPicturePacket();

	/**
	 * @return null when no buffered image is held
	 */
	MediaData.Packet.Video.AWTBufferedImage asAWTBufferedImagePacket();

	/**
	 * @param $deep true to copy the media, false for new references to the same media
	 */
	Packets clone(boolean $deep);

	interface Packet {
		interface VideoPicture extends MediaData.Packet<IVideoPicture> {
			boolean isPopulated();
		}
	}

	class Immutable implements Packets {
		private final IVideoPicture _picture;
		private final long _timestampInNs;
		private final Set<String> _sourceIDs;

		public Immutable(final IVideoPicture $picture, final long $timestampInNs, final Set<String> $sourceIDs) {
			_picture = $picture;
			_timestampInNs = $timestampInNs;
			_sourceIDs = $sourceIDs;
		}

		public Set<MediaData.TYPE> types() {
			return _picture == null ? EnumSet.noneOf(MediaData.TYPE.class) : EnumSet.of(MediaData.TYPE.VIDEO_PICTURE);
		}

		public Packet.VideoPicture asVideoPicturePacket() {
			return new Packet.VideoPicture() {
				public IVideoPicture content() {
					return _picture;
				}

				public long timestampInNs() {
					return _timestampInNs;
				}

				public Set<String> sourceIDS() {
					return _sourceIDs;
				}

				public boolean isPopulated() {
					return _picture != null;
				}
			};
		}

		public MediaData.Packet.Video.AWTBufferedImage asAWTBufferedImagePacket() {
			return null;
		}

		public Packets clone(final boolean $deep) {
			final IVideoPicture picture = _picture == null ? null : $deep ? MediaDataUtils.VideoPicture.copy(_picture) : _picture.copyReference();
			return new Immutable(picture, _timestampInNs, _sourceIDs);
		}

		@Override
		public String toString() {
			return "Packets" + types() + _sourceIDs + "@" + _timestampInNs + "ns";
		}
	}

	class Utils {
		/**
		 * The first id of the sources the packets came from; null when there is none.
		 */
		public static String getSourceID(final Packets $packets) {
			return Iterables.getFirst($packets.asVideoPicturePacket().sourceIDS(), null);
		}
	}

	/**
	 * Packets shared by count; the creator holds the first count. Their memory is left to the
	 * garbage collector, so the last decrement frees nothing that a holder still reads.
	 */
	class ImmutableRefCounted implements Packets, RefCounted<Packets> {
		private final Packets _packets;
		private final AtomicInteger _count = new AtomicInteger(1);

		private ImmutableRefCounted(final Packets $packets) {
			_packets = $packets;
		}

		public static ImmutableRefCounted create(final Packets $packets) {
			return new ImmutableRefCounted($packets);
		}

		public int increment() {
			return _count.incrementAndGet();
		}

		public int decrement() {
			return _count.decrementAndGet();
		}

		public Set<MediaData.TYPE> types() {
			return _packets.types();
		}

		public Packet.VideoPicture asVideoPicturePacket() {
			return _packets.asVideoPicturePacket();
		}

		public MediaData.Packet.Video.AWTBufferedImage asAWTBufferedImagePacket() {
			return _packets.asAWTBufferedImagePacket();
		}

		public Packets clone(final boolean $deep) {
			return _packets.clone($deep);
		}

		@Override
		public String toString() {
			return _packets + "x" + _count;
		}
	}
}
