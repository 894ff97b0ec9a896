package com.obmevan.share.xuggler_commons;

import com.obmevan.cattura_commons.vos.data_structures.RefCounted;
import com.obmevan.share.media.commons.MediaData;
import com.google.common.collect.Iterables;
import com.xuggle.xuggler.IAudioSamples;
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

	/**
	 * @return null when no audio bytes are held
	 */
	MediaData.Packet.Audio.ByteArray asAudioByteArrayPacket();

	/**
	 * @return null when no audio samples as shorts are held
	 */
	MediaData.Packet.Audio.ShortArray asAudioShortArrayPacket();

	/**
	 * @return null when no audio samples are held
	 */
	Packet.AudioSamples asAudioSamplesPacket();

	interface Packet {
		interface VideoPicture extends MediaData.Packet<IVideoPicture> {
			boolean isPopulated();
		}

		interface AudioSamples extends MediaData.Packet.Audio<IAudioSamples> {
		}
	}

	class Utils {
		/**
		 * The first source of the first kind held; null when it has none.
		 */
		public static String getSourceID(final Packets $packets) {
			final Set<MediaData.TYPE> types = $packets.types();
			// Preference order is audio bytes, then audio shorts, then the picture. The picture
			// packet is never null, so a packet with neither audio kind still yields the picture
			// packet's source IDs.
			final MediaData.Packet<?> packet = types.contains(MediaData.TYPE.AUDIO_BYTE_ARRAY) ? $packets.asAudioByteArrayPacket()
				: types.contains(MediaData.TYPE.AUDIO_SHORT_ARRAY) ? $packets.asAudioShortArrayPacket() : $packets.asVideoPicturePacket();
			// An empty source set gives null.
			return Iterables.getFirst(packet.sourceIDS(), null);
		}
	}

	class Immutable implements Packets {
		private final IVideoPicture _picture;
		private final long _timestampInNs;
		private final Set<String> _sourceIDs;
		private byte[] _bytes;
		private short[] _shorts;
		private javax.sound.sampled.AudioFormat _audioFormat;

		/**
		 * The source set is stored as passed. Clones share it with this instance.
		 */
		public Immutable(final IVideoPicture $picture, final long $timestampInNs, final Set<String> $sourceIDs) {
			_picture = $picture;
			_timestampInNs = $timestampInNs;
			_sourceIDs = $sourceIDs;
		}

		/**
		 * Audio as bytes and as the same samples in shorts, either may be null.
		 */
		public Immutable(final byte[] $bytes, final short[] $shorts, final long $timestampInNs, final javax.sound.sampled.AudioFormat $format, final Set<String> $sourceIDs) {
			// With no picture, types() never reports VIDEO_PICTURE, and the picture packet is not
			// populated.
			this(null, $timestampInNs, $sourceIDs);
			_bytes = $bytes;
			_shorts = $shorts;
			_audioFormat = $format;
		}

		public Set<MediaData.TYPE> types() {
			// EnumSet keeps declaration order. Each call builds a new set, so a caller may change
			// its copy without affecting this packet.
			final Set<MediaData.TYPE> types = _picture == null ? EnumSet.noneOf(MediaData.TYPE.class) : EnumSet.of(MediaData.TYPE.VIDEO_PICTURE);
			if(_bytes != null) types.add(MediaData.TYPE.AUDIO_BYTE_ARRAY);
			if(_shorts != null) types.add(MediaData.TYPE.AUDIO_SHORT_ARRAY);
			return types;
		}

		public Packet.VideoPicture asVideoPicturePacket() {
			// Each call makes a new view that reads the fields at call time.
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
			// A null picture stays null. Otherwise a deep clone copies the picture, and a shallow
			// one takes a new reference to the same picture.
			final IVideoPicture picture = _picture == null ? null : $deep ? MediaDataUtils.VideoPicture.copy(_picture) : _picture.copyReference();
			final Immutable clone = new Immutable(picture, _timestampInNs, _sourceIDs);
			// Audio arrays are never written to, so clones share them
			clone._bytes = _bytes;
			clone._shorts = _shorts;
			clone._audioFormat = _audioFormat;
			return clone;
		}

		public MediaData.Packet.Audio.ByteArray asAudioByteArrayPacket() {
			// A new wrapper on each call, over the same array.
			return _bytes == null ? null : new Bytes();
		}

		public MediaData.Packet.Audio.ShortArray asAudioShortArrayPacket() {
			return _shorts == null ? null : new Shorts();
		}

		public Packet.AudioSamples asAudioSamplesPacket() {
			return null;
		}

		@Override
		public String toString() {
			// For example, "Packets[VIDEO_PICTURE][a]@1000ns".
			return "Packets" + types() + _sourceIDs + "@" + _timestampInNs + "ns";
		}

		/**
		 * The audio held, as one of its kinds.
		 */
		private abstract class AudioPacket<T> implements MediaData.Packet.Audio<T> {
			private final T _content;

			/**
			 * Content is fixed when the wrapper is made. Format, timestamp and sources are read
			 * from the outer packet on each call.
			 */
			AudioPacket(final T $content) {
				_content = $content;
			}

			public T content() {
				return _content;
			}

			public javax.sound.sampled.AudioFormat audioFormat() {
				return _audioFormat;
			}

			public long timestampInNs() {
				return _timestampInNs;
			}

			public Set<String> sourceIDS() {
				return _sourceIDs;
			}
		}

		private class Bytes extends AudioPacket<byte[]> implements MediaData.Packet.Audio.ByteArray {
			Bytes() {
				super(_bytes);
			}
		}

		private class Shorts extends AudioPacket<short[]> implements MediaData.Packet.Audio.ShortArray {
			Shorts() {
				super(_shorts);
			}
		}
	}

	/**
	 * Packets shared by count; the creator holds the first count. Their memory is left to the
	 * garbage collector, so the last decrement frees nothing that a holder still reads.
	 */
	class ImmutableRefCounted implements Packets, RefCounted<Packets> {
		private final Packets _packets;
		/**
		 * Starts at 1 for the creator, with no increment needed.
		 */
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

		/**
		 * Returns the new count. Nothing here acts when it reaches zero.
		 */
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
			// Returns the inner packets' clone, not a counted wrapper, so the copy carries no
			// count.
			return _packets.clone($deep);
		}

		public MediaData.Packet.Audio.ByteArray asAudioByteArrayPacket() {
			return _packets.asAudioByteArrayPacket();
		}

		public MediaData.Packet.Audio.ShortArray asAudioShortArrayPacket() {
			return _packets.asAudioShortArrayPacket();
		}

		public Packet.AudioSamples asAudioSamplesPacket() {
			return _packets.asAudioSamplesPacket();
		}

		@Override
		public String toString() {
			// For example, "Packets[...]@...nsx2" for a count of 2.
			return _packets + "x" + _count;
		}
	}
}
