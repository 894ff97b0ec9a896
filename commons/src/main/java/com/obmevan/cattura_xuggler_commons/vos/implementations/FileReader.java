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
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.concurrent.TimeUnit;

/**
 * Decodes a media file (through FFmpeg) on a runner's thread and hands each picture and each block
 * of audio samples to a listener.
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

		/**
		 * @param $samples a new block of interleaved signed 16-bit little-endian samples at the
		 * file's rate and channels, timestamp in microseconds
		 * @param $elapsedNs the same time in nanoseconds
		 */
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

			protected javax.sound.sampled.AudioFormat toAudioFormat(final IAudioSamples $samples) {
				// This matches the samples that FileReader hands on: signed 16-bit, little-endian.
				return new javax.sound.sampled.AudioFormat($samples.getSampleRate(), 16, $samples.getChannels(), true, false);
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
	/**
	 * The next picture or samples, read ahead to wait for its time
	 */
	private Object _next;
	/**
	 * Read to its end; in PLAYBACK the reader waits for the file's length to play out before it ends
	 */
	private boolean _ended;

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
		// FFmpeg then logs only errors.
		avutil.av_log_set_level(avutil.AV_LOG_ERROR);
		return new FileReader($source, $mode, $clock, $listener)._runner;
	}

	public void onStart() {
		// A new start reads from scratch, without leftovers of a previous reading.
		_firstPts = -1L;
		_next = null;
		_ended = false;
		try {
			_grabber = new FFmpegFrameGrabber(_source);
			// grab() copies planes as YUV420P and samples() reads shorts, so these formats must
			// stay.
			_grabber.setPixelFormat(avutil.AV_PIX_FMT_YUV420P);
			_grabber.setSampleFormat(avutil.AV_SAMPLE_FMT_S16);
			_grabber.start();
		} catch(final Exception | LinkageError $exception) {
			_grabber = null;
			_listener.onFailure($exception, "Could not open " + _source, false);
			// _grabber stays null, so onShutdown returns early and onComplete is not called for a
			// file that never opened.
			_runner.requestShutdown();
			return;
		}
		// Taken after opening, so the time spent opening is not counted as played.
		_startNs = _clock.getElapsed(TimeUnit.NANOSECONDS);
		_listener.onOpen(_grabber.getLengthInTime(), TimeUnit.MICROSECONDS);
	}

	public void onCycle() {
		if(_grabber == null) return;
		try {
			// Only one item is read ahead. Once the end is reached, the grabber is not read again.
			if(_next == null && !_ended) _ended = (_next = grab()) == null;
		} catch(final Exception $exception) {
			_listener.onFailure($exception, "Could not decode " + _source, false);
			_runner.requestShutdown();
			return;
		}
		// At the end, the time used is the first pts plus the file's length, so PLAYBACK waits for
		// the whole length to play out before shutting down.
		final long pts = _ended ? Math.max(_firstPts, 0) + _grabber.getLengthInTime() : _next instanceof IAudioSamples ? ((IAudioSamples) _next).getTimeStamp() : ((IVideoPicture) _next).getPts();
		if(_mode == MODE.PLAYBACK) {
			// How long before the item is due. For example, with a first pts of 1000000 µs and
			// this one at 1040000, it is due 40 ms after start; at 30 ms on the clock it is 10 ms
			// ahead.
			final long aheadNs = TimeUnit.MICROSECONDS.toNanos(pts - _firstPts) - (_clock.getElapsed(TimeUnit.NANOSECONDS) - _startNs);
			if(aheadNs > 0) {
				// Short sleeps, so a pause of the clock or a shutdown is seen soon
				Time.sleep(Math.min(TimeUnit.NANOSECONDS.toMillis(aheadNs) + 1, 10));
				return;
			}
		}
		if(_ended) {
			_runner.requestShutdown();
			return;
		}
		final Object next = _next;
		// Cleared before the listener is called, so the next cycle reads a new item even if the
		// listener throws.
		_next = null;
		final long length = _grabber.getLengthInTime();
		// An unknown or zero length gives a progress of 0.
		final float progress = length > 0 ? Math.min(1f, (float) pts / length) : 0f;
		if(next instanceof IAudioSamples) _listener.onAudioSamples((IAudioSamples) next, TimeUnit.MICROSECONDS.toNanos(pts), progress);
		else _listener.onVideoPicture((IVideoPicture) next, TimeUnit.MICROSECONDS.toNanos(pts), progress);
	}

	/**
	 * The next picture or samples of the file, or null at its end.
	 */
	private Object grab() throws Exception {
		// Audio and video, converted to the formats set in onStart, not only key frames, and no
		// data streams.
		final Frame frame = _grabber.grabFrame(true, true, true, false, false);
		if(frame == null) return null;
		if(frame.samples != null) return samples(frame);
		final IVideoPicture picture = IVideoPicture.make(IPixelFormat.Type.YUV420P, frame.imageWidth, frame.imageHeight);
		final byte[] data = new byte[picture.getSize()];
		// The grabber converts into one buffer of all three planes, limited to the Y plane, whose lines
		// are padded to imageStride bytes (half of that for U and V, which follow each other): e.g. 192
		// for a width of 160
		final ByteBuffer buffer = ((ByteBuffer) frame.image[0]).duplicate();
		final int width = frame.imageWidth, height = frame.imageHeight, chromaWidth = (width + 1) / 2, stride = frame.imageStride;
		// clear() lifts the limit back to the capacity before positioning past it. Each Y line
		// skips its stride padding.
		for(int y = 0; y < height; y++) buffer.clear().position(y * stride).get(data, y * width, width);
		// 2 * chromaHeight lines at half the stride: first the U lines, then the V lines. They
		// land back to back in data. For example, a height of 120 gives 60 U and 60 V lines.
		for(int y = 0; y < 2 * ((height + 1) / 2); y++) buffer.clear().position(stride * height + y * (stride / 2)).get(data, width * height + y * chromaWidth, chromaWidth);
		picture.put(data, 0, 0, data.length);
		// frame.timestamp is in microseconds, as the listener's pts are.
		picture.setComplete(true, IPixelFormat.Type.YUV420P, frame.imageWidth, frame.imageHeight, frame.timestamp);
		// The first pts comes from whichever arrives first, audio or video.
		if(_firstPts < 0) _firstPts = frame.timestamp;
		return picture;
	}

	private IAudioSamples samples(final Frame $frame) {
		// Duplicated so the grabber's buffer keeps its position.
		final ShortBuffer shorts = ((ShortBuffer) $frame.samples[0]).duplicate();
		// The byte order must be set before asShortBuffer, which takes the order in force at the
		// time it is called.
		final ByteBuffer bytes = ByteBuffer.allocate(shorts.remaining() * 2).order(ByteOrder.LITTLE_ENDIAN);
		bytes.asShortBuffer().put(shorts);
		// Samples per channel. For example, 4096 bytes of stereo gives 1024.
		final int count = bytes.capacity() / 2 / $frame.audioChannels;
		final IAudioSamples samples = IAudioSamples.make(count, $frame.audioChannels);
		samples.put(bytes.array(), 0, 0, bytes.capacity());
		samples.setComplete(true, count, $frame.sampleRate, $frame.audioChannels, IAudioSamples.Format.FMT_S16, $frame.timestamp);
		if(_firstPts < 0) _firstPts = $frame.timestamp;
		return samples;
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
		// This is reached only when the file opened.
		_listener.onComplete();
	}
}
