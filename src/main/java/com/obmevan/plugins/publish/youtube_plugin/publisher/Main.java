/*
 * Runs a publisher plugin from the command line. It turns "--key value" argument pairs into
 * properties and splits them into plugin settings and media-package settings, each of which a
 * properties file can extend. From the plugin settings it builds a JSON config, matching each
 * value with the option the plugin declares under the same key. The plugin's factory makes a
 * Publisher from that config, and the media package is handed to it. Then publish() is awaited
 * while state changes and status changes are logged.
 */
package com.obmevan.plugins.publish.youtube_plugin.publisher;

import com.obmevan.cattura_commons.vos.parsing.Parameters;
import com.obmevan.plugins.publish.youtube_plugin.publisher.vos.SimpleMediaPackage;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.ElementMap;
import com.obmevan.share.processor.data_provider.elements.MediaAsset;
import com.obmevan.share.processor.data_provider.elements.Metadata;
import com.obmevan.share.processor.data_provider.elements.OAuthToken;
import com.obmevan.share.processor.data_provider.forms.ElementContainer;
import com.obmevan.share.processor.data_provider.media_package.MediaPackage;
import com.obmevan.share.utils.json.parsing.JSON;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import jodd.util.Wildcard;

import net.xeoh.plugins.base.annotations.PluginImplementation;

import org.reflections.Reflections;

public class Main {

	private static final Logger LOGGER = Logger.getLogger(Main.class.getName());

	private static final JSON JSON = new JSON.Default();
	private static final Element.Serializer SERIALIZER = new Element.Serializer.Default();
	private static final String SOURCE_PREFIX = "source:";
	/**
	 * Wildcard patterns that select media-package keys, so "source:*" matches keys such as
	 * "source:slides". Every key that matches none of them goes to the plugin, including
	 * "loglevel" and "id".
	 */
	private static final List<String> MEDIA_PACKAGE_PROPERTIES = Arrays.asList("media-package-properties", "primary", SOURCE_PREFIX + "*", "title", "tags");

	public static void main(String... args) throws Exception {
		Processor.Factory plugin = getPlugin();
		LOGGER.log(Level.INFO, "Using plugin: {0}", plugin.getID());

		Properties allProperties = getProperties(args);
		// The level name is upper-cased before Level.parse, so "--loglevel fine" sets FINE.
		if (allProperties.containsKey("loglevel")) {
			setEffectiveLogLevel(Level.parse(allProperties.getProperty("loglevel").toUpperCase()));
		}
		Properties pluginProperties = getPluginProperties(allProperties);
		Properties mediaPackageProperties = getMediaPackageProperties(allProperties);
		LOGGER.log(Level.INFO, "All properties: {0}", allProperties);
		LOGGER.log(Level.INFO, "Plugin properties: {0}", pluginProperties);
		LOGGER.log(Level.INFO, "Media package properties: {0}", mediaPackageProperties);

		// The Publisher is built before the media package exists, and it only receives the package
		// at setInputMediaPackage below. The cast fails if the factory makes anything other than a
		// Publisher.
		Publisher publisher = (Publisher)plugin.make(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, JSON.stringify(makePluginConfig(plugin, pluginProperties)).getOrRethrow()));
		LOGGER.log(Level.INFO, "Spawned processor");

		MediaPackage mediaPackage = makeMediaPackage(mediaPackageProperties);
		if (mediaPackage.getTitle() != null) {
			LOGGER.log(Level.INFO, "Media package title is: {0}", mediaPackage.getTitle());
		}
		if (mediaPackage.getID() != null) {
			LOGGER.log(Level.INFO, "Media package ID is: {0}", mediaPackage.getID());
		}
		mediaPackage.getOutputs().forEach((key, value) -> {
			LOGGER.log(Level.INFO, " -- Attached output {0}: {1}", new Object[] { key, value.getElement().to("").getContent() });
		});

