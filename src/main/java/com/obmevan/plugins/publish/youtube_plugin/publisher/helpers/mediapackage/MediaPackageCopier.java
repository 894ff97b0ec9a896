/*
 * Copies a media package's files onto a given FileSystem and builds a new package whose assets
 * point at the copies through paths relative to the root. Each subclass's call() decides what is
 * copied and where: Full writes media, other assets, table-of-contents screenshots and JSON, and a
 * package JSON into a new uniquely named folder; MediaOnly copies only media assets into a new
 * folder; MediaOnlyToRoot copies them straight into the root. Every copy goes through copyFile,
 * which streams the bytes and sends Progress to the registered callbacks. _rootPath and _output
 * are set inside call(), so the helpers depend on that order.
 */
package com.obmevan.plugins.publish.youtube_plugin.publisher.helpers.mediapackage;

import com.obmevan.cattura_commons.utilities.StringUtilities;
import com.obmevan.plugins.publish.box_plugin.publisher.helpers.io.ProgressTrackingOutputStream;
import com.obmevan.cattura_commons.vos.wrappers.FileWrapper;
import com.obmevan.plugins.publish.youtube_plugin.publisher.vos.SimpleMediaPackage;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.elements.MediaAsset;
import com.obmevan.share.processor.data_provider.elements.TableOfContents;
import com.obmevan.share.processor.data_provider.media_package.MediaPackage;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Sets;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jodd.io.FileNameUtil;

import org.apache.commons.lang.time.FastDateFormat;

public abstract class MediaPackageCopier implements Callable<MediaPackage>
{
	/**
	 * FastDateFormat is thread-safe, so every copier can share these static instances.
	 */
	protected final static FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("MMM-dd-yyyy");
	protected final static FastDateFormat DATE_TIME_FORMAT = FastDateFormat.getInstance("MMM-dd-yyyy_HH-mm-ss");
	/**
	 * Every Progress built in copyFile goes to each callback in this set; the constructor adds the
	 * only one.
	 */
	protected final Set<Consumer<Progress>> _progressCallbacks = Sets.newCopyOnWriteArraySet();
	protected final Element.Serializer _serializer = new Element.Serializer.Default();
	protected final MediaPackage _input;
	protected final FileSystem _fileSystem;
	protected final Logger _logger;
	/**
	 * Starts as the given root; Full and MediaOnly replace it with the new package folder in
	 * call(), and every relative path in the output is measured from its current value.
	 */
	protected Path _rootPath;
	/**
	 * Assigned in call(); copyAsset and the table-of-contents upload attach to it, so they must
	 * run after that assignment.
	 */
	protected MediaPackage _output;

	protected MediaPackageCopier(MediaPackage input, FileSystem fileSystem, String rootPath, Logger logger, Consumer<Progress> progressCallback)
	{
		_input = input;
		_fileSystem = fileSystem;
		_rootPath = fileSystem.getPath(rootPath);
		_logger = logger;
		_progressCallbacks.add(progressCallback);
	}

	public static class Full extends MediaPackageCopier
	{
		private static class FolderNames
		{
			public static final String MEDIA = "media";
			public static final String SLIDES = "slides";
			public static final String ASSETS = "assets";
			public static final String ENRICHMENT = "enrichment";
		}
		/**
		 * Holds one table of contents per source ID, created empty on first access, and keeps
		 * accumulating across all tables of contents in the package, so a repeated source's JSON
		 * is rewritten with every entry seen so far.
		 */
		private final LoadingCache<String, TableOfContents> _remoteTOC = CacheBuilder.newBuilder()
			.build(new CacheLoader<String, TableOfContents>()
			{
				@Override
				public TableOfContents load(String sourceID) throws Exception
				{
					return new TableOfContents();
				}
			});

		public Full(MediaPackage input, FileSystem fileSystem, String rootPath, Logger logger, Consumer<Progress> progressCallback)
		{
			super(input, fileSystem, rootPath, logger, progressCallback);
		}

