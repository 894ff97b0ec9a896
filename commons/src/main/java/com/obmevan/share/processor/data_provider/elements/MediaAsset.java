/*
 * An asset that adds audio format, video frame, media type and duration, all set and read through
 * generated accessors; both constructors just prepare the underlying Asset.
 */
package com.obmevan.share.processor.data_provider.elements;

import lombok.Getter;
import lombok.Setter;

import java.io.File;

/**
 * An audio and/or video file with its formats.
 */
@Getter @Setter
public class MediaAsset extends Asset {
	private AudioFormat _audio;
	private VideoFrame _video;
	private String _mediaType;
	private Long _duration;

	public MediaAsset() {
	}

	public MediaAsset(final String $mimeType, final File $file) {
		super($mimeType, $file);
	}
}
