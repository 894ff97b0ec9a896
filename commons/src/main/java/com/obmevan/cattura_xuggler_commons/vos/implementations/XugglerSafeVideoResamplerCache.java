package com.obmevan.cattura_xuggler_commons.vos.implementations;

import com.obmevan.cattura_xuggler_commons.utilities.XugglerImageUtilities;
import com.obmevan.share.xuggler_commons.MediaDataUtils;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;

/**
 * Scales pictures and converts them to one pixel format, into one output picture that each call
 * reuses; its methods may be called from any thread.
 */
public class XugglerSafeVideoResamplerCache {
	private int _width;
	private int _height;
	private final IPixelFormat.Type _type;
	private IVideoPicture _output;
	private boolean _paused;

	public XugglerSafeVideoResamplerCache(final int $width, final int $height, final IPixelFormat.Type $type) {
		_width = $width;
		_height = $height;
		_type = $type;
	}

	/**
	 * A cache with no size yet, paused (resample does nothing) until updateSize and resumeProcessing.
	 */
	public XugglerSafeVideoResamplerCache(final IPixelFormat.Type $type) {
		this(0, 0, $type);
		_paused = true;
	}

	/**
	 * Sets the output size; the output picture is made anew at the next resample.
	 */
	public synchronized void updateSize(final int $width, final int $height) {
		_width = $width;
		_height = $height;
		_output = null;
	}

	public synchronized void resumeProcessing() {
		_paused = false;
	}

	public int getOutputWidth() {
		return _width;
	}

	public int getOutputHeight() {
		return _height;
	}

	/**
	 * True when the picture already has the output's size and pixel format.
	 */
	public boolean isSameAsOutputPicture(final IVideoPicture $picture) {
		return $picture.getWidth() == _width && $picture.getHeight() == _height && $picture.getPixelType() == _type;
	}

	/**
	 * Writes the picture, scaled (nearest neighbour) and converted, into the output picture, with
	 * its pts.
	 *
	 * @return false when the picture is missing or not complete, or the cache is paused
	 */
	public synchronized boolean resample(final IVideoPicture $picture) {
		if($picture == null || !$picture.isComplete() || _paused) return false;
		// Made lazily, so a size set by updateSize takes effect here.
		if(_output == null) _output = IVideoPicture.make(_type, _width, _height);
		if(isSameAsOutputPicture($picture)) return _output.copy($picture);
		final int width = $picture.getWidth(), height = $picture.getHeight();
		final int[] rgb = XugglerImageUtilities.getRGB($picture), scaled = new int[_width * _height];
		// Each output pixel takes the colour of the input pixel under its centre
		for(int y = 0; y < _height; y++) {
			// The centre of output row y maps to input row (2y + 1) * height / (2 * _height). For
			// example, 640 scaled to 320 takes input 1, 3, 5 and so on.
			final int line = (2 * y + 1) * height / (2 * _height) * width;
			for(int x = 0; x < _width; x++) scaled[y * _width + x] = rgb[line + (2 * x + 1) * width / (2 * _width)];
		}
		// put converts into the output's pixel format and keeps its old pts, so the input's pts is
		// set afterwards.
		XugglerImageUtilities.put(scaled, _output);
		_output.setPts($picture.getPts());
		return true;
	}

	/**
	 * The output picture, which the next resample overwrites; null before the first.
	 */
	public synchronized IVideoPicture getOutputVideoPicture() {
		return _output;
	}

	/**
	 * A copy of the output picture of its own; null before the first resample.
	 */
	public synchronized IVideoPicture getOutputVideoPictureDeepCopy() {
		// The copy survives later resamples; the shared output picture does not.
		return _output == null ? null : MediaDataUtils.VideoPicture.copy(_output);
	}

	/**
	 * Drops the output picture.
	 */
	public synchronized void clear() {
		_output = null;
	}
}
