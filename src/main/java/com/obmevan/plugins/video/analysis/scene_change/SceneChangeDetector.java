/*
 * Decides whether a decoded video frame marks a scene change, returning its change score when it
 * qualifies and an empty result otherwise. Default hands the frame's raw bytes to a native
 * detector and filters the score against a threshold, while Mock returns a fixed score.
 * RateLimited and EveryXFrames wrap another detector and forward only some frames to it, so they
 * can be stacked in front of Default to cut how often the native code runs.
 */
package com.obmevan.plugins.video.analysis.scene_change;

import com.obmevan.scene_change_detection.NativeScd;
import com.obmevan.scene_change_detection.Result;
import com.google.common.util.concurrent.RateLimiter;
import com.xuggle.xuggler.IVideoPicture;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public interface SceneChangeDetector {
	Optional<Double> parse(IVideoPicture image);

	class Default implements SceneChangeDetector {
		private final Object _lock = new Object();

		private static final Logger LOGGER = Logger.getLogger(Default.class.getName());

		private Logger _logger = LOGGER;

		private final NativeScd _scd = new NativeScd();

		private final double _minChangeAmountForDetection;

		public Default(final double minChangeAmountForDetection) {
			this._minChangeAmountForDetection = minChangeAmountForDetection;
		}

		public Default(final double minChangeAmountForDetection, final Logger logger) {
			this(minChangeAmountForDetection);
			_logger = logger;
		}

		public Optional<Double> parse(final IVideoPicture image) {
			if (image == null) {
				_logger.log(Level.INFO, "Image can''t be analyzed because it is null.");
				return Optional.empty();
			}

			final float differenceBetweenImages;
			// Serializes all use of the single NativeScd instance across threads; the early
			// returns below release the lock as they leave the block.
			synchronized (_lock) {
				final ByteBuffer buffer = image.getByteBuffer();
				final byte[] data = new byte[buffer.remaining()];
				buffer.get(data);

				final Result scdResult = _scd.detect(data, image.getDataLineSize(0), image.getTimeStamp(), image.getWidth(),
						image.getHeight());

				if (scdResult == null) {
					_logger.log(Level.FINER, "Scene Change Detector reported null result.");
					return Optional.empty();
				} else {
					differenceBetweenImages = scdResult.getProbability();
				}

				// A score of zero or below is always rejected, so even a threshold of zero or less
				// lets no such frame through.
				if (differenceBetweenImages <= 0.0f) {
					_logger.log(Level.FINE, "Image''s difference from previous image is negative (has: {0}, needs: {1}).",
							new Object[] { differenceBetweenImages, _minChangeAmountForDetection });
					return Optional.empty();
				}

				// Example: with a threshold of 0.3, a score of 0.25 yields empty and 0.4 yields a
				// present result; the float score is widened to double on return.
				if (differenceBetweenImages < _minChangeAmountForDetection) {
					_logger.log(Level.FINE,
							"Image''s difference from previous image isn't sufficient (has: {0}, needs: {1}).",
							new Object[] { differenceBetweenImages, _minChangeAmountForDetection });
					return Optional.empty();
				}
			}

			return Optional.of((double) differenceBetweenImages);
		}

		public void setLogger(final Logger logger) { _logger = logger; }
	}

	class Mock implements SceneChangeDetector {
		private static final Logger LOGGER = Logger.getLogger(Default.class.getName());

		private Logger _logger = LOGGER;
		private final double _value;

		public Mock(final double value) {
			this._value = value;
		}

		@Override public Optional<Double> parse(IVideoPicture image) { return Optional.of(_value); }

		public void setLogger(final Logger logger) { _logger = logger; }
	}

	/**
	 * Wraps another detector and throttles the parse rate.
	 */
	class RateLimited implements SceneChangeDetector {
		private final SceneChangeDetector _detector;
		private final RateLimiter _limiter;

		public RateLimited(final SceneChangeDetector detector, final RateLimiter limiter) {
			this._detector = detector;
			this._limiter = limiter;
		}

		@Override public Optional<Double> parse(final IVideoPicture picture) {

			// tryAcquire does not wait: a frame that arrives when no permit is free is skipped and
			// reported empty, just like a frame with no scene change.
			if (_limiter.tryAcquire()) {
				return _detector.parse(picture);
			} else {
				return Optional.empty();
			}
		}
	}

	class EveryXFrames implements SceneChangeDetector {
		private final SceneChangeDetector _detector;
		private final int _frameInterval, _warmupFrameInterval;

		private long _numFrames;

		public EveryXFrames(final SceneChangeDetector detector, final int frameInterval) {
			this(detector, frameInterval, 17);
		}

		public EveryXFrames(final SceneChangeDetector detector, final int frameInterval, final int warmupFrameInterval) {
			this._detector = detector;
			this._frameInterval = frameInterval;
			this._warmupFrameInterval = warmupFrameInterval;
		}

		@Override public Optional<Double> parse(final IVideoPicture picture) {
			++_numFrames;

			// Every frame up to the warm-up count is forwarded, since max clamps to 0; after that
			// only every frameInterval-th frame is. With warm-up 17 and interval 5, frames 1 to 17
			// pass, 18 to 21 are skipped, and 22 passes. frameInterval must be nonzero or the
			// modulo throws ArithmeticException.
			if (Math.max(0, (_numFrames - _warmupFrameInterval)) % _frameInterval == 0) {
				return _detector.parse(picture);
			} else {
				return Optional.empty();
			}
		}
	}
}
