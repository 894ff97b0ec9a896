/*
 * Wraps one FTPClient session as a java.nio file system. newFileSystem(FTPClient) is the only way
 * to get one, since the URI-based entry points throw. Each provider operation gets the session
 * back from the path's file system through client(), turns the path into a server name through
 * name() and issues one command. find() turns a failed MLST into NoSuchFileException, which
 * checkAccess, readAttributes and createDirectory rely on. Operations that copying into the file
 * system does not need throw UnsupportedOperationException.
 */
package com.obmevan.fs.ftp;

import com.obmevan.plugins.publish.youtube_plugin.publisher.vos.fs.AbstractPath;
import com.google.common.collect.Lists;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.AccessMode;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemException;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileAttributeView;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.nio.file.spi.FileSystemProvider;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

/**
 * A file system on a logged-in FTP session: paths are read against the session's working
 * directory, and directories are made, looked up (MLST, MLSD) and written to (STOR) through the
 * client. Only what copying a media package into it asks is supported.
 */
public class ApacheFTPFileSystemProvider extends FileSystemProvider {

	public FileSystem newFileSystem(final FTPClient $client) throws IOException {
		return new ApacheFTPFileSystem(this, $client);
	}

	public static class ApacheFTPFileSystem extends FileSystem {
		private final ApacheFTPFileSystemProvider _provider;
		private final FTPClient _client;
		private final String _workingDirectory;

		ApacheFTPFileSystem(final ApacheFTPFileSystemProvider $provider, final FTPClient $client) throws IOException {
			_provider = $provider;
			_client = $client;
			// The working directory is read once, here; toAbsolutePath keeps using this value even
			// if the session later changes directory.
			_workingDirectory = $client.printWorkingDirectory();
		}

		public FTPClient getClient() {
			return _client;
		}

		public FileSystemProvider provider() {
			return _provider;
		}

		public void close() throws IOException {
			// Logging out sends a command over the control connection, so it has to come before
			// the disconnect.
			_client.logout();
			_client.disconnect();
		}

		public boolean isOpen() {
			return _client.isConnected();
		}

		public boolean isReadOnly() {
			return false;
		}

		public String getSeparator() {
			return "/";
		}

		public Iterable<Path> getRootDirectories() {
			return Lists.newArrayList(getPath("/"));
		}

		public Iterable<FileStore> getFileStores() {
			throw new UnsupportedOperationException();
		}

		public Set<String> supportedFileAttributeViews() {
			return Set.of("basic");
		}

		public Path getPath(final String $first, final String... $more) {
			return new FTPPath(Lists.asList($first, $more));
		}

		public PathMatcher getPathMatcher(final String $syntaxAndPattern) {
			throw new UnsupportedOperationException();
		}

		public UserPrincipalLookupService getUserPrincipalLookupService() {
			throw new UnsupportedOperationException();
		}

		public WatchService newWatchService() {
			throw new UnsupportedOperationException();
		}

		/**
		 * The outer file system is set before AbstractPath's fields are, which ask it for the
		 * separator.
		 */
		private class FTPPath extends AbstractPath {
			FTPPath(final List<String> $names) {
				super($names);
			}

			public FileSystem getFileSystem() {
				return ApacheFTPFileSystem.this;
			}

			@Override
			public Path toAbsolutePath() {
				// A relative path is resolved against the working directory captured at
				// construction, not against the session's current one.
				return isAbsolute() ? this : getPath(_workingDirectory).resolve(this);
			}
		}
	}

	private static FTPClient client(final Path $path) {
		// A path from any other file system fails this cast with ClassCastException.
		return ((ApacheFTPFileSystem)$path.getFileSystem()).getClient();
	}

	/**
	 * The empty path is the working directory.
	 */
	private static String name(final Path $path) {
		return $path.toString().isEmpty() ? "." : $path.toString();
	}

	private static FTPFile find(final Path $path) throws IOException {
		// A null listing counts as missing, with the server's last reply as the reason.
		final FTPFile file = client($path).mlistFile(name($path));
		if(file == null) throw new NoSuchFileException(name($path), null, client($path).getReplyString());
		return file;
	}

	public void createDirectory(final Path $dir, final FileAttribute<?>... $attrs) throws IOException {
		if(client($dir).makeDirectory(name($dir))) return;
		// The reply is saved first because the MLST in find() replaces the client's reply string.
		// If the entry then turns out to exist, FileAlreadyExistsException is thrown, as callers
		// such as Files.createDirectories expect. Otherwise the original failure is reported with
		// the reply from MKD.
		final String reply = client($dir).getReplyString();
		try {
			find($dir);
		} catch(final NoSuchFileException $exception) {
			throw new FileSystemException(name($dir), null, reply);
		}
		throw new FileAlreadyExistsException(name($dir));
	}

	public void checkAccess(final Path $path, final AccessMode... $modes) throws IOException {
		// Only existence is checked; the requested access modes are not compared with the server's
		// permissions.
		find($path);
	}

