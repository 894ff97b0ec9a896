/*
 * Holds at most one pending save, made up of the latest frame and its metadata, and performs it
 * when the owning Runner calls onCycle. A newer submit completes the older pending future with
 * empty, so only the newest frame per cycle reaches the saver. One lock guards all state and stays
 * held while the saver runs, so submit waits for a save in progress.
 */
package com.obmevan.plugins.video.analysis.scene_change;

import com.obmevan.cattura_commons.vos.concurrent.Runner;
import com.obmevan.plugins.video.analysis.scene_change.vos.SceneChangeMetadataVO;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.xuggle.xuggler.IVideoPicture;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * See {@link SceneChangeSaver}
 */
public class SceneChangeSaveListener implements Runner.Listener {
	private static final Logger LOGGER = Logger.getLogger(SceneChangeSaveListener.class.getName());
	private final Object LOCK = new Object();
	private final SceneChangeSaver _saver;

	private IVideoPicture _picture;
	private SceneChangeMetadataVO _metadata;
	private SettableFuture<Optional<SceneChangeMetadataVO>> _future;

	private Logger _logger = LOGGER;

	public SceneChangeSaveListener(final SceneChangeSaver saver) {
		this._saver = saver;
	}

	@Override public void onCycle() {
		synchronized (LOCK) {
			if (_future == null && _metadata == null) {
				return;
			}

			_future.set(_saver.save(_picture, _metadata));
			clear();
		}
	}

	@Override public void onStart() {}

	@Override public void onHalt() {}

	@Override public void onResume() {}

	@Override public void onShutdown() {}

	public ListenableFuture<Optional<SceneChangeMetadataVO>> submit(final IVideoPicture picture,
			final SceneChangeMetadataVO metadata) {

		synchronized (LOCK) {
			if (_future != null) {
				_future.set(Optional.empty());
			}

			_future = SettableFuture.create();
			// The frame is copied into a picture owned here so the caller may reuse its own; the
			// first submission allocates it and later ones copy into it. If a copy fails, the old
			// pixels stay paired with the new metadata.
			if (_picture == null) {
				_picture = IVideoPicture.make(picture);
			} else {
				if (!_picture.copy(picture)) {
					_logger.log(Level.WARNING, "Failed to update IVideoPicture");
				}
			}

			this._metadata = metadata;
			return _future;
		}
	}

	public void clear() {
		synchronized (LOCK) {
			_future = null;
			_metadata = null;
		}
	}

}
