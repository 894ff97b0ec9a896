/*
 * Builds a "Storage" publisher that registers the input package's primary and source videos as
 * outputs and copies the whole media package into each configured local directory. make parses the
 * JSON config into LocalStorageConfig and hands it to LocalStoragePublisher. upload first
 * registers the videos already present in the input package, then runs one full copy per
 * comma-separated directory. A null config or an empty directory setting still registers the
 * outputs but copies nothing.
 */
package com.obmevan.local_storage_plugin;

import com.obmevan.plugins.publish.local_storage_plugin.publisher.Publisher;
import com.obmevan.plugins.publish.youtube_plugin.publisher.helpers.mediapackage.MediaPackageCopier;
import com.obmevan.plugins.publish.youtube_plugin.publisher.helpers.mediapackage.MediaPackageOutputFinder;
import com.obmevan.plugins.publish.youtube_plugin.publisher.vos.SimpleMediaPackage;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.MediaAsset;
import com.obmevan.share.utils.json.parsing.JSON;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.google.common.base.MoreObjects;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.nio.file.FileSystems;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.xeoh.plugins.base.annotations.PluginImplementation;

@Processor.Factory.Info(title = "Storage")
@PluginImplementation
public class LocalStoragePlugin implements Processor.Factory {
	public static final String NAME = LocalStoragePlugin.class.getName();

	/**
	 * Trims each entry and drops empty ones, so "a, ,b," yields ["a", "b"].
	 */
	private static final Splitter COMMA_SPLITTER = Splitter.on(',').trimResults().omitEmptyStrings();

	private final static Logger LOGGER = Logger.getLogger(NAME);

	@Override
	public String getID() {
		return NAME;
	}

	public String getName() {
		return "Storage";
	}

	public String getDescription() {
		return "For storing captures locally";
	}

	public void onLoad(final File $directory) {
		LOGGER.log(Level.INFO, "Storage Plugin loaded from [{0}]", $directory);
	}

	public boolean verify(final StringMimeType $config) {
		// Can't do much here
		return true;
	}

	@Override
	public Processor make(final StringMimeType $config, String... $props) {
		// The config may come out null; upload treats a null config as having no directories.
		final LocalStorageConfig config = JSON.JSON.parse($config.getContent(), LocalStorageConfig.class).or(null);
		return new LocalStoragePublisher(config);
	}

	public Processor.TYPE getType() {
		return Processor.TYPE.INTEGRATION;
	}

	/**
	 * Always offers an empty JSON object as options, whatever the parent outputs are.
	 */
	public ListenableFuture<StringMimeType> getOptions(final StringMimeType... $parentOutputs) {
		return Futures.immediateFuture(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, "{}"));
	}

	/**
	 * Consumes assets and metadata; the empty output interests below mean it declares nothing for
	 * downstream processors.
	 */
	public List<Element.TYPE> getInputInterests() {
		return ImmutableList.of(Element.TYPE.ASSET, Element.TYPE.METADATA);
	}

	public List<Element.TYPE> getOutputInterests() {
		return Collections.emptyList();
	}

	/**
	 * JSON-bound settings; _directory holds a comma-separated list of target directories. The type
	 * is fixed to INTEGRATION and its setter discards the value.
	 */
	private static class LocalStorageConfig {
		private String _pluginID;
		private String _directory;

		public String getPluginID() {
			return _pluginID;
		}

		public void setPluginID(final String $pluginID) {
			_pluginID = $pluginID;
		}

		public Processor.TYPE getType() {
			return Processor.TYPE.INTEGRATION;
		}

		public void setType(final Processor.TYPE $type) {
			//TODO are the setters really necessary?
		}

		public String getDirectory() {
			return _directory;
		}

		public void setDirectory(final String $directory) {
			_directory = $directory;
		}
	}

	public class LocalStoragePublisher extends Publisher {

		private LocalStorageConfig _config;
		private String _entryID;

		/**
		 * Starts as the factory's shared logger.
		 */
		@Processor.Inject.Logger
		private Logger _logger = LOGGER;

		public LocalStoragePublisher(final LocalStorageConfig $config) {
			super(LocalStoragePlugin.NAME);
			_config = $config;
		}

		@Override
		public void upload() {
			// Runs outside the try block, so its exceptions escape unwrapped, and the outputs are
			// registered even when no directory is configured.
			initialPublish();
			try {
				// For example, a directory setting of " /mnt/a , /mnt/b" gives ["/mnt/a",
				// "/mnt/b"], and a null setting becomes "" and gives an empty list.
				final List<String> directories = _config != null ? COMMA_SPLITTER.splitToList(MoreObjects.firstNonNull(_config.getDirectory(), "")) : Collections.emptyList();
				for(String directory : directories) {
					publish(directory);
				}
			} catch(final Exception $exception) {
				// upload() declares no checked exceptions, so failures are wrapped; the first
				// failing directory stops the copies to the directories after it.
				throw new RuntimeException("Failed to publish: " + $exception.getLocalizedMessage(), $exception);
			}
		}

		private void initialPublish() {
			final MediaPackageOutputFinder outputFinder = new MediaPackageOutputFinder(getInputMediaPackage());
			// The primary video is keyed by its element name, while each source video is keyed by
			// its asset ID.
			outputFinder.getPrimaryVideo().ifPresent($file -> {
				_logger.log(Level.INFO, "{0} was stored locally", $file);
				registerOutput($file.getName(), $file);
			});
			for(final MediaAsset source : outputFinder.getSourceVideos().values()) {
				_logger.log(Level.INFO, "{0} was stored locally", source.getFile());
				registerOutput(source.getID(), source);
			}
		}

		private void publish(final String $directory) throws Exception {
			// A new package object is built for each directory, and its ID is then set to the
			// primary video's file name, for example "capture.mp4".
			final SimpleMediaPackage input = new SimpleMediaPackage(getInputMediaPackage());
			final MediaPackageOutputFinder outputFinder = new MediaPackageOutputFinder(input);
			outputFinder.getPrimaryVideo().ifPresent($file -> input.setID($file.getFile().getName()));
			// The progress callback does nothing, and call() runs the copy on the current thread
			// before the next directory is handled.
			final MediaPackageCopier.Full copier = new MediaPackageCopier.Full(input, FileSystems.getDefault(), $directory, _logger, $progress -> {
			});
			copier.call();
		}
	}
}
