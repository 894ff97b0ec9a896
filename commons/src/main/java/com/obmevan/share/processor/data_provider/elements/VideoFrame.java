/*
 * Describes the frames of a video source: size, frame rate, pixel format, colorspaces and
 * background colour. Every setter, generated or written here, returns this so calls chain; the
 * frame rate and colorspaces have no getter in this class.
 */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.util.ArrayList;
import java.util.List;

/**
 * The format of the frames of a video source.
 */
@Accessors(chain = true)
public class VideoFrame extends Element {
	@Getter @Setter private String _sourceID;
	@Getter @Setter private int _width;
	@Getter @Setter private int _height;
	/**
	 * Written only through setFPS.
	 */
	private float _fps;
	@Getter @Setter private String _pixelFormat;
	/**
	 * Colorspaces accumulate in the order added; duplicates are kept.
	 */
	private final List<String> _colorspaces = new ArrayList<>();
	private Color _bgColor;

	public VideoFrame setSize(final int $width, final int $height) {
		_width = $width;
		_height = $height;
		return this;
	}

	public VideoFrame setFPS(final float $fps) {
		_fps = $fps;
		return this;
	}

	public VideoFrame addColorspace(final String $colorspace) {
		_colorspaces.add($colorspace);
		return this;
	}

	/**
	 * The background color, or null when none is set.
	 */
	public java.awt.Color getBGColor() {
		// Converts the stored Color element to java.awt.Color through its getColor.
		return _bgColor == null ? null : _bgColor.getColor();
	}

	@Override
	public TYPE getType() {
		return TYPE.VIDEO_FRAME;
	}
}
