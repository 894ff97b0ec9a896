/*
 * Turns a detected scene change into its final metadata, optionally writing the frame to disk.
 * Option passes the prototype through untouched; Default converts the frame to a BufferedImage,
 * saves it as a PNG in a directory and returns metadata pointing to that file; RateLimited wraps
 * another saver and drops calls that exceed its rate. An empty result means nothing was saved.
 */
package com.obmevan.plugins.video.analysis.scene_change;

import com.obmevan.cattura_media_commons.properties.ImageExtension;
import com.obmevan.cattura_media_commons.vos.image.ImageUtilities;
import com.obmevan.cattura_xuggler_commons.utilities.XugglerImageUtilities;
import com.obmevan.plugins.video.analysis.scene_change.vos.SceneChangeMetadataVO;
import com.google.common.util.concurrent.RateLimiter;
import com.xuggle.xuggler.IVideoPicture;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public interface SceneChangeSaver {
	SceneChangeSaver Option = (picture, prototype) -> Optional.of(prototype);

	Optional<SceneChangeMetadataVO> save(IVideoPicture picture, SceneChangeMetadataVO prototype);

	class Default implements SceneChangeSaver {
		private static final Logger LOGGER = Logger.getLogger(Default.class.getName());

		private Logger _logger = LOGGER;

		private final File _directory;
		private final ImageExtension _extension = ImageExtension.png;
		private final Dimension _preferredDimension;
		private final String _prefix;

		public Default(final File directory, final String prefix, final Dimension preferredDimension) {
			this._directory = directory;
			this._prefix = prefix;
			// The dimension is copied so later changes to the caller's object do not affect the
			// saved size.
			this._preferredDimension = new Dimension(preferredDimension);

			// mkdirs also creates missing parent directories; an existing directory is left as is.
			if (!_directory.exists()) {
				_directory.mkdirs();
			}
		}

		public Default(final File directory, final String prefix, final Dimension preferredDimension,
				final Logger logger) {
			this(directory, prefix, preferredDimension);
			_logger = logger;
		}

		@Override public Optional<SceneChangeMetadataVO> save(final IVideoPicture picture,
				final SceneChangeMetadataVO prototype) {
			final BufferedImage image = XugglerImageUtilities.getBufferedImageFromIVideoPicture(picture).orNull();
			if (image == null) {
				_logger.log(Level.WARNING, "Failed to convert IVideoPicture -> BufferedImage for time [{0}]",
						prototype.getTimestamp());
				return Optional.empty();
			}

			// The file name is the prefix followed by the timestamp's string form, and the image
			// is saved at the preferred size, with the double width and height truncated to int.
			final ImageUtilities.VO.SaveImage saveImageVO = new ImageUtilities.VO.SaveImage(_directory.getPath(),
					_prefix + prototype.getTimestamp(), _extension.name(), (int) _preferredDimension.getWidth(),
					(int) _preferredDimension.getHeight());

			if (!ImageUtilities.saveImage(image, saveImageVO)) {
				_logger.log(Level.WARNING, "Failed to save image for time [{0}]", prototype.getTimestamp());
				return Optional.empty();
			}

			// Keeps the prototype's timestamp and difference and adds the file that saveImageVO
			// describes.
			return Optional.of(new SceneChangeMetadataVO(prototype.getTimestamp(), saveImageVO.asFile(),
					prototype.getDifferenceFromPreviousImage()));
		}

		public void setLogger(final Logger logger) { _logger = logger; }
	}

	class RateLimited implements SceneChangeSaver {
		private final SceneChangeSaver _saver;
		private final RateLimiter _limiter;

		public RateLimited(final SceneChangeSaver saver, final RateLimiter limiter) {
			this._saver = saver;
			this._limiter = limiter;
		}

		@Override public Optional<SceneChangeMetadataVO> save(final IVideoPicture image,
				final SceneChangeMetadataVO metadata) {

			// A call without a free permit returns empty at once, and the frame is never written.
			if (_limiter.tryAcquire()) {
				return _saver.save(image, metadata);
			} else {
				return Optional.empty();
			}
		}
	}
}
