/*
 * Passes every packet from its parent processors straight through, and tracks for each video
 * source when its last picture arrived. Once a source has been silent for five seconds, a
 * background runner sends a replacement frame for it on OUTPUT once per cycle. onRegister must run
 * first: it loads the replacement image or builds a solid color one, then creates one Switcher per
 * parent video source and the runner. onPacket refreshes a source's Switcher, and the runner's
 * Listener asks each Switcher whether it is quiet and, if so, for a resampled, timestamped frame.
 * The start, pause, resume and stop events drive the runner and the shared state.
 */
package com.obmevan.plugins.modification.video;

import com.obmevan.cattura_commons.vos.concurrent.Runner;
import com.obmevan.cattura_commons.vos.data_structures.RefCounted;
import com.obmevan.cattura_media_commons.properties.ImageExtension;
import com.obmevan.cattura_media_commons.vos.image.ImageUtilities;
import com.obmevan.cattura_xuggler_commons.utilities.XugglerImageUtilities;
import com.obmevan.cattura_xuggler_commons.vos.implementations.XugglerSafeVideoResamplerCache;
import com.obmevan.share.media.commons.MediaData;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.elements.VideoFrame;
import com.obmevan.share.processor.event.Dispatcher;
import com.obmevan.share.processor.event.Event;
import com.obmevan.share.utils.io.LoggingUtils;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.utils.time.Clock;
import com.obmevan.share.utils.time.FPS;
import com.obmevan.share.utils.time.Time;
import com.obmevan.share.xuggler_commons.MediaDataUtils;
import com.obmevan.share.xuggler_commons.Packets;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NoSignalFrameFilterLink implements Processor<Packets, Packets> {

	private class Listener implements Runner.Listener {
		@Override
		public void onCycle() {
			
			// Paused or terminated links send nothing; onPause and onStop set these states.
			if (getState().isAny(Processor.STATE.TYPE.PAUSED, Processor.STATE.TYPE.TERMINATED))
				return;
			
			for(Map.Entry<String, Switcher> entry : _switchers.entrySet()) {
				if (entry.getValue().hasNoSignal() == false)
					continue;
				
				// The Switcher's packet is cloned and wrapped in a reference count for dispatch,
				// and the decrement afterwards gives up the reference taken here.
				Packets packet = entry.getValue().asPacket();
				RefCounted refCounted = Packets.ImmutableRefCounted.create(packet.clone(false));
				_dispatcher.send("OUTPUT", refCounted);			
				refCounted.decrement();
			}
			
			// Paces the loop by the frame period of the sleeper built for 30 frames per second, so
			// a silent source gets one replacement frame per pass.
			Time.sleep(FPS.getFPSRatioInMilliseconds());
		}

		@Override
		public void onStart() {
			_state.setType(Processor.STATE.TYPE.RUNNING);
		}

		@Override
		public void onHalt() {
		}

		@Override
		public void onResume() {
		}

		@Override
		public void onShutdown() {
			// Runs once the runner shuts down after onStop; each Switcher frees its black picture
			// and resampler, and from then on its update ignores packets.
			_state.setType(Processor.STATE.TYPE.TERMINATED);
			_status.setType(STATUS.TYPE.SUCCEEDED);
			
			// brute force cleanup
			for(Map.Entry<String, Switcher> entry : _switchers.entrySet()) {
				entry.getValue().cleanup();
			}
		}
	}
	
	/**
	 * Holds one source's arrival time and last timestamp, and turns the shared replacement image
	 * into a frame of that source's size with a timestamp that continues its timeline.
	 */
	private class Switcher {
		
		private final AtomicBoolean _isValid = new AtomicBoolean(true);
		/**
		 * The two grace periods in milliseconds: 3000 of black frames before the first packet, and
		 * 5000 of silence before a source counts as lost.
		 */
		private final long WAIT_BEFORE_SENDING_NO_SIGNAL = TimeUnit.SECONDS.toMillis(3);
		private final long DELAY_MILLIS  = TimeUnit.SECONDS.toMillis(5); // wait 5 seconds before considering the link dead
		
		private final Dimension _size;
		private final String _sourceID;
		
		private IVideoPicture _solidBlackVideoPicture;
		private XugglerSafeVideoResamplerCache _resampler;
		
		/**
		 * A value of -1 means no frame has been produced yet, or no packet has arrived yet.
		 */
		private volatile long _startTime = -1;
		private volatile long _lastPacketRecievedAt = -1;
		private volatile long _lastPacketTimestampNs = -1;
		
		Switcher(String sourceID, Dimension size) {
			_sourceID = sourceID;
			_size = size;
			// The resampler uses the source's size and the replacement image's pixel type, so
			// _noSignalImage must already be set; onRegister therefore loads it before it creates
			// switchers.
			_resampler = new XugglerSafeVideoResamplerCache(_size.width, _size.height, _noSignalImage.getPixelType());
			
			// solid black frame sent while waiting for the first packet
			Optional<IVideoPicture> solidVideoPicture = MediaDataUtils.VideoPicture.Factory.makeAndFill(_noSignalImage.getPixelType(), _size.width, _size.height, java.awt.Color.BLACK);
			
			if(solidVideoPicture.isPresent()) {
				_solidBlackVideoPicture = solidVideoPicture.get();
			} else {
				_logger.log(Level.WARNING, "Unable to create solid frame for no signal link {0} at dimensions {1}x{2}", new Object[] { _sourceID, _size.width, _size.height });
			}
		}
		
		void update(Packets.Packet.VideoPicture packet) {		
			if (_isValid.get() == false)
				return; // we've been terminated
			
			// Only arrival time and timestamp are kept; the picture itself is never stored.
			_lastPacketRecievedAt = System.currentTimeMillis();
			_lastPacketTimestampNs = packet.timestampInNs();
		}
		
		Packets asPacket() {
			
			// The black-frame window starts at the first frame this switcher produces, not when it
			// is constructed.
			if(_startTime == -1)
				_startTime = System.currentTimeMillis();
			
			// until the first frame arrives, send solid black frames for a short while before the no signal image
			final boolean isSendingSolidColorFrame =
					_solidBlackVideoPicture != null &&
					_lastPacketRecievedAt == -1 &&
					System.currentTimeMillis() - _startTime <= WAIT_BEFORE_SENDING_NO_SIGNAL;
			
			// make sure to resample as we may change data type
			IVideoPicture pictureToSend = isSendingSolidColorFrame ? _solidBlackVideoPicture : _noSignalImage;
			
			// On a failed resample the resampler is rebuilt and retried once; if that also fails,
			// the replacement image is resampled instead of the black frame.
			if(_resampler.resample(pictureToSend) == false) {	
				_resampler.clear(); // something went horribly wrong, let's brute force a correct state
				_resampler = new XugglerSafeVideoResamplerCache(_size.width, _size.height, _noSignalImage.getPixelType());
				_logger.log(Level.WARNING, "Created new resampler for {0}...", new Object[] { _sourceID });
				
				if(_resampler.resample(pictureToSend) == false) {
					_logger.log(Level.WARNING, "Failed to resample image for {0}! Falling back to no signal image...", new Object[] { _sourceID });
					_resampler.resample(_noSignalImage);
				}
			}
			
			// create generic pts
			long timeStamp = makeNoSignalPts();
			// Timestamps are in nanoseconds, but the picture takes microseconds, so 16,000,000,000
			// ns becomes 16,000,000; the packet keeps the nanosecond value.
			long timeStampInMicros = timeStamp / 1000;
			
			// set pts for the new picture we're sending
			IVideoPicture picture = _resampler.getOutputVideoPicture();
			picture.setPts(timeStampInMicros);
			picture.setTimeStamp(timeStampInMicros);
			
			return new Packets.Immutable(picture, timeStamp, ImmutableSet.of(_sourceID));
		}
		
		void cleanup() {
			// release native resources and mark the switcher invalid
			synchronized (_isValid) {
				if (_solidBlackVideoPicture != null)
					_solidBlackVideoPicture.delete();
				_resampler.clear();
				_isValid.set(false);
			}
		}
		
		void pause() {
		}
		
		/**
		 * Counting resume as a fresh packet restarts the five second grace period, so a pause does
		 * not immediately set off no signal frames. Before any packet, resume starts over with the
		 * black frames.
		 */
		void unpause() {
			_startTime = System.currentTimeMillis();
			if (_lastPacketRecievedAt != -1)
				_lastPacketRecievedAt = System.currentTimeMillis();
		}
		
		public boolean hasNoSignal() {
			// Before any packet the stored value is -1, so the difference is the whole current
			// time and a source counts as silent at once. After a packet at time t, this is false
			// at t+4999 and true from t+5000.
			return (System.currentTimeMillis() - _lastPacketRecievedAt) >= DELAY_MILLIS;
		}
		
		private long makeNoSignalPts() {
			// Until a packet arrives, the link clock's elapsed time is used as the timestamp.
			if(_lastPacketRecievedAt == -1) {
				// we have never received a frame, so assume we're in sync
				return _clock.getElapsed(TimeUnit.NANOSECONDS);
			}
			
			// Extends the last real timestamp by the wall time since it arrived: a last timestamp
			// of 10,000,000,000 ns with 6000 ms elapsed gives 16,000,000,000 ns.
			return _lastPacketTimestampNs + TimeUnit.NANOSECONDS.convert(System.currentTimeMillis() - _lastPacketRecievedAt, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * This static field shadows the imported FPS class inside this class, and onCycle sleeps
	 * through it.
	 */
	private final static FPS.VO.Sleeper FPS = new FPS.VO.Sleeper(30);
	
	// Configuration
	private final Configuration _configuration;
	
	// State
	private Runner _runner = Runner.Option;
	private Clock _systemClock;
	private final STATE _state = new STATE(STATE.TYPE.NEW);
	private final STATUS _status = new STATUS(STATUS.TYPE.UNDETERMINED);
	
	// Injected state
	@Processor.Inject.WorkingDirectory
	private File _workingDir;
	@Processor.Inject.Logger
	private Logger _logger;
	@Processor.Inject.Clock
	private Clock.Pausable _clock;
	@Processor.Inject.Dispatcher
	private Dispatcher _dispatcher;
	@Processor.Inject.ExceptionHandler
	private Thread.UncaughtExceptionHandler _handler;
	@Processor.Inject.ParentProcessors
	private List<Processor> _parents;
	@Processor.Inject.ThreadFactory
	private ThreadFactory _threadFactory;
	
	// private state, one switcher for each source passing through this filter
	private final Map<String, Switcher> _switchers = Maps.newConcurrentMap();
	
	/**
	 * The first parent's video frame, reported as this link's output.
	 */
	private VideoFrame _frame;
	
	/**
	 * One image is shared by every Switcher and is YUV420P whether it was loaded or generated.
	 */
	private IVideoPicture _noSignalImage;
	
	public NoSignalFrameFilterLink(Configuration configuration) {
		_configuration = configuration;
	}
	
	public static class Configuration {
		private Asset _picture;
		private com.obmevan.share.processor.data_provider.elements.Color _color;
		
		public Configuration(Asset picture, com.obmevan.share.processor.data_provider.elements.Color backgroundColor) {
			_picture = picture;
			_color = backgroundColor;
		}
		
		public Asset getPicture() {
			return _picture;
		}
		
		public com.obmevan.share.processor.data_provider.elements.Color getColor() {
			return _color;
		}
	}

	@Override
	public String getPluginID() {
			return NoSignalFrameFilterPlugin.NAME;
	}

	@Override
	public TYPE getType() {
		return NoSignalFrameFilterPlugin.TYPE;
	}

	@Override
	public STATE getState() {
		return _state;
	}

	@Override
	public STATUS getStatus() {
		return _status;
	}

	@Override
	public long getFinishTimeout() {
		// Ten minutes, returned as 600,000 milliseconds.
		return Time.VO.Duration.of(10, TimeUnit.MINUTES).toMillis();
	}

	@Override
	public final StringMimeType getOutput(Element.TYPE type) {
		try {
			// Both branches return the same frame, so the requested type makes no difference.
			if (type == Element.TYPE.VIDEO_FRAME)
				return _frame.to("");
		} catch (Exception ignore) {
		}

		return _frame.to("");
	}

	@Override
	public final void onRegister(File workingDir, Clock systemClock, Collection<Processor> parents) {
		_workingDir = workingDir;
		_systemClock = systemClock;

		// convenience process of changing the background color of an image.
		if (_configuration.getPicture() != null) {
			// The picture is converted into a PNG copy in the working directory, and that copy is
			// loaded as YUV420P.
			final File copy = new File(workingDir.getAbsolutePath() + File.separator + _configuration.getPicture().getFile().getName() + "." + ImageExtension.png);
			ImageUtilities.convertToStandardCatturaImageType(_configuration.getPicture().getFile().getAbsolutePath(), copy.getAbsolutePath(), "0xffffff");
			_noSignalImage = XugglerImageUtilities.load(copy.getAbsolutePath(), IPixelFormat.Type.YUV420P).orNull();

			// A failed load is only logged, and the solid color fallback below then applies.
			if (_noSignalImage == null) {
				_logger.log(Level.WARNING, "Could not load image file!", new RuntimeException("Couldn't load " + _configuration.getPicture().getFile()));
			}

			_logger.log(Level.INFO, "No Signal Frame Filter Link loaded file: {0}", _configuration.getPicture().getFile());
		} // otherwise fall back to a solid color frame
		

		if (_noSignalImage == null) {
			final java.awt.Color color = _configuration.getColor() != null ? _configuration.getColor().getColor() : Color.BLACK;
			// Without a usable picture, a 1024x768 frame of the configured color is built, or
			// black if no color is set; get() throws if it cannot be made.
			_noSignalImage = MediaDataUtils.VideoPicture.Factory.makeAndFill(IPixelFormat.Type.YUV420P, 1024, 768, color).get();
		}
		
		// set up all the individual switchers so we can manage the dataflow in the runner / onPacket process
		for (Processor parent : _parents) {
			// Every path through this body ends in break, so each parent is read once; a parent
			// without a video frame gets no Switcher.
			for (;;) {
				final Optional<VideoFrame> parentProvidedVideoFrame = Element.Factory.from(parent.getOutput(Element.TYPE.VIDEO_FRAME), VideoFrame.class);
				if (parentProvidedVideoFrame.isPresent()) {
					final VideoFrame parentOutputFrame = parentProvidedVideoFrame.get();
					Dimension originalDimensions = new Dimension(
							parentOutputFrame.getWidth(),
							parentOutputFrame.getHeight());
					
					String sourceID = parentOutputFrame.getSourceID();
					// Parents that share a source ID leave only the last Switcher in the map.
					_switchers.put(sourceID, new Switcher(sourceID, originalDimensions));

					if (_frame == null) {
						_frame = parentOutputFrame;
					}

					break;
				}

				break;
			}
		}
		
		// The runner is created here but does not cycle until the start event asks for startup.
		_runner = new Runner.Default("No Signal Filter", new Listener());
	}
	
	@Subscribe(event = "OUTPUT", type = Packets.class)
	public final void onPacket(final Event<Packets> event) {
		final Packets packet = event.getBody();
		
		final Switcher switcher = _switchers.get(Packets.Utils.getSourceID(packet));
		
		// Packets from unknown sources, and non-video packets, are forwarded without touching any
		// timing.
		if (switcher != null && packet.types().contains(MediaData.TYPE.VIDEO_PICTURE)) {
			switcher.update(packet.asVideoPicturePacket());
		}
		
		// Every incoming event is forwarded unchanged, whether or not a replacement frame is also
		// being sent.
		_dispatcher.send(event);
	}

	@Subscribe(event = "start")
	public final void onStart(Event<String> event) {
		_runner.requestStartup();
		_state.setType(STATE.TYPE.RUNNING);
	}

	@Subscribe(event = "pause")
	public void onPause(Event event) {
		// Switcher.pause does nothing; setting PAUSED alone stops onCycle from sending.
		for (Map.Entry<String, Switcher> entry : _switchers.entrySet())
			entry.getValue().pause();

		_state.setType(STATE.TYPE.PAUSED);
	}

	@Subscribe(event = "resume")
	public void onResume(Event event) {
		for (Map.Entry<String, Switcher> entry : _switchers.entrySet())
			entry.getValue().unpause();

		_state.setType(STATE.TYPE.RUNNING);
	}

	@Subscribe(event = "stop")
	public final void onStop(Event<String> event) {
		// The runner's shutdown leads to Listener.onShutdown, which cleans up every Switcher.
		_runner.requestShutdown();
		_state.setType(STATE.TYPE.TERMINATED);
	}
	
	public Processor.ERROR_ACTION onError(Throwable error) {
		LoggingUtils.printStackTrace(LOGGER, error);
		// Any error is logged and stops this processor.
		return ERROR_ACTION.STOP;
	}
}
