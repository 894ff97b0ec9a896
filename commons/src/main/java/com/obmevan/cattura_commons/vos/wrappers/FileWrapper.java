package com.obmevan.cattura_commons.vos.wrappers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Objects;

/**
 * A file that can be written as text.
 */
public class FileWrapper extends File {

	public FileWrapper(final File $file) {
		super($file.getPath());
	}

	/**
	 * Replaces the file's content with the given text, as UTF-8.
	 */
	public void write(final String $content) throws IOException {
		// Creates the file if needed and truncates it first.
		Files.write(toPath(), $content.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The MIME type, from the file's name; application/octet-stream when it tells none.
	 */
	public String type() {
		try {
			// probeContentType gives null when it can't tell the type.
			return Objects.requireNonNullElse(Files.probeContentType(toPath()), "application/octet-stream");
		} catch(final IOException $exception) {
			return "application/octet-stream";
		}
	}
}