		@Override
		public MediaPackage call() throws Exception
		{
			/* Create root folder */
			String rootFolderName = createFolderName();
			_logger.log(Level.INFO, "Creating folder for media package: [{0}]", rootFolderName);
			// From here on _rootPath is the package folder, so every relative path in the output
			// starts inside it.
			_rootPath = _rootPath.resolve(rootFolderName);
			Files.createDirectories(_rootPath);
			// Only the paths are computed here; copyAsset creates these folders on first use
			// through createSubFolder.
			Path mediaPath = _rootPath.resolve(FolderNames.MEDIA);
			Path assetsPath = _rootPath.resolve(FolderNames.ASSETS);
			/* upload files */
			_output = new SimpleMediaPackage(_input.getTitle(), new File(rootFolderName));
			for (MediaPackage.Output output : _input.getOutputs().values())
			{
				if (output.getElement() instanceof Asset)
				{
					final Asset asset = (Asset) output.getElement();
					// Media assets get a title-based name made unique inside media, while other
					// assets keep their file name in assets, where a repeated name overwrites the
					// earlier copy.
					if (asset instanceof MediaAsset)
					{
						copyAsset(asset, createUniquePathForAsset(mediaPath, asset));
					}
					else
					{
						copyAsset(asset, assetsPath.resolve(asset.getFile().getName()));
					}
				}
				else if (output.getElement() instanceof TableOfContents)
				{
					final TableOfContents tableOfContents = (TableOfContents) output.getElement();
					uploadTableOfContents(tableOfContents, FolderNames.SLIDES, FolderNames.ENRICHMENT);
				}
			}
			// Written after the loop so the JSON lists every element attached to the output.
			uploadMediaPackageJson();
			return _output;
		}

		private void uploadTableOfContents(TableOfContents tableOfContents, String slidesDirectory, String enrichmentDirectory) throws IOException
		{
			createSubFolder(slidesDirectory);
			createSubFolder(enrichmentDirectory);
			for (Map.Entry<String, Collection<TableOfContents.Entry>> tocForSource : tableOfContents.asMap().entrySet())
			{
				final String sourceID = tocForSource.getKey();
				// The source ID goes through createSafeID, giving a folder under slides relative
				// to the package folder.
				final String screenshotFolderPath = slidesDirectory + "/" + StringUtilities.createSafeID(sourceID) + "/";
				// createDirectory fails if the folder already exists, so two source IDs that map
				// to the same safe ID will throw here. A source already seen in an earlier table
				// of contents has its folder, and its entries merge into the same remote TOC.
				if (!_remoteTOC.asMap().containsKey(sourceID)) Files.createDirectory(_rootPath.resolve(screenshotFolderPath));
				final TableOfContents remoteTOC = _remoteTOC.getUnchecked(sourceID);
				for (TableOfContents.Entry entry : tocForSource.getValue())
				{
					// The new entry keeps the original screenshot unless a local file exists to
					// copy, in which case the screenshot is swapped for one pointing into the
					// slides folder.
					TableOfContents.Entry remoteEntry = new TableOfContents.Entry(entry);
					if (entry.getScreenshot() != null && entry.getScreenshot() instanceof Asset && ((Asset) entry.getScreenshot()).getFile().exists())
					{
						final Asset screenshot = (Asset) entry.getScreenshot();
						_logger.log(Level.INFO, "Uploading Table of Contents slide [{0}] to directory [{1}]", new Object[]
						{
							screenshot.getFile(),
							screenshotFolderPath
						});
						copyFile(screenshot.getFile(), screenshotFolderPath);
						// The screenshot is rebuilt from its serialized form and repointed at the
						// copied file before it goes into the remote entry.
						final Asset newScreenshot = (Asset) _serializer.elementFromString(screenshot.to("")).get();
						newScreenshot.setPath(screenshotFolderPath + "/" + screenshot.getFile().getName());
						remoteEntry.setScreenshot(newScreenshot);
					}
					remoteTOC.add(remoteEntry);
				}
				final String fileName = StringUtilities.createSafeID(sourceID) + ".toc.json";
				// The JSON goes to a temporary file first because copyFile streams from a File,
				// which also makes this write report progress.
				final FileWrapper file = new FileWrapper(File.createTempFile("toc", StringUtilities.createSafeID(sourceID)));
				file.write(remoteTOC.to("").getContent());
				_logger.log(Level.INFO, "Uploading TOC metadata to directory [{0}] with file name [{1}]", new Object[]
				{
					enrichmentDirectory,
					fileName
				});
				copyFile(file, _rootPath.resolve(enrichmentDirectory).resolve(fileName));
				final String filePath = enrichmentDirectory + "/" + fileName;
				// Attached under the key toc: plus the source ID, with a path relative to the
				// package folder.
				_output.attach("toc:" + sourceID, new Asset("application/json", new File(filePath), fileName));
			}
		}

