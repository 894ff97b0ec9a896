/*
 * Command-line runner that scans for an annotated plugin factory, builds a Publisher from the
 * plugin-specific "--" arguments serialized as JSON, assembles a media package from the media
 * arguments, then runs one publish and logs state, status and published elements. The same
 * argument array is parsed twice, once for the plugin config and once for the media package. The
 * input package is set and the observers are attached before publish() is started, so the run sees
 * both.
 */
package com.obmevan.plugins.publish.box_plugin.publisher;

import com.obmevan.cattura_commons.vos.parsing.Parameters;
import com.obmevan.plugins.publish.youtube_plugin.publisher.vos.SimpleMediaPackage;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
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

public class Main {
	private static final Logger LOGGER = Logger.getLogger(Main.class.getName());
	private static final JSON JSON = new JSON.Default();
	/**
	 * Wildcard patterns checked against each argument key; "--source:*" covers every key starting
	 * with "--source:". "--id" is not listed, so it reaches the plugin config as "id" and also
	 * sets the package ID.
	 */
	private static final List<String> MEDIA_PACKAGE_PROPERTIES = Arrays.asList("--primary", "--source:*", "--title");

	public static void main(String... $args) throws Exception {
		Processor.Factory plugin = getPlugin();
		LOGGER.log(Level.INFO, "Using plugin: {0}", plugin.getID());

		Publisher publisher = (Publisher) plugin.make(
				new StringMimeType(
						StringMimeType.FORMAT_TYPE.JSON,
						JSON.stringify(collectPluginConfig($args)).getOrRethrow()
				)
		);
		LOGGER.log(Level.INFO, "Spawned processor");

		MediaPackage mediaPackage = collectMediaPackage($args);

		if (mediaPackage.getTitle() != null) {
			LOGGER.log(Level.INFO, "Media package title is: {0}", mediaPackage.getTitle());
		}
		if (mediaPackage.getID() != null) {
			LOGGER.log(Level.INFO, "Media package ID is: {0}", mediaPackage.getID());
		}
		// Each attached element is rendered to its content with to("") only for logging.
		mediaPackage.getOutputs().forEach(($key, $value) -> LOGGER.log(Level.INFO, " -- Attached output {0}: {1}", new Object[]{$key, $value.getElement().to("").getContent()}));

		LOGGER.log(Level.INFO, "Beginning publish");
		publisher.setInputMediaPackage(mediaPackage);
		// Observers are attached before publish() so transitions made during the run are logged;
		// progress is multiplied by 100 for display as a percentage.
		publisher.getState().observe(($state, $options) -> {
			LOGGER.log(Level.INFO, "Publisher is now {0}: {1} [{2}%]", new Object[]{$state.getType(), $state.getMessage(), $state.getProgress() * 100.0});
		});
		publisher.getStatus().observe(($status, $options) -> {
			LOGGER.log(Level.INFO, "Publisher is now {0}: {1}", new Object[]{$status.getType(), $status.getException()});
		});
		// get() blocks until the upload task ends; if the task threw, get() raises an
		// ExecutionException that main lets propagate.
		publisher.publish().get().forEach(($key, $element) -> LOGGER.log(Level.INFO, " -- Published {0}: {1}", new Object[]{$key, $element.to("").getContent()}));
		LOGGER.log(Level.INFO, "Finished publish");
	}

	private static Processor.Factory getPlugin() throws InstantiationException, IllegalAccessException {
		// Scans only the Box plugin's package, so it is found whatever other plugins are on the
		// classpath.
		Reflections reflections = new Reflections("com.obmevan.publishing.box");
		Set<Class<?>> classes = reflections.getTypesAnnotatedWith(PluginImplementation.class);

		if (classes.isEmpty()) {
			throw new IllegalStateException("No plugin classes found!");
		}
		// If several annotated classes are found, the one the set's iterator yields first is used;
		// newInstance needs an accessible no-argument constructor.
		return (Processor.Factory) classes.iterator().next().newInstance();
	}

	/**
	 * Example: "--primary a.mp4 --bucket x" yields {"bucket": "x"}, because "--primary" is
	 * reserved; keys without "--" are skipped, and the linked map keeps argument order in the
	 * JSON.
	 */
	private static Map<String, Object> collectPluginConfig(String... $args) {
		Parameters params = new Parameters($args);
		Map<String, Object> config = Maps.newLinkedHashMap();

		for (String key : params) {
			if (!key.startsWith("--")) {
				continue;
			}
			// Keys describing the media package are not passed to the plugin
			boolean reserved = false;
			for (String reservedKey : MEDIA_PACKAGE_PROPERTIES) {
				if (Wildcard.equalsOrMatch(key, reservedKey)) {
					reserved = true;
					break;
				}
			}
			if (!reserved) {
				// Strips the leading "--" from the config key.
				config.put(key.substring(2), params.getString(key));
			}
		}
		return config;
	}

	private static MediaPackage collectMediaPackage(String... $args) throws IOException {
		SimpleMediaPackage mediaPackage = new SimpleMediaPackage();
		Parameters params = new Parameters($args);

		for (String key : params) {
			if (key.equals("--primary") || key.startsWith("--source:")) {
				Path path = Paths.get(params.getString(key));
				// probeContentType may return null when the type cannot be determined, and the
				// asset is then built with a null type.
				String type = Files.probeContentType(path);
				MediaAsset asset = new MediaAsset(type, path.toFile());

				// The key minus "--" is both the asset ID and its attachment key, e.g.
				// "--source:slides" becomes "source:slides" and "--primary" becomes "primary".
				asset.setID(key.substring(2));
				mediaPackage.attach(key.substring(2), asset);
				continue;
			}
			if (key.equals("--title")) {
				mediaPackage.setTitle(params.getString(key));
				continue;
			}
			if (key.equals("--id")) {
				mediaPackage.setID(params.getString(key));
			}
		}
		return mediaPackage;
	}
}
