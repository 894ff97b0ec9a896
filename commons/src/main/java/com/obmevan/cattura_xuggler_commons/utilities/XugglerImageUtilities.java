package com.obmevan.cattura_xuggler_commons.utilities;

import com.obmevan.share.media.commons.PrimitiveStruct;
import com.obmevan.share.xuggler_commons.MediaDataUtils;
import com.google.common.base.Optional;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Image files to and from pictures; colours are converted with the BT.601 studio-range formulas.
 */
public class XugglerImageUtilities {
	private static final Logger LOGGER = Logger.getLogger(XugglerImageUtilities.class.getName());

	public static Optional<IVideoPicture> load(final String $path, final IPixelFormat.Type $type) {
		return load(new File($path), $type);
	}

	/**
	 * A complete picture of the image file, with a pts of 0.
	 */
	public static Optional<IVideoPicture> load(final File $file, final IPixelFormat.Type $type) {
		final BufferedImage image;
		try {
			image = ImageIO.read($file);
		} catch(final IOException $exception) {
			LOGGER.log(Level.WARNING, "Could not read " + $file, $exception);
			return Optional.absent();
		}
		if(image == null) return Optional.absent();
		// getRGB fills one int per pixel with a scan size of the width, so the order matches put.
		// The alpha byte is ignored by put.
		return Optional.of(put(image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth()), IVideoPicture.make($type, image.getWidth(), image.getHeight())));
	}

	/**
	 * Writes the colours (0xRRGGBB, line after line) into the picture in its pixel format (YUV420P,
	 * RGB24 or BGR24) and marks it complete, keeping its pts.
	 */
	public static IVideoPicture put(final int[] $rgb, final IVideoPicture $picture) {
		// Chroma sizes round up so odd sizes keep a sample for the last column and row. For
		// example, 5x3 gives 3x2.
		final int width = $picture.getWidth(), height = $picture.getHeight(), chromaWidth = (width + 1) / 2, chromaHeight = (height + 1) / 2;
		// $rgb must hold width * height colours. The packed loop runs over its length into data,
		// and the chroma loop indexes it by the picture's size.
		final byte[] data = new byte[$picture.getSize()];
		final int[] rgb = $rgb;
		if($picture.getPixelType() != IPixelFormat.Type.YUV420P) {
			// Red is byte 0 for RGB24 and byte 2 for BGR24. Green is always byte 1, and blue takes
			// whichever end red does not.
			final int red = $picture.getPixelType() == IPixelFormat.Type.RGB24 ? 0 : 2;
			for(int i = 0; i < rgb.length; i++) {
				data[3 * i + red] = (byte) (rgb[i] >> 16);
				data[3 * i + 1] = (byte) (rgb[i] >> 8);
				data[3 * i + 2 - red] = (byte) rgb[i];
			}
			return complete($picture, data);
		}
		for(int i = 0; i < rgb.length; i++) {
			final int r = rgb[i] >> 16 & 0xff, g = rgb[i] >> 8 & 0xff, b = rgb[i] & 0xff;
			// Luma is in studio range: white gives (220 * 255 + 128) >> 8 = 219, plus 16 is 235;
			// black gives 16.
			data[i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
		}
		// Each chroma sample is taken from the average colour of the (up to) 2x2 pixels it covers
		for(int cy = 0; cy < chromaHeight; cy++) {
			for(int cx = 0; cx < chromaWidth; cx++) {
				int r = 0, g = 0, b = 0, n = 0;
				for(int y = 2 * cy; y < Math.min(2 * cy + 2, height); y++) {
					// n is 4 inside the picture, and 2 or 1 on an odd last column or row. It is
					// never 0, since 2 * cy < height and 2 * cx < width.
					for(int x = 2 * cx; x < Math.min(2 * cx + 2, width); x++, n++) {
						final int pixel = rgb[y * width + x];
						r += pixel >> 16 & 0xff;
						g += pixel >> 8 & 0xff;
						b += pixel & 0xff;
					}
				}
				r /= n;
				g /= n;
				b /= n;
				// U follows the Y plane and V follows U. For example, at 4x2, Y is bytes 0 to 7, U
				// is 8 to 9 and V is 10 to 11.
				final int u = width * height + cy * chromaWidth + cx;
				// The coefficients of each row sum to 0, so any grey gives U = V = 128.
				data[u] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
				data[u + chromaWidth * chromaHeight] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
			}
		}
		return complete($picture, data);
	}

	private static IVideoPicture complete(final IVideoPicture $picture, final byte[] $data) {
		return MediaDataUtils.VideoPicture.Factory.make($picture, $data);
	}

	/**
	 * Writes the picture to {@code $directory/$baseName.$extension} in the format the extension
	 * names.
	 *
	 * @return false when the picture is not complete or could not be written
	 */
	public static boolean save(final IVideoPicture $picture, final String $directory, final String $baseName, final String $extension) {
		return save($picture, new File($directory, $baseName + "." + $extension));
	}

	/**
	 * Writes the picture to the file in the format its extension names.
	 *
	 * @return false when the picture is not complete or could not be written
	 */
	public static boolean save(final IVideoPicture $picture, final File $file) {
		final Optional<BufferedImage> image = getBufferedImageFromIVideoPicture($picture);
		try {
			// The format is the text after the last dot, or the whole name when there is none.
			// ImageIO.write returns false when no writer knows that format.
			return image.isPresent() && ImageIO.write(image.get(), $file.getName().substring($file.getName().lastIndexOf('.') + 1), $file);
		} catch(final IOException $exception) {
			LOGGER.log(Level.WARNING, "Could not write " + $file, $exception);
			return false;
		}
	}

	/**
	 * A complete picture of a copy of the chunk's YUV420P pixels, with the chunk's elapsed time as its pts.
	 */
	public static IVideoPicture getIVideoPictureFromVideoData(final PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata $chunk) {
		final IVideoPicture picture = IVideoPicture.make(IPixelFormat.Type.YUV420P, $chunk.size.width, $chunk.size.height);
		// At most the picture's size is copied, so a longer chunk cannot overrun it.
		picture.put($chunk.data, 0, 0, Math.min($chunk.length, picture.getSize()));
		// Nanoseconds to microseconds, truncated.
		picture.setComplete(true, IPixelFormat.Type.YUV420P, $chunk.size.width, $chunk.size.height, $chunk.elapsedNs / 1000);
		return picture;
	}

	/**
	 * The picture as a 3-byte BGR image; absent when it is not complete.
	 */
	public static Optional<BufferedImage> getBufferedImageFromIVideoPicture(final IVideoPicture $picture) {
		if($picture == null || !$picture.isComplete()) return Optional.absent();
		final BufferedImage image = new BufferedImage($picture.getWidth(), $picture.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
		image.setRGB(0, 0, $picture.getWidth(), $picture.getHeight(), getRGB($picture), 0, $picture.getWidth());
		return Optional.of(image);
	}

	/**
	 * The colour of each pixel of a YUV420P, RGB24 or BGR24 picture, as 0xRRGGBB, line after line.
	 */
	public static int[] getRGB(final IVideoPicture $picture) {
		final int width = $picture.getWidth(), height = $picture.getHeight(), chromaWidth = (width + 1) / 2, chromaHeight = (height + 1) / 2;
		final byte[] data = new byte[$picture.getSize()];
		$picture.get(0, data, 0, data.length);
		final int[] rgb = new int[width * height];
		if($picture.getPixelType() != IPixelFormat.Type.YUV420P) {
			final int red = $picture.getPixelType() == IPixelFormat.Type.RGB24 ? 0 : 2;
			// The & 0xff masks are needed because Java bytes are signed; without them, values
			// above 127 would spread into the other channels.
			for(int i = 0; i < rgb.length; i++) rgb[i] = (data[3 * i + red] & 0xff) << 16 | (data[3 * i + 1] & 0xff) << 8 | data[3 * i + 2 - red] & 0xff;
			return rgb;
		}
		for(int y = 0; y < height; y++) {
			for(int x = 0; x < width; x++) {
				// One U and one V sample serve each 2x2 block, hence y / 2 and x / 2 on the rows
				// and columns of the chroma planes.
				final int u = width * height + y / 2 * chromaWidth + x / 2;
				// c is luma expanded from 16–235 to 0–255 and scaled by 256. For example, Y = 235
				// with U = V = 128 gives (298 * 219 + 128) >> 8 = 255.
				final int c = 298 * ((data[y * width + x] & 0xff) - 16), d = (data[u] & 0xff) - 128, e = (data[u + chromaWidth * chromaHeight] & 0xff) - 128;
				rgb[y * width + x] = clip((c + 409 * e + 128) >> 8) << 16 | clip((c - 100 * d - 208 * e + 128) >> 8) << 8 | clip((c + 516 * d + 128) >> 8);
			}
		}
		return rgb;
	}

	private static int clip(final int $value) {
		// Chroma far from grey can push a channel past 0 or 255.
		return Math.max(0, Math.min(255, $value));
	}
}
