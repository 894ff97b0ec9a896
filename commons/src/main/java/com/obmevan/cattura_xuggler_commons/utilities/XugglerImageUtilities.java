package com.obmevan.cattura_xuggler_commons.utilities;

import com.obmevan.share.media.commons.PrimitiveStruct;
import com.google.common.base.Optional;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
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
		final int width = image.getWidth(), height = image.getHeight(), chromaWidth = (width + 1) / 2, chromaHeight = (height + 1) / 2;
		final byte[] data = new byte[width * height + 2 * chromaWidth * chromaHeight];
		final int[] rgb = image.getRGB(0, 0, width, height, null, 0, width);
		for(int i = 0; i < rgb.length; i++) {
			final int r = rgb[i] >> 16 & 0xff, g = rgb[i] >> 8 & 0xff, b = rgb[i] & 0xff;
			data[i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
		}
		// Each chroma sample is taken from the average colour of the (up to) 2x2 pixels it covers
		for(int cy = 0; cy < chromaHeight; cy++) {
			for(int cx = 0; cx < chromaWidth; cx++) {
				int r = 0, g = 0, b = 0, n = 0;
				for(int y = 2 * cy; y < Math.min(2 * cy + 2, height); y++) {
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
				final int u = width * height + cy * chromaWidth + cx;
				data[u] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
				data[u + chromaWidth * chromaHeight] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
			}
		}
		final IVideoPicture picture = IVideoPicture.make($type, width, height);
		picture.put(data, 0, 0, data.length);
		picture.setComplete(true, $type, width, height, 0);
		return Optional.of(picture);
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
		picture.put($chunk.data, 0, 0, Math.min($chunk.length, picture.getSize()));
		picture.setComplete(true, IPixelFormat.Type.YUV420P, $chunk.size.width, $chunk.size.height, $chunk.elapsedNs / 1000);
		return picture;
	}

	/**
	 * The picture as a 3-byte BGR image; absent when it is not complete.
	 */
	public static Optional<BufferedImage> getBufferedImageFromIVideoPicture(final IVideoPicture $picture) {
		if($picture == null || !$picture.isComplete()) return Optional.absent();
		final int width = $picture.getWidth(), height = $picture.getHeight(), chromaWidth = (width + 1) / 2, chromaHeight = (height + 1) / 2;
		final byte[] data = new byte[$picture.getSize()];
		$picture.get(0, data, 0, data.length);
		final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
		final byte[] bgr = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
		for(int y = 0; y < height; y++) {
			for(int x = 0; x < width; x++) {
				final int u = width * height + y / 2 * chromaWidth + x / 2;
				final int c = 298 * ((data[y * width + x] & 0xff) - 16), d = (data[u] & 0xff) - 128, e = (data[u + chromaWidth * chromaHeight] & 0xff) - 128;
				final int i = 3 * (y * width + x);
				bgr[i] = clip((c + 516 * d + 128) >> 8);
				bgr[i + 1] = clip((c - 100 * d - 208 * e + 128) >> 8);
				bgr[i + 2] = clip((c + 409 * e + 128) >> 8);
			}
		}
		return Optional.of(image);
	}

	private static byte clip(final int $value) {
		return (byte) Math.max(0, Math.min(255, $value));
	}
}
