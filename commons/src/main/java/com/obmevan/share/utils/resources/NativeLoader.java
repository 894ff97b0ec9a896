package com.obmevan.share.utils.resources;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class NativeLoader {

	private NativeLoader() {
	}

	/**
	 * Loads a native library from the library path, else from a resource next to the anchor class; false when neither works.
	 * Never throws: a library that did not load shows as an UnsatisfiedLinkError at its first call.
	 */
	public static boolean load(final String $name, final Class<?> $anchor) {
		try {
			System.loadLibrary($name);
			return true;
		} catch (final Exception | UnsatisfiedLinkError $exception) {
			final String fileName = System.mapLibraryName($name);
			// A relative name, so the resource is looked up in the anchor class's package.
			try (InputStream in = $anchor.getResourceAsStream(fileName)) {
				if (in == null)
					return false;
				// The temp file keeps the suffix of the platform library name taken from
				// mapLibraryName.
				final File file = File.createTempFile($name, fileName.substring(fileName.lastIndexOf('.')));
				// Removed only when the JVM exits normally.
				file.deleteOnExit();
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				System.load(file.getAbsolutePath());
				return true;
			} catch (final Exception | UnsatisfiedLinkError $error) {
				return false;
			}
		}
	}
}