		private void uploadMediaPackageJson() throws IOException
		{
			final String fileName = "mediapackage.json";
			// Same temp-file route as the table of contents, so the package JSON is also copied
			// through copyFile.
			final FileWrapper file = new FileWrapper(File.createTempFile("mediapackage", "json"));
			file.write(_serializer.mediaPackageToString(_output).get().getContent());
			_logger.log(Level.INFO, "Uploading media package metadata file with file name [{0}]", new Object[]
			{
				fileName
			});
			copyFile(file, _rootPath.resolve(fileName));
		}
	}

	public static class MediaOnly extends MediaPackageCopier
	{
		public MediaOnly(MediaPackage input, FileSystem fileSystem, String rootPath, Logger logger, Consumer<Progress> progressCallback)
		{
			super(input, fileSystem, rootPath, logger, progressCallback);
		}

		@Override
		public MediaPackage call() throws Exception
		{
			/* Create root folder */
			String rootFolderName = createFolderName();
			_logger.log(Level.INFO, "Creating folder for media package: [{0}]", rootFolderName);
			_rootPath = _rootPath.resolve(rootFolderName);
			Files.createDirectories(_rootPath);
			/* upload files */
			_output = new SimpleMediaPackage(_input.getTitle(), new File(rootFolderName));
			for (MediaPackage.Output output : _input.getOutputs().values())
			{
				// Only MediaAsset outputs are copied; tables of contents and other assets are
				// skipped.
				if (output.getElement() instanceof MediaAsset)
				{
					final MediaAsset asset = (MediaAsset) output.getElement();
					copyAsset(asset, createUniquePathForAsset(_rootPath, asset));
				}
			}
			return _output;
		}
	}

	public static class MediaOnlyToRoot extends MediaPackageCopier
	{
		public MediaOnlyToRoot(MediaPackage input, FileSystem fileSystem, String rootPath, Logger logger, Consumer<Progress> progressCallback)
		{
			super(input, fileSystem, rootPath, logger, progressCallback);
		}

		@Override
		public MediaPackage call() throws Exception
		{
			/* upload files */
			Files.createDirectories(_rootPath);
			_output = new SimpleMediaPackage(_input.getTitle(), new File(UUID.randomUUID().toString()));
			for (MediaPackage.Output output : _input.getOutputs().values())
			{
				if (output.getElement() instanceof MediaAsset)
				{
					final MediaAsset asset = (MediaAsset) output.getElement();
					copyAsset(asset, createUniquePathForAsset(_rootPath, asset));
				}
			}
			return _output;
		}
	}

	protected Asset copyAsset(Asset asset) throws IOException
	{
		// Keeps the asset's own file name directly under the root, where an existing file of that
		// name is overwritten.
		return copyAsset(asset, _rootPath.resolve(asset.getFile().getName()));
	}

	protected Asset copyAsset(Asset asset, Path targetPath) throws IOException
	{
		// Creates the target's parent relative to the root; when the parent is the root itself the
		// relative path is empty and resolves back to the existing root, so nothing is created.
		if (targetPath.getParent() != null)
		{
			createSubFolder(_rootPath.relativize(targetPath.getParent()).toString());
		}
		_logger.log(Level.INFO, "Uploading asset [{0}] to path [{1}]", new Object[]
		{
			asset.getFile(),
			targetPath
		});
		copyFile(asset.getFile(), targetPath);
		// The same relative path, for example media followed by the unique file name, serves as
		// the output key and as the new asset's path.
		final String relativeFilePath = _rootPath.relativize(targetPath).toString();
		final Asset localAsset = (Asset) _serializer.elementFromString(asset.to("")).get();
		localAsset.setPath(relativeFilePath);
		_output.attach(relativeFilePath, localAsset);
		return localAsset;
	}

