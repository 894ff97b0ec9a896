/*
 * A test sink plug-in whose factory accepts any config, offers no options and declares no input or
 * output interests. Each processor it makes adds every packet published to it as an "OUTPUT" event
 * to a public, thread-safe list, together with its arrival time and first pixel, so a test can
 * inspect what arrived. A "stop" event moves the processor to TERMINATED.
 */
package com.obmevan.host;

import com.obmevan.cattura_xuggler_commons.utilities.XugglerImageUtilities;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.event.Event;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.xuggler_commons.Packets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.xuggle.xuggler.IVideoPicture;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A plug-in that ends a chain in tests: its processor keeps each video packet it gets, with when
 * and the colour of the first pixel as it arrived.
 */
public class Recorder extends Processor.Factory.Default {

	public Recorder() {
		// Registers under this class's own name as a READ-type factory.
		super(Recorder.class.getName(), Processor.TYPE.READ);
	}

	public boolean verify(final StringMimeType $config) {
		return true;
	}

	public Processor make(final StringMimeType $config, final String... $props) {
		return new Frames();
	}

	public ListenableFuture<StringMimeType> getOptions(final StringMimeType... $parentOutputs) {
		// The future is already complete with null, so callers get no options without waiting.
		return Futures.immediateFuture(null);
	}

	public List<Element.TYPE> getInputInterests() {
		return Collections.emptyList();
	}

	public List<Element.TYPE> getOutputInterests() {
		return Collections.emptyList();
	}

	public static class Frames extends Processor.Default<Packets, Void> {
		/**
		 * A CopyOnWriteArrayList lets event threads add while another thread iterates; each
		 * iteration sees a snapshot of the list taken when it began.
		 */
		public final List<Frame> _frames = new CopyOnWriteArrayList<>();

		@Subscribe(event = "OUTPUT", type = Packets.class)
		public void onOutput(final Event<Packets> $event) {
			// Reads the body as a video picture packet.
			final IVideoPicture picture = $event.getBody().asVideoPicturePacket().content();
			// The arrival time is System.nanoTime converted to milliseconds, so it only orders and
			// spaces frames against each other and is not wall-clock time. Index 0 of getRGB is
			// the packed colour of the first pixel.
			_frames.add(new Frame(System.nanoTime() / 1000000, $event.getBody(), picture, XugglerImageUtilities.getRGB(picture)[0]));
		}

		@Subscribe(event = "stop")
		public void onStop() {
			setState(STATE.TYPE.TERMINATED);
		}
	}

	/**
	 * An immutable record of one arrival, holding the packet and picture objects as they were
	 * received.
	 */
	public static class Frame {
		public final long _atMillis;
		public final Packets _packets;
		public final IVideoPicture _picture;
		public final int _rgb;

		Frame(final long $atMillis, final Packets $packets, final IVideoPicture $picture, final int $rgb) {
			_atMillis = $atMillis;
			_packets = $packets;
			_picture = $picture;
			_rgb = $rgb;
		}
	}
}
