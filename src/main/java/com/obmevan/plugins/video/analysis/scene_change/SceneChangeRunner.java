/*
 * Connects a detector to a saver for each decoded frame and reports the saved result through a
 * future. With a zero save timeout the saver runs on the caller's thread, so the future is already
 * done when parse returns. With a nonzero timeout a background Runner repeatedly asks a
 * SceneChangeSaveListener to save its latest submission and then sleeps for the timeout, so at
 * most one save happens per cycle and frames submitted in between replace each other. shutdown
 * stops that thread.
 */
package com.obmevan.plugins.video.analysis.scene_change;

import com.obmevan.cattura_commons.vos.concurrent.Runner;
import com.obmevan.plugins.video.analysis.scene_change.vos.SceneChangeMetadataVO;
import com.obmevan.share.utils.time.Time;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.xuggle.xuggler.IVideoPicture;

import java.time.Duration;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An adapter between Xuggler's video processing code and {@link SceneChangeDetector}s and {@link SceneChangeSaver}s.
 */
public class SceneChangeRunner {
	private static final Logger LOGGER = Logger.getLogger(SceneChangeRunner.class.getName());
	private Logger _logger = LOGGER;

	private final SceneChangeDetector _detector;
	private SceneChangeSaver _saver = SceneChangeSaver.Option;
	private Runner _saverRunner;
	private SceneChangeSaveListener _saverListener;

	public SceneChangeRunner(final SceneChangeDetector detector, final SceneChangeSaver saver) {
		this(detector, saver, Duration.ZERO);
	}

	public SceneChangeRunner(final SceneChangeDetector detector, final SceneChangeSaver saver,
			final Duration saveTimeout) {
		this._detector = detector;
		this._saver = saver;

		// Without this branch _saverListener stays null, and parse uses that null to choose the
		// synchronous path.
		if (!saveTimeout.isZero()) {
			_saverRunner = new Runner.Atomic("SceneChange Saver Thread", true);
			_saverListener = new SceneChangeSaveListener(_saver);
			_saverRunner.register(new CycleEvery(_saverListener, saveTimeout));
			_saverRunner.requestStartup();
		}
	}

	public ListenableFuture<Optional<SceneChangeMetadataVO>> parse(final IVideoPicture picture,
			final Duration timestamp) {
		// If the detector reports nothing, this future completes empty.
		final SettableFuture<Optional<SceneChangeMetadataVO>> retval = SettableFuture.create();
		// The future completes empty when the detector reports nothing, when a background
		// submission is replaced by a later one, or when the saver itself returns empty.
		_detector.parse(picture).ifPresentOrElse(result -> {
			final SceneChangeMetadataVO unsavedMetadata = new SceneChangeMetadataVO(timestamp, result.floatValue());
			_logger.log(Level.INFO, "Scene Change Runner detected scene change {0}",
					new Object[] { unsavedMetadata });

			if (_saverListener != null) {
				Futures.addCallback(_saverListener.submit(picture, unsavedMetadata),
						new FutureCallback<Optional<SceneChangeMetadataVO>>() {
							public void onSuccess(final Optional<SceneChangeMetadataVO> savedMetadata) {
								retval.set(savedMetadata);
							}

							@Override public void onFailure(final Throwable exception) { retval.setException(exception); }
						});
			} else {
				retval.set(_saver.save(picture, unsavedMetadata));
			}

		}, () -> retval.set(Optional.empty()));

		return retval;
	}

	public void setLogger(final Logger logger) { this._logger = logger; }

	/**
	 * Ends the background saver thread, if any, once the runner is no longer used.
	 */
	public void shutdown() {
		if (_saverRunner != null) {
			_saverRunner.requestShutdown();
		}
	}

	public static class CycleEvery implements Runner.Listener {
		private final Runner.Listener _delegate;
		private final Duration _sleepDuration;

		public CycleEvery(final Runner.Listener listener, final Duration sleepDuration) {
			this._delegate = listener;
			this._sleepDuration = sleepDuration;
		}

		@Override public void onCycle() {
			_delegate.onCycle();
			// The sleep follows the save, so it spaces out cycles; durations below one millisecond
			// become no sleep at all, since Duration.ofNanos(500).toMillis() is 0.
			Time.safeSleep(_sleepDuration.toMillis());
		}

		@Override public void onStart() { _delegate.onStart(); }

		@Override public void onHalt() { _delegate.onHalt(); }

		@Override public void onResume() { _delegate.onResume(); }

		@Override public void onShutdown() { _delegate.onShutdown(); }
	}
}
