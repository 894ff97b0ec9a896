/*
 * Describes a local file by MIME type and path, kept as a string so it serializes as a plain
 * field. When unset, the name and file alias fall back to the file's own name. Lombok generates
 * chained setters.
 */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.io.File;
import java.util.Date;

/**
 * A local file; its name and file alias default to the file's name.
 */
@Accessors(chain = true)
public class Asset extends Element {

	public enum MODE {
		FILE_SELECTOR
	}

	@Getter @Setter private String _mimeType;
	@Getter @Setter private String _path;
	@Setter private String _fileAlias;
	@Setter private MODE _mode;
	@Getter @Setter private Date _creationDate;

	public Asset() {
	}

	public Asset(final String $mimeType, final File $file) {
		update($mimeType, $file);
	}

	public Asset(final String $mimeType, final File $file, final String $name) {
		this($mimeType, $file);
		setName($name);
	}

	public Asset update(final String $mimeType, final File $file) {
		_mimeType = $mimeType;
		// A null file clears the path, so both name fallbacks return their stored values, possibly
		// null.
		_path = $file == null ? null : $file.getPath();
		return this;
	}

	public File getFile() {
		return _path == null ? null : new File(_path);
	}

	@Override
	public String getName() {
		// Path "/media/clip.mp4" with no name gives "clip.mp4". The fallback is computed on each
		// call and never stored.
		return super.getName() != null || _path == null ? super.getName() : getFile().getName();
	}

	public String getFileAlias() {
		return _fileAlias != null || _path == null ? _fileAlias : getFile().getName();
	}

	@Override
	public TYPE getType() {
		return TYPE.ASSET;
	}
}
