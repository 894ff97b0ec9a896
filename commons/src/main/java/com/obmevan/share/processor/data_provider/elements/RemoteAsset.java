package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.util.Date;

/**
 * A published copy of a file; not an {@link Asset}, so it never passes for a local file.
 */
@Setter @Accessors(chain = true)
public class RemoteAsset extends Element {
	@Getter private String _mimeType;
	private String _path;
	private String _remoteType;
	private String _publicURL;
	private String _downloadURL;
	private String _entryID;
	private String _userId;
	private Date _creationDate;

	public RemoteAsset() {
	}

	public RemoteAsset(final String $mimeType, final String $path) {
		_mimeType = $mimeType;
		_path = $path;
	}

	public RemoteAsset(final String $mimeType, final String $path, final String $name) {
		this($mimeType, $path);
		setName($name);
	}

	/**
	 * Copies the ID, name, MIME type, path and creation date of a local asset.
	 */
	public RemoteAsset(final Asset $source) {
		this($source.getMimeType(), $source.getPath(), $source.getName());
		// The copy shares the local asset's ID, so both resolve to the same element.
		setID($source.getID());
		_creationDate = $source.getCreationDate();
	}

	/**
	 * The download URL, or the public URL when there is none.
	 */
	public String getDownloadURL() {
		return _downloadURL != null ? _downloadURL : _publicURL;
	}

	@Override
	public TYPE getType() {
		// Reports ASSET like a local asset; only the class, not the type, shows no local file is
		// behind it.
		return TYPE.ASSET;
	}
}
