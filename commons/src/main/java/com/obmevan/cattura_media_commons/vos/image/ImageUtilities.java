package com.obmevan.cattura_media_commons.vos.image;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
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
}