	protected Path copyFile(File file, String subdirectory) throws IOException
	{
		return copyFile(file, _rootPath.resolve(subdirectory).resolve(file.getName()));
	}

	protected Path copyFile(File file, Path targetPath) throws IOException
	{
		// Both streams are closed even when the copy throws, and the target is created or
		// truncated before writing.
		try (FileInputStream in = new FileInputStream(file); OutputStream out = Files.newOutputStream(targetPath))
		{
			// ProgressTrackingOutputStream hands a written byte count to the lambda, which wraps
			// it in a Progress for every callback.
			ByteStreams.copy(in, new ProgressTrackingOutputStream(out, written ->
				{
					final Progress progress = new Progress(file, written);
					_progressCallbacks.forEach(callback -> callback.accept(progress));
				}));
		}
		return targetPath;
	}

	protected String createFolderName() throws IOException
	{
		// Uses createSafeID on the package ID, made unique among the entries currently in the
		// root.
		return createUniquePath(_rootPath, StringUtilities.createSafeID(_input.getID())).getFileName().toString();
	}

	protected Path createSubFolder(String subFolder) throws IOException
	{
		// Creates only the last path element, so a missing intermediate folder makes
		// createDirectory throw.
		Path path = _rootPath.resolve(subFolder);
		if (!Files.exists(path))
		{
			_logger.log(Level.INFO, "Creating subdirectory [{0}]", new Object[]
			{
				subFolder
			});
			Files.createDirectory(path);
		}
		return path;
	}

	protected Path createUniquePathForAsset(Path parentPath, Asset asset) throws IOException
	{
		// For example, asset ID source:cam1 with file a.mp4 yields the converted title, an
		// underscore, the converted cam1 and .mp4, before uniqueness is applied.
		String fileName = StringUtilities.createSafeID(_input.getTitle());
		if (asset.getID().startsWith("source:"))
		{
			fileName += "_" + StringUtilities.createSafeID(asset.getID().substring("source:".length()));
		}
		final String extension = FileNameUtil.getExtension(asset.getFile().getName());
		// A file without an extension gets no trailing dot.
		if (!extension.isEmpty())
		{
			fileName += "." + extension;
		}
		return createUniquePath(parentPath, fileName);
	}

	/**
	 * For example, if report.pdf exists it tries report_ plus the date, then report_ plus date and
	 * time, then that name with -1, -2 and so on until unused. A missing parent counts as empty,
	 * and names are checked only against the listing taken at the start.
	 */
	protected static Path createUniquePath(Path parentPath, String originalName) throws IOException
	{
		List<String> names;
		try (Stream<Path> listing = Files.isDirectory(parentPath) ? Files.list(parentPath) : Stream.empty())
		{
			names = listing.map(path -> path.getFileName().toString()).collect(Collectors.toList());
		}
		Date now = new Date();
		String suffix = originalName.contains(".") ? "." + FileNameUtil.getExtension(originalName) : "";
		String baseName = FileNameUtil.getBaseName(originalName);
		String name = originalName;

		if (names.contains(name))//try adding date
		{
			name = baseName + "_" + DATE_FORMAT.format(now) + suffix;
		}
		if (names.contains(name))//try adding date and time
		{
			name = baseName + "_" + DATE_TIME_FORMAT.format(now) + suffix;
		}
		if (names.contains(name))//try adding numbers
		{
			int i = 0;
			String baseNameWithDate = FileNameUtil.getBaseName(name);
			while (names.contains(name))
			{
				i++;
				name = baseNameWithDate + "-" + i + suffix;
			}
		}

		return parentPath.resolve(name);
	}

	public static class Progress
	{
		private final long _bytesWritten;
		private final File _file;
		private final double _progress;

		Progress(File file, long bytesWritten)
		{
			_file = file;
			_bytesWritten = bytesWritten;
			// The fraction is bytes written over the source file's current length; a zero-length
			// file makes the division give NaN.
			_progress = (double) _bytesWritten / _file.length();
		}

		public File getFile()
		{
			return _file;
		}

		public long getBytesWritten()
		{
			return _bytesWritten;
		}

		public double getProgress()
		{
			return _progress;
		}
	}
}
