/*
 * Runs the local storage publisher from the command line. It finds the plugin class by scanning
 * for the plugin annotation, builds a publisher from a config made of every "--key value" argument
 * except the media package keys, and builds the media package from --primary, --source:*, --title
 * and --id. It then hands that package to the publisher, logs each state and status change, and
 * blocks on the publish result to log what was published.
 */
package com.obmevan.plugins.publish.local_storage_plugin.publisher;

import com.obmevan.cattura_commons.vos.parsing.Parameters;
import com.obmevan.plugins.publish.youtube_plugin.publisher.vos.SimpleMediaPackage;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.elements.MediaAsset;
import com.obmevan.share.processor.data_provider.media_package.MediaPackage;
import com.obmevan.share.utils.json.parsing.JSON;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import jodd.util.Wildcard;

import net.xeoh.plugins.base.annotations.PluginImplementation;

import org.reflections.Reflections;

/**
 * Entry point for running a publisher plugin from the command line
 *
 * TODO inject this as a CLI to parent?
 */
public class Main {

	private static final Logger LOGGER = Logger.getLogger(Main.class.getName());
	private static final JSON JSON = new JSON.Default();

	/**
	 * These are matched with Wildcard patterns, so "--source:*" covers any key with that prefix,
	 * such as "--source:cam1".
	 */
	private static final List<String> MEDIA_PACKAGE_PROPERTIES = Arrays.asList(
		"--primary",
		"--source:*",
		"--title",
		"--id"
	);

	public static void main(final String... $args) throws Exception {
		//
		// Initialize
		//
		final Processor.Factory factory = getPlugin();
		LOGGER.log(Level.INFO, "Using plugin: {0}", factory.getID());
		// The cast assumes the factory builds a Publisher; any other Processor type fails here
		// with a ClassCastException.
		final Publisher publisher = (Publisher)factory.make(new StringMimeType(
			StringMimeType.FORMAT_TYPE.JSON,
			JSON.stringify(collectPluginConfig($args)).getOrRethrow()
		));
		LOGGER.log(Level.INFO, "Spawned processor");

		//
		// Assemble media package
		//
		final MediaPackage mediaPackage = collectMediaPackage($args);
		if(mediaPackage.getTitle() != null) LOGGER.log(Level.INFO, "Media package title is: {0}", mediaPackage.getTitle());
		if(mediaPackage.getID() != null) LOGGER.log(Level.INFO, "Media package ID is: {0}", mediaPackage.getID());
		// Each attached output is logged with its element rendered as a string.
		mediaPackage.getOutputs().forEach(($key, $value) -> LOGGER.log(
			Level.INFO,
			" -- Attached output {0}: {1}",
			new Object[]{$key, $value.getElement().to("").getContent()}
		));

		//
		// Beginning publish
		//
		LOGGER.log(Level.INFO, "Beginning publish");
		// The input package must be set before publish() so that doPublish's waits for metadata
		// and primary video can find the assets.
		publisher.setInputMediaPackage(mediaPackage);
		publisher.getState().observe(($state, $options) -> LOGGER.log(
			Level.INFO,
			"Publisher is now {0}: {1} [{2}%]",
			new Object[]{$state.getType(), $state.getMessage(), $state.getProgress() * 100.0}
		));
		publisher.getStatus().observe(($status, $options) -> LOGGER.log(
			Level.INFO,
			"Publisher is now {0}",
			new Object[]{$status.getType(), $status.getException()}
		));
		// get() blocks until the upload task ends; if the upload fails, the failure surfaces here
		// wrapped in an ExecutionException.
		publisher.publish().get().forEach(($key, $element) -> LOGGER.log(
			Level.INFO,
			" -- Published {0}: {1}",
			new Object[]{
				$key,
				$element.to("").getContent()
			}
		));
		LOGGER.log(Level.INFO, "Finished publish");
	}

	private static Processor.Factory getPlugin() throws InstantiationException, IllegalAccessException {
		// Scans only this plugin's package, so the local storage plugin is found whatever other
		// plugins are on the classpath.
		final Reflections reflections = new Reflections("com.obmevan.local_storage_plugin");
		// When several annotated classes are found, the one picked depends on the set's iteration
		// order; newInstance needs a public no-argument constructor.
		final Set<Class<?>> classes = reflections.getTypesAnnotatedWith(PluginImplementation.class);
		if(classes.isEmpty()) throw new IllegalStateException("No plugin classes found!");
		return (Processor.Factory)classes.iterator().next().newInstance();
	}

	/**
	 * Turns arguments into plugin config: "--directory /tmp/out --primary a.mp4" becomes
	 * {"directory": "/tmp/out"}, and keys without the leading "--" are skipped.
	 */
	private static Map<String, Object> collectPluginConfig(final String... $args) {
		final Parameters params = new Parameters($args);
		final Map<String, Object> config = Maps.newLinkedHashMap();
		for(final String key : params) {
			if(!key.startsWith("--")) continue;
			// Media package properties are not part of the plugin config
			if(MEDIA_PACKAGE_PROPERTIES.stream().anyMatch($reservedKey -> Wildcard.equalsOrMatch(key, $reservedKey))) continue;
			// Drops the "--" prefix, so "--directory" becomes the JSON field "directory".
			config.put(key.substring(2), params.getString(key));
		}
		return config;
	}

	/**
	 * Builds the input media package from the reserved arguments; any other key is ignored here.
	 */
	private static MediaPackage collectMediaPackage(final String... $args) throws IOException {
		final SimpleMediaPackage mediaPackage = new SimpleMediaPackage();
		final Parameters params = new Parameters($args);
		for(final String key : params) {

			if(key.equals("--primary") || key.startsWith("--source:")) {
				// For "--source:cam1 /x/cam1.mp4" the file is attached under "source:cam1" with
				// the same asset ID; probeContentType may return null for an unknown file type.
				final Path path = Paths.get(params.getString(key));
				final String type = Files.probeContentType(path);
				final MediaAsset asset = new MediaAsset(type, path.toFile());
				asset.setID(key.substring(2));
				mediaPackage.attach(
					key.substring(2),
					asset
				);
			} else if(key.equals("--title")) {
				mediaPackage.setTitle(params.getString(key));
			} else if(key.equals("--id")) {
				mediaPackage.setID(params.getString(key));
			}
		}
		return mediaPackage;
	}
}