		LOGGER.log(Level.INFO, "Beginning publish");
		publisher.setInputMediaPackage(mediaPackage);
		publisher.getState().observe((state, options) -> {
			LOGGER.log(Level.INFO, "Publisher is now {0}: {1} [{2}%]", new Object[] { state.getType(), state.getMessage(), state.getProgress() * 100d });
		});
		publisher.getStatus().observe((status, options) -> {
			LOGGER.log(Level.INFO, "Publisher is now {0}", new Object[] { status.getType(), status.getException() });
		});
		// get() blocks until the upload task ends. If that task failed, get() throws an
		// ExecutionException, which main rethrows.
		publisher.publish().get().forEach((key, element) -> {
			LOGGER.log(Level.INFO, " -- Published {0}: {1}", new Object[] { key, element.to("").getContent() });
		});
		LOGGER.log(Level.INFO, "Finished publish");
	}

	/**
	 * Reads each argument that starts with "--" as a key and takes the next argument as its value,
	 * whatever that value looks like. "--a --b x" gives a="--b" and b="x". A trailing key with no
	 * value is dropped, and a repeated key keeps its last value.
	 */
	private static Properties getProperties(String... args) {
		Properties properties = new Properties();
		for (int i = 0; i < args.length - 1; ++i) {
			String key = args[i], value = args[i + 1];
			if (!key.startsWith("--")) {
				continue;
			}
			properties.setProperty(key.substring(2), value);
		}
		return properties;
	}

	private static Properties getMediaPackageProperties(Properties allProperties) {
		Properties properties = new Properties();
		// Properties is a Hashtable, so iteration order is unspecified. If a key comes both from
		// the file and from the command line, which value wins depends on that order.
		allProperties.forEach((key, value) -> {
			// Keys loaded from the file are kept whatever their name. This is the only route by
			// which "id" reaches makeMediaPackage. The "media-package-properties" key is also
			// copied, because it is in the list, but makeMediaPackage ignores it.
			if (key.equals("media-package-properties")) {
				addFromFile(properties, new File((String)value));
			}
			if (isMediaPackageProperty(key)) {
				properties.put(key, value);
			}
		});
		return properties;
	}

	private static Properties getPluginProperties(Properties allProperties) {
		Properties properties = new Properties();
		allProperties.forEach((key, value) -> {
			// The "plugin-properties" key itself is not passed on; only the file's entries are.
			if (key.equals("plugin-properties")) {
				addFromFile(properties, new File((String)value));
			} else if (!isMediaPackageProperty(key)) {
				properties.put(key, value);
			}
		});
		return properties;
	}

	private static boolean isMediaPackageProperty(Object key) {
		return MEDIA_PACKAGE_PROPERTIES.stream().anyMatch(reservedKey -> Wildcard.equalsOrMatch((String)key, reservedKey));
	}

	private static Processor.Factory getPlugin() throws InstantiationException, IllegalAccessException {
		// Scans only this plugin's package, so the YouTube plugin is found whatever other plugins are on
		// the classpath.
		Reflections reflections = new Reflections("com.obmevan.youtube_plugin");
		// If several annotated classes are found, the iteration order of the set decides which one
		// is used. newInstance needs a public no-argument constructor.
		Set<Class<?>> classes = reflections.getTypesAnnotatedWith(PluginImplementation.class);
		if (classes.isEmpty()) {
			throw new IllegalStateException("No plugin classes found!");
		}
		return (Processor.Factory)classes.iterator().next().newInstance();
	}

	/**
	 * Blocks on the plugin's option descriptions, then converts every plugin property into a
	 * config entry. A key with no declared option gets a null option and keeps its parsed JSON or
	 * raw string. The linked map keeps the order of the parameters.
	 */
	private static Map<String, Object> makePluginConfig(Processor.Factory plugin, Properties properties) throws InterruptedException, ExecutionException, FileNotFoundException, IOException {
		ElementMap options = SERIALIZER.mapFromString(plugin.getOptions().get()).get();
		Parameters params = new Parameters(properties);
		Map<String, Object> config = Maps.newLinkedHashMap();
		for (String key : params) {
			config.put(key, getConfigValue(options.getElement(key).orNull(), params.getString(key)));
		}
		return config;
	}

	/**
	 * Only "primary", "source:*", "title", "id" and "tags" have an effect here; other keys are
	 * ignored.
	 */
	private static MediaPackage makeMediaPackage(Properties properties) throws IOException {
		SimpleMediaPackage mediaPackage = new SimpleMediaPackage();
		Parameters params = new Parameters(properties);
		for (String key : params) {
			if (key.equals("primary") || key.startsWith(SOURCE_PREFIX)) {
				Path path = Paths.get(params.getString(key));
				// The content type is probed from the file path and can be null when it is
				// unknown.
				String type = Files.probeContentType(path);
				MediaAsset asset = new MediaAsset(type, path.toFile());
				asset.setID(key);
				if (key.startsWith(SOURCE_PREFIX)) {
					// The asset ID is the full key, and the name is the part after the prefix:
					// "source:slides" gets the name "slides".
					asset.setName(key.substring(SOURCE_PREFIX.length()));
				}
				mediaPackage.attach(key, asset);
				
			} else if (key.equals("title")) {
				mediaPackage.setTitle(params.getString(key));
			
			} else if (key.equals("id")) {
				mediaPackage.setID(params.getString(key));
			
			} else if (key.equals("tags")) {
				// The value is split on commas without trimming, so "a, b" gives the tags "a" and
				// " b".
				Metadata metadata = new Metadata("tags", Arrays.asList(params.getString(key).split(",")));
				metadata.setName("Tags");
				metadata.setID("tags");
				mediaPackage.attach("tags", metadata);
			}
		}
		return mediaPackage;
	}

	/**
	 * Tries JSON first, so "42", "true" or "{...}" become a number, a boolean or an object, while
	 * "hello" fails to parse and falls through. A value that parses as JSON is returned before the
	 * OAuth check, so a numeric token stays a number.
	 */
	private static Object getConfigValue(Element configOption, String rawValue) {
		Object parsedConfig = JSON.parse(rawValue).or(null);
		if (parsedConfig != null) {
			return parsedConfig;
		}
		if (configOption != null) {
			Element option = configOption;
			// An option wrapped in a container is judged by the element it holds.
			if (option instanceof ElementContainer) {
				option = ((ElementContainer)option).getElement();
			}
			// A raw value given for an OAuth option is treated as the token itself
			if (option instanceof OAuthToken) {
				OAuthToken token = new OAuthToken(((OAuthToken)option).getService(), rawValue, "");
				token.setSource("portal:https://free.publisher-portal.example/");
				// The token is serialized and parsed back, so the config holds its JSON structure
				// rather than a token object.
				return JSON.parse(token.to("").getContent()).getOrRethrow();
			}
		}
		return rawValue;
	}

	private static void addFromFile(Properties params, File file) {
		try (InputStream in = new FileInputStream(file)) {
			params.load(in);
		} catch (IOException exception) {
			// The checked exception is wrapped because this runs inside forEach lambdas, which
			// cannot throw it.
			throw new UncheckedIOException(exception);
		}
	}

	private static void setEffectiveLogLevel(Level level) {
		Logger root = Logger.getLogger("");
		root.setLevel(level);
		// Handlers filter records on their own levels, so lowering only the root logger would
		// still hide finer records.
		for (Handler handler : root.getHandlers()) {
			handler.setLevel(level);
		}
	}

}
