/*
 * Stand-in for the Java wrapper of the native shot-detection library, which can't be had: nothing
 * native is loaded. A frame's difference from the one before is the mean absolute difference of
 * their RGB24 bytes, in % of 255; a first frame and each frame whose difference reaches the
 * threshold count as a new shot, whose image it writes at once as one new PNG file in
 * <output path>/<alpha id>/shots. It draws the first image of each shot only: middle and last
 * images, thumbnails, graphs and XML are not made whatever their setters are given.
 */
package com.obmevan.shotdetect;

import com.obmevan.cattura_xuggler_commons.utilities.XugglerImageUtilities;
import com.xuggle.xuggler.IVideoPicture;

import javax.imageio.ImageIO;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

public class ShotDetect {
	private int _threshold;
	private boolean _drawFirstImage;
	private boolean _drawShot;
	private String _alphaId;
	private String _outputPath;
	private long _frame;

	/**
	 * Nothing to load: the stand-in is all Java.
	 */
	public static void load() {
	}

	/**
	 * @param $threshold the difference, in %, from which a frame starts a new shot
	 */
	public void setThreshold(final int $threshold) {
		_threshold = $threshold;
	}

	public void setDrawFirstImage(final boolean $draw) {
		_drawFirstImage = $draw;
	}

	public void setDrawShot(final boolean $draw) {
		_drawShot = $draw;
	}

	public void setDrawMiddleImage(final boolean $draw) {
	}

	public void setDrawLastImage(final boolean $draw) {
	}

	public void setDrawThumb(final boolean $draw) {
	}

	public void setDrawYuvGraph(final boolean $draw) {
	}

	public void setDrawHsvGraph(final boolean $draw) {
	}

	public void setDrawRgbGraph(final boolean $draw) {
	}

	public void setGenerateAudioXML(final boolean $generate) {
	}

	public void setGenerateVideoXML(final boolean $generate) {
	}

	public void setAlphaId(final String $alphaId) {
		_alphaId = $alphaId;
	}

	public void setOutputPath(final String $outputPath) {
		_outputPath = $outputPath;
	}

	public void createMainDirectory() {
		getShotsDirectory().mkdirs();
	}

	/**
	 * Starts the first shot with this RGB24 frame.
	 */
	public void saveFirstShot(final IVideoPicture $frame) {
		_frame = 0;
		save($frame);
	}

	/**
	 * @return whether the RGB24 frame, of the size of the one before, starts a new shot (its image
	 * then written)
	 */
	public boolean compareFrame(final IVideoPicture $frame, final IVideoPicture $previous) {
		_frame++;
		final ByteBuffer frame = $frame.getByteBuffer(), previous = $previous.getByteBuffer();
		long sum = 0;
		for(int i = 0; i < frame.limit(); i++) sum += Math.abs((frame.get(i) & 0xff) - (previous.get(i) & 0xff));
		final boolean shot = 100D * sum / (255D * frame.limit()) >= _threshold;
		if(shot) save($frame);
		return shot;
	}

	private File getShotsDirectory() {
		return new File(new File(_outputPath, _alphaId), "shots");
	}

	private void save(final IVideoPicture $frame) {
		if(!_drawShot || !_drawFirstImage) return;
		try {
			ImageIO.write(XugglerImageUtilities.getBufferedImageFromIVideoPicture($frame).get(), "png", File.createTempFile("shot_" + _frame + "_", ".png", getShotsDirectory()));
		} catch(final IOException $exception) {
			throw new UncheckedIOException($exception);
		}
	}
}
