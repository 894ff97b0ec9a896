package com.obmevan.cattura_xuggler_commons.vos.implementations;

import com.obmevan.cattura_commons.vos.concurrent.Runner;
import com.obmevan.share.utils.time.Clock;
import com.obmevan.share.utils.time.Time;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;
import org.bytedeco.ffmpeg.global.avformat;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.ffmpeg.global.swscale;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * Decodes a media file (through FFmpeg) on a runner's thread and hands each picture to a listener.
 * Nothing is read before the runner is started; the file is closed when it ends or the runner is
 * shut down.
 */
public class FileReader implements Runner.Listener {

	public enum MODE {
		/**
		 * At the file's own speed, on the given clock from the start of reading (not while it is paused)
		 */
		PLAYBACK,
		/**
		 * As fast as it decodes
		 */
		FREEWHEEL
	}

	public interface Listener {
		void onOpen(long $duration, TimeUnit $unit);

		/**
		 * @param $picture a new complete YUV420P picture, pts in microseconds
		 * @param $timestampInNs the same time in nanoseconds
		 * @param $progress how far into the file, 0 to 1
		 */
		void onVideoPicture(IVideoPicture $picture, long $timestampInNs, float $progress);

		void onAudioSamples(IAudioSamples $samples, long $elapsedNs, float $progress);

		void onFailure(Throwable $throwable, String $reason, boolean $willContinueReading);

		/**
		 * Once, when a file that opened is done with: at its end, or on shutdown.
		 */
		void onComplete();

		abstract class Adapter implements Listener {
			public void onOpen(final long $duration, final TimeUnit $unit) {
			}

			public void onVideoPicture(final IVideoPicture $picture, final long $timestampInNs, final float $progress) {
			}

			public void onAudioSamples(final IAudioSamples $samples, final long $elapsedNs, final float $progress) {
			}

			public void onFailure(final Throwable $throwable, final String $reason, final boolean $willContinueReading) {
			}

			public void onComplete() {
			}
		}
	}

	private final File _source;
	private final MODE _mode;
	private final Clock.Pausable _clock;
	private final Listener _listener;
	private final Runner _runner;
	private FFmpegFrameGrabber _grabber;
	private long _startNs;
	private long _firstPts = -1L;
	private IVideoPicture _next;

	private FileReader(final File $source, final MODE $mode, final Clock.Pausable $clock, final Listener $listener) {
		_source = $source;
		_mode = $mode;
		_clock = $clock;
		_listener = $listener;
		_runner = new Runner.Atomic("FileReader " + $source.getName(), true);
		_runner.register(this);
	}

	/**
	 * @return the runner that reads the file once started
	 */
	public static Runner open(final File $source, final MODE $mode, final Clock.Pausable $clock, final Listener $listener) {
		// FFmpeg's libraries load once, here rather than in the first reading's time
		Loader.load(avformat.class);
		Loader.load(swscale.class);
		avutil.av_log_set_level(avutil.AV_LOG_ERROR);
		return new FileReader($source, $mode, $clock, $listener)._runner;
	}

	public void onStart() {
		_firstPts = -1L;
		_next = null;
		try {
			_grabber = new FFmpegFrameGrabber(_source);
			_grabber.setPixelFormat(avutil.AV_PIX_FMT_YUV420P);
			_grabber.start();
		} catch(final Exception | LinkageError $exception) {
			_grabber = null;
			_listener.onFailure($exception, "Could not open " + _source, false);
			_runner.requestShutdown();
			return;
		}
		_startNs = _clock.getElapsed(TimeUnit.NANOSECONDS);
		_listener.onOpen(_grabber.getLengthInTime(), TimeUnit.MICROSECONDS);
	}

	public void onCycle() {
		if(_grabber == null) return;
		try {
			if(_next == null && (_next = grab()) == null) {
				_runner.requestShutdown();
				return;
			}
		} catch(final Exception $exception) {
			_listener.onFailure($exception, "Could not decode " + _source, false);
			_runner.requestShutdown();
			return;
		}
		if(_mode == MODE.PLAYBACK) {
			final long aheadNs = TimeUnit.MICROSECONDS.toNanos(_next.getPts() - _firstPts) - (_clock.getElapsed(TimeUnit.NANOSECONDS) - _startNs);
			if(aheadNs > 0) {
				// Short sleeps, so a pause of the clock or a shutdown is seen soon
				Time.sleep(Math.min(TimeUnit.NANOSECONDS.toMillis(aheadNs) + 1, 10));
				return;
			}
		}
		final IVideoPicture picture = _next;
		_next = null;
		final long length = _grabber.getLengthInTime();
		_listener.onVideoPicture(picture, TimeUnit.MICROSECONDS.toNanos(picture.getPts()), length > 0 ? Math.min(1f, (float) picture.getPts() / length) : 0f);
	}

	/**
	 * The next picture of the file, or null at its end.
	 */
	private IVideoPicture grab() throws Exception {
		final Frame frame = _grabber.grabImage();
		if(frame == null) return null;
		final IVideoPicture picture = IVideoPicture.make(IPixelFormat.Type.YUV420P, frame.imageWidth, frame.imageHeight);
		final byte[] data = new byte[picture.getSize()];
		// The grabber converts into one packed buffer of all three planes, limited to the Y plane
		((ByteBuffer) frame.image[0]).duplicate().clear().get(data);
		picture.put(data, 0, 0, data.length);
		picture.setComplete(true, IPixelFormat.Type.YUV420P, frame.imageWidth, frame.imageHeight, frame.timestamp);
		if(_firstPts < 0) _firstPts = frame.timestamp;
		return picture;
	}

	public void onHalt() {
	}

	public void onResume() {
	}

	public void onShutdown() {
		if(_grabber == null) return;
		try {
			_grabber.close();
		} catch(final Exception $exception) {
			_listener.onFailure($exception, "Could not close " + _source, false);
		}
		_grabber = null;
		_listener.onComplete();
	}
}