	@SuppressWarnings("unchecked")
	public <A extends BasicFileAttributes> A readAttributes(final Path $path, final Class<A> $type, final LinkOption... $options) throws IOException {
		final FTPFile file = find($path);
		// A listing with no timestamp gives the epoch. The one time MLST gives serves as the
		// modified, access and creation time.
		final FileTime time = FileTime.fromMillis(file.getTimestamp() == null ? 0L : file.getTimestamp().getTimeInMillis());
		return (A)new BasicFileAttributes() {
			public FileTime lastModifiedTime() { return time; }
			public FileTime lastAccessTime() { return time; }
			public FileTime creationTime() { return time; }
			public boolean isRegularFile() { return file.isFile(); }
			public boolean isDirectory() { return file.isDirectory(); }
			public boolean isSymbolicLink() { return file.isSymbolicLink(); }
			public boolean isOther() { return file.isUnknown(); }
			public long size() { return file.getSize(); }
			public Object fileKey() { return null; }
		};
	}

	public DirectoryStream<Path> newDirectoryStream(final Path $dir, final DirectoryStream.Filter<? super Path> $filter) throws IOException {
		final List<Path> paths = Lists.newArrayList();
		// The whole MLSD listing is read before the stream is returned, so the stream's close has
		// nothing to release.
		for(final FTPFile file : client($dir).mlistDir(name($dir))) {
			final Path path = $dir.resolve(file.getName());
			// The pattern matches exactly "." or "..", so only those entries are dropped; the
			// filter is given the resolved path, not the bare name.
			if(!file.getName().matches("\\.\\.?") && $filter.accept(path)) paths.add(path);
		}
		return new DirectoryStream<Path>() {
			public Iterator<Path> iterator() { return paths.iterator(); }
			public void close() { }
		};
	}

	/**
	 * Stores the file as it is written; the transfer is ended on close. A write on an interrupted
	 * thread throws InterruptedIOException, so an upload can be cancelled.
	 */
	public OutputStream newOutputStream(final Path $path, final OpenOption... $options) throws IOException {
		final FTPClient client = client($path);
		// This starts a STOR transfer; null means the server refused it, and its reply becomes the
		// exception's reason.
		final OutputStream out = client.storeFileStream(name($path));
		if(out == null) throw new FileSystemException(name($path), null, client.getReplyString());
		return new FilterOutputStream(out) {
			@Override
			public void write(final byte[] $bytes, final int $offset, final int $length) throws IOException {
				if(Thread.interrupted()) throw new InterruptedIOException("Upload of " + $path + " interrupted");
				// Writing straight to out, instead of through super.write, avoids
				// FilterOutputStream's byte-at-a-time copy of the array.
				out.write($bytes, $offset, $length);
			}

			@Override
			public void close() throws IOException {
				// The data connection has to close first, so the server can finish the transfer.
				// completePendingCommand then reads that final reply, and a false result means the
				// file was not stored.
				out.close();
				if(!client.completePendingCommand()) throw new FileSystemException(name($path), null, client.getReplyString());
			}
		};
	}

	public String getScheme() {
		// Only the scheme name is given; paths cannot be created from ftp URIs, since getPath(URI)
		// throws.
		return "ftp";
	}

	public FileSystem newFileSystem(final URI $uri, final Map<String, ?> $env) {
		throw new UnsupportedOperationException();
	}

	public FileSystem getFileSystem(final URI $uri) {
		throw new UnsupportedOperationException();
	}

	public Path getPath(final URI $uri) {
		throw new UnsupportedOperationException();
	}

	public SeekableByteChannel newByteChannel(final Path $path, final Set<? extends OpenOption> $options, final FileAttribute<?>... $attrs) {
		throw new UnsupportedOperationException();
	}

	public void delete(final Path $path) {
		throw new UnsupportedOperationException();
	}

	public void copy(final Path $source, final Path $target, final CopyOption... $options) {
		throw new UnsupportedOperationException();
	}

	public void move(final Path $source, final Path $target, final CopyOption... $options) {
		throw new UnsupportedOperationException();
	}

	public boolean isSameFile(final Path $path, final Path $path2) {
		// Paths are compared as values, without asking the server, so a relative path and the
		// equal absolute path are not the same file.
		return $path.equals($path2);
	}

	public boolean isHidden(final Path $path) {
		return false;
	}

	public FileStore getFileStore(final Path $path) {
		throw new UnsupportedOperationException();
	}

	public <V extends FileAttributeView> V getFileAttributeView(final Path $path, final Class<V> $type, final LinkOption... $options) {
		// No attribute view is offered; attributes come only from readAttributes with a class.
		return null;
	}

	public Map<String, Object> readAttributes(final Path $path, final String $attributes, final LinkOption... $options) {
		throw new UnsupportedOperationException();
	}

	public void setAttribute(final Path $path, final String $attribute, final Object $value, final LinkOption... $options) {
		throw new UnsupportedOperationException();
	}
}
