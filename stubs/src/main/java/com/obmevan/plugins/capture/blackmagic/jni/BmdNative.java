package com.obmevan.plugins.capture.blackmagic.jni;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Getter;
import lombok.Setter;

/**
 * Stand-in for the JNI binding of the Blackmagic capture card library, a device these machines lack. It shows one
 * card, of the model whose connectors `BlackMagic` knows, with a signal on every input and mode: a started session calls back on a thread of its
 * own, at the configured mode's frame rate, with a YUV420P picture of the mode's size (a ramp that scrolls down) and
 * the audio of that frame time as signed 16-bit little-endian PCM (a 440 Hz tone). One session per card at a time.
 */
public final class BmdNative {
	private static final Logger LOGGER = Logger.getLogger(BmdNative.class.getName());

	public enum EPixelFormat {
		PIX_FMT_YUV420P
	}

	public enum EVideoConnector {
		V_CONN_SDI(1), V_CONN_HDMI(2), V_CONN_OPTICAL_SDI(4), V_CONN_COMPONENT(8), V_CONN_COMPOSITE(16), V_CONN_SVIDEO(32);

		private final int _value;

		EVideoConnector(final int $value) {
			_value = $value;
		}

		public int value() {
			return _value;
		}

		/**
		 * "sdi", "hdmi", "optical_sdi", "component", "composite" or "svideo".
		 */
		public static String translateConnectorType(final EVideoConnector $connector) {
			return $connector.name().substring("V_CONN_".length()).toLowerCase();
		}
	}

	public enum EDisplayMode {
		DISP_MODE_NTSC(720, 486, 30000, 1001), DISP_MODE_NTSC2398(720, 486, 24000, 1001), DISP_MODE_PAL(720, 576, 25, 1),
		DISP_MODE_HD720p50(1280, 720, 50, 1), DISP_MODE_HD1080i50(1920, 1080, 25, 1), DISP_MODE_UNKNOWN(0, 0, 1, 1);

		public static final Set<EDisplayMode> ALL_EXCEPT_UNKNOWN = EnumSet.complementOf(EnumSet.of(DISP_MODE_UNKNOWN));

		@Getter private final int _width;
		@Getter private final int _height;
		private final int _fpsNum;
		private final int _fpsDen;

		EDisplayMode(final int $width, final int $height, final int $fpsNum, final int $fpsDen) {
			_width = $width;
			_height = $height;
			_fpsNum = $fpsNum;
			_fpsDen = $fpsDen;
		}

		/**
		 * E.g. "HD1080i50".
		 */
		public static String translateToFriendlyName(final EDisplayMode $mode) {
			return $mode.name().substring("DISP_MODE_".length());
		}
	}

	public enum EAudioConnector {
		A_CONN_EMBEDDED, A_CONN_ANALOG
	}

	public enum EAudioSampleRate {
		AUDIO_SAMPLE_RATE_48000(48000), AUDIO_SAMPLE_RATE_44100(44100);

		private final int _value;

		EAudioSampleRate(final int $value) {
			_value = $value;
		}

		public int value() {
			return _value;
		}
	}

	public enum EAudioSampleType {
		AUDIO_SAMPLE_TYPE_16BIT_INT(16);

		private final int _value;

		EAudioSampleType(final int $value) {
			_value = $value;
		}

		public int value() {
			return _value;
		}
	}

	public enum EVideoInputFlags {
		VIDEO_INPUT_FLAG_DEFAULT
	}

	public enum EStreamType {
		STREAM_TYPE_VIDEO, STREAM_TYPE_AUDIO
	}

	@Getter
	public static final class BmdBoard {
		private final int _ID;
		private final String _model;
		private final List<DisplayMode> _displayModes = new ArrayList<>();

		BmdBoard(final int $id, final String $model) {
			_ID = $id;
			_model = $model;
			for(final EDisplayMode mode : EDisplayMode.ALL_EXCEPT_UNKNOWN) _displayModes.add(new DisplayMode(mode.name()));
		}
	}

	public static final class DisplayMode {
		@Getter private final String _name;

		DisplayMode(final String $name) {
			_name = $name;
		}

		public EDisplayMode getDisplayMode() {
			return EDisplayMode.valueOf(_name);
		}
	}

	/**
	 * A picture or a block of audio; each is new, with an array of its own.
	 */
	@Getter
	public static final class Frame {
		private final EStreamType _streamType;
		private final byte[] _data;
		@Setter private long _sysTimestampNs;
		@Setter private long _elapsedTimestampNs;

		Frame(final EStreamType $streamType, final byte[] $data) {
			_streamType = $streamType;
			_data = $data;
		}

		public int getSize() {
			return _data.length;
		}
	}

	/**
	 * Told of each frame of the session it is set on, on the session's thread.
	 */
	public abstract static class CallBacks {
		public abstract void onInputFrameArrived(Frame $frame);

		public int bmdCaptureSetCallback(final int $cardIdx, final int $sessionId) {
			synchronized(BmdNative.class) {
				final Session session = session($cardIdx, $sessionId);
				if(session == null) return -1;
				session._callback = this;
				return 0;
			}
		}
	}

