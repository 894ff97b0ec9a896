package com.obmevan.cattura_media_commons.vos.image;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reading, converting and writing images through ImageIO.
 */
public class ImageUtilities {
	private static final Logger LOGGER = Logger.getLogger(ImageUtilities.class.getName());

	public static BufferedImage loadImage(final String $path) throws IOException {
		final BufferedImage image = ImageIO.read(new File($path));
		if(image == null) throw new IOException("Not an image: " + $path);
		return image;
	}

	/**
	 * The image scaled to the size; -1 on one side keeps the aspect ratio.
	 */
	public static BufferedImage scaleBufferedImage(final BufferedImage $image, final int $width, final int $height) {
		// The width is worked out first and the height then uses it. For example, 640x480 at (-1,
		// 240) gives 640 * 240 / 480 = 320 by 240. Math.max keeps a side of at least 1 for very
		// flat or tall images.
		final int width = $width > 0 ? $width : Math.max(1, $image.getWidth() * $height / $image.getHeight());
		final int height = $height > 0 ? $height : Math.max(1, $image.getHeight() * width / $image.getWidth());
		// TYPE_INT_RGB has no alpha. Transparent source pixels are drawn over its initial black.
		final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		final Graphics2D graphics = image.createGraphics();
		graphics.drawImage($image, 0, 0, width, height, null);
		graphics.dispose();
		return image;
	}

	/**
	 * Writes the image at {@code $source} as an opaque RGB PNG at {@code $destination}, laying any
	 * transparency over the background colour (e.g. "0xffffff").
	 *
	 * @return false when the image could not be read or written
	 */
	public static boolean convertToStandardCatturaImageType(final String $source, final String $destination, final String $background) {
		try {
			final BufferedImage image = ImageIO.read(new File($source));
			if(image == null) return false;
			final BufferedImage opaque = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			final Graphics2D graphics = opaque.createGraphics();
			// The colour must be filled before the image is drawn so that transparency blends over
			// it. A string that Color.decode cannot read throws NumberFormatException, which is
			// not caught here.
			graphics.setColor(Color.decode($background));
			graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
			graphics.drawImage(image, 0, 0, null);
			graphics.dispose();
			return ImageIO.write(opaque, "png", new File($destination));
		} catch(final IOException $exception) {
			LOGGER.log(Level.WARNING, "Could not convert " + $source, $exception);
			return false;
		}
	}

	/**
	 * Writes the image in the format of the settings' extension, scaled to their size when both
	 * sides are positive (-1, -1 keeps its size).
	 *
	 * @return false when it could not be written
	 */
	public static boolean saveImage(final BufferedImage $image, final VO.SaveImage $settings) {
		// Both sides must be positive to scale. A -1 on one side here keeps the original size; it
		// does not keep the aspect.
		final BufferedImage image = $settings._width > 0 && $settings._height > 0 ? scaleBufferedImage($image, $settings._width, $settings._height) : $image;
		try {
			return ImageIO.write(image, $settings._extension, $settings.asFile());
		} catch(final IOException $exception) {
			LOGGER.log(Level.WARNING, "Could not write " + $settings.asFile(), $exception);
			return false;
		}
	}

	/**
	 * The rectangle moved inside a canvas of {@code $width} by {@code $height}, scaled down (keeping
	 * its aspect) where it would stick out, with an even position and size of at least 2 by 2, as
	 * YUV420P needs.
	 */
	public static Rectangle evenScaledRectangleWithinBoundary(final Rectangle $rectangle, final int $width, final int $height) {
		// The position is clamped to 0 through size - 2 and then made even. For example, x = 641
		// on a 640 canvas becomes 638, and x = -5 becomes 0.
		final int x = even(Math.min(Math.max($rectangle.x, 0), $width - 2)), y = even(Math.min(Math.max($rectangle.y, 0), $height - 2));
		// The scale is capped at 1, so the rectangle never grows. For example, 300x200 at x = 500
		// on a 640 canvas gives 140 / 300 ≈ 0.467, so 140 by 93, which becomes 140 by 92.
		final double scale = Math.min(1, Math.min((double) ($width - x) / $rectangle.width, (double) ($height - y) / $rectangle.height));
		return new Rectangle(x, y, Math.max(2, even((int) ($rectangle.width * scale))), Math.max(2, even((int) ($rectangle.height * scale))));
	}

	private static int even(final int $value) {
		// Clearing the lowest bit rounds down to even. Negative values go toward minus infinity:
		// -3 becomes -4.
		return $value & ~1;
	}

	public static class VO {
		/**
		 * Where and how an image is saved: {@code $directory/$baseName.$extension}; the base name
		 * may hold dots.
		 */
		public static class SaveImage {
			private final String _directory, _baseName, _extension;
			private final int _width, _height;

			public SaveImage(final String $directory, final String $baseName, final String $extension, final int $width, final int $height) {
				_directory = $directory;
				_baseName = $baseName;
				_extension = $extension;
				_width = $width;
				_height = $height;
			}

			public File asFile() {
				return new File(_directory, _baseName + "." + _extension);
			}
		}
	}
}