	private static final List<BmdBoard> BOARDS = Arrays.asList(new BmdBoard(0, "Intensity Pro"));
	private static final Map<Integer, Session> SESSIONS = new HashMap<>();
	private static int _lastSessionId;

	private static final class Session {
		private final int _id = ++_lastSessionId;
		private volatile boolean _running;
		private CallBacks _callback;
		private EDisplayMode _mode;
		private int _rate;
		private int _channels;
		private Thread _thread;

		private void deliver() {
			final long periodNs = 1_000_000_000L * _mode._fpsDen / _mode._fpsNum;
			final int ySize = _mode._width * _mode._height;
			long nextNs = System.nanoTime();
			long samples = 0;
			for(long tick = 0; _running; tick++) {
				final byte[] picture = new byte[ySize * 3 / 2];
				for(int y = 0; y < _mode._height; y++)
					Arrays.fill(picture, y * _mode._width, (y + 1) * _mode._width, (byte) (y + 4 * tick));
				Arrays.fill(picture, ySize, picture.length, (byte) 128);
				final long upTo = (tick + 1) * _rate * _mode._fpsDen / _mode._fpsNum;
				final ByteBuffer audio = ByteBuffer.allocate((int) (upTo - samples) * _channels * 2).order(ByteOrder.LITTLE_ENDIAN);
				for(; samples < upTo; samples++)
					for(int c = 0; c < _channels; c++) audio.putShort((short) (10000 * Math.sin(2 * Math.PI * 440 * samples / _rate)));
				for(final Frame frame : new Frame[] { new Frame(EStreamType.STREAM_TYPE_VIDEO, picture), new Frame(EStreamType.STREAM_TYPE_AUDIO, audio.array()) })
					try {
						_callback.onInputFrameArrived(frame);
					} catch(final RuntimeException $exception) {
						LOGGER.log(Level.WARNING, "Frame callback failed", $exception);
					}
				nextNs += periodNs;
				final long waitNs = nextNs - System.nanoTime();
				if(waitNs > 0) try {
					Thread.sleep(waitNs / 1_000_000, (int) (waitNs % 1_000_000));
				} catch(final InterruptedException $exception) {
					return;
				}
			}
		}
	}

	private BmdNative() {
	}

	public static List<BmdBoard> bmdGetBoards() {
		return BOARDS;
	}

	private static Session session(final int $cardIdx, final int $sessionId) {
		final Session session = SESSIONS.get($cardIdx);
		return session != null && session._id == $sessionId ? session : null;
	}

	/**
	 * @return the new session's id, or -1 for an unknown or busy card
	 */
	public static synchronized int bmdCaptureInit(final int $cardIdx) {
		if($cardIdx < 0 || $cardIdx >= BOARDS.size() || SESSIONS.containsKey($cardIdx)) return -1;
		final Session session = new Session();
		SESSIONS.put($cardIdx, session);
		return session._id;
	}

	public static synchronized int bmdCaptureConfigure(final int $cardIdx, final int $sessionId, final int $dispModeIdx, final int $pxFmtIdx,
			final int $sampleRate, final int $sampleBits, final int $channels, final int $vConnector, final int $aConnectorIdx, final int $vInputFlagIdx) {
		final Session session = session($cardIdx, $sessionId);
		if(session == null || session._running || $dispModeIdx < 0 || $dispModeIdx >= EDisplayMode.DISP_MODE_UNKNOWN.ordinal()
				|| $pxFmtIdx != EPixelFormat.PIX_FMT_YUV420P.ordinal() || $sampleBits != 16 || $channels < 1
				|| Arrays.stream(EAudioSampleRate.values()).noneMatch(rate -> rate.value() == $sampleRate)
				|| Arrays.stream(EVideoConnector.values()).noneMatch(connector -> connector.value() == $vConnector)) return -1;
		session._mode = EDisplayMode.values()[$dispModeIdx];
		session._rate = $sampleRate;
		session._channels = $channels;
		return 0;
	}

	public static synchronized int bmdCaptureStart(final int $cardIdx, final int $sessionId) {
		final Session session = session($cardIdx, $sessionId);
		if(session == null || session._mode == null || session._callback == null || session._running) return -1;
		session._running = true;
		session._thread = new Thread(session::deliver, "bmd-stub-card" + $cardIdx + "-s" + $sessionId);
		session._thread.setDaemon(true);
		session._thread.start();
		return 0;
	}

	/**
	 * Returns once the session's thread has ended: no frame is told after it.
	 */
	public static int bmdCaptureStop(final int $cardIdx, final int $sessionId) {
		final Thread thread;
		synchronized(BmdNative.class) {
			final Session session = session($cardIdx, $sessionId);
			if(session == null || !session._running) return -1;
			session._running = false;
			thread = session._thread;
		}
		if(thread != Thread.currentThread()) try {
			thread.join();
		} catch(final InterruptedException $exception) {
			Thread.currentThread().interrupt();
		}
		return 0;
	}

	public static synchronized int bmdCaptureUninit(final int $cardIdx, final int $sessionId) {
		if(session($cardIdx, $sessionId) == null) return -1;
		SESSIONS.remove($cardIdx);
		return 0;
	}
}
