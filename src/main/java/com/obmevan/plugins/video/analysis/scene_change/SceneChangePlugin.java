/*
 * Creates SceneChangeLink instances from JSON configuration and describes the form users fill in
 * to configure them. The plugin framework calls init to check that the native scene change library
 * loads, then calls make for each configured link. make reads the minimum image difference, the
 * detection interval and the two timeouts from the config. Missing values fall back to defaults
 * taken first from plugin settings, then from built-in constants. getOptions offers the same keys
 * as form fields.
 */
package com.obmevan.plugins.video.analysis.scene_change;

import com.obmevan.cattura_commons.vos.parsing.Parameters;
import com.obmevan.scene_change_detection.NativeScd;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.ElementMap;
import com.obmevan.share.processor.data_provider.elements.Primitive;
import com.obmevan.share.processor.data_provider.elements.Range;
import com.obmevan.share.processor.data_provider.forms.ElementContainer;
import com.obmevan.share.processor.data_provider.forms.TextElement;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.utils.settings.Settings;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.events.Init;
import net.xeoh.plugins.base.annotations.events.Shutdown;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * A {@link Processor.Factory} for {@link SceneChangeLink}s.
 *
 */
@Processor.Factory.AlsoKnownAs("com.obmevan.video_segmenter_plugin.VideoSegmenterPlugin")
@PluginImplementation
public class SceneChangePlugin extends Processor.Factory.Default {

    /**
     * Serves as the factory name, the logger name, and the value that every SceneChangeLink
     * reports from getID and getPluginID.
     */
    public static final String NAME = SceneChangePlugin.class.getName();
    public static final Processor.TYPE PLUGIN_TYPE = Processor.TYPE.ADAPT;
    public static final Logger LOGGER = Logger.getLogger(NAME);

    /**
     * Plugin-level settings; each getDefault method checks them before using the built-in
     * constants.
     */
    @Processor.Factory.Inject.Settings final Settings _settings = new Settings.Default();
    final Element.Serializer _serializer = new Element.Serializer.Default();

    private static final class Defaults {

        private Defaults() {

            throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
        }

        /**
         * Zero leaves detection without a rate limiter in the link.
         */
        public static final Duration DEFAULT_DETECT_TIMEOUT = Duration.of(0, ChronoUnit.SECONDS);
        /**
         * Five seconds lets the link save at most one screenshot every 5 seconds.
         */
        public static final Duration DEFAULT_SAVE_TIMEOUT = Duration.of(5, ChronoUnit.SECONDS);
        /**
         * Zero means every frame is scanned.
         */
        public static final int DEFAULT_DETECT_FRAME_INTERVAL = 0;
        /**
         * A percentage; make divides it by 100, so 20 becomes a 0.2 difference threshold.
         */
        public static final int DEFAULT_MINIMUM_IMAGE_DIFFERENCE = 20;

    }

    private static final class SettingNames {

        private SettingNames() {

            throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
        }

        /**
         * These keys are shared by the plugin settings, the link config and the options form.
         */
        public static final String DETECT_TIMEOUT = "detectTimeout";
        public static final String SAVE_TIMEOUT = "saveTimeout";
        public static final String DETECT_FRAME_INTERVAL = "detectInterval";
        public static final String MINIMUM_IMAGE_DIFFERENCE = "minimumImageDifference";
    }

    public SceneChangePlugin() {

        super(NAME, PLUGIN_TYPE);
    }

    @Init
    public boolean init() {

        try {

            // Constructing a NativeScd and destroying it at once forces the native library to
            // load. A linkage failure surfaces as an Error, not an Exception.
            new NativeScd().destroy();

            return true;

        } catch (Error e) {

            LOGGER.log(Level.WARNING,
                    "Failed to load Scene Change native library! Scene Change Plugin will be unavailable.",
                    e);

            // Returning false reports the plugin as unusable instead of letting the Error escape.
            return false;
        }
    }

    @Override public boolean verify(final StringMimeType config) {

        // Only null or invalid config is rejected; make fills in missing keys with defaults.
        if (config != null && config.isValid()) {

            return true;
        }

        return false;
    }

    @Override public Processor make(final StringMimeType config,
                                    final String... factoryArgs) {

        // We verify that our settings will produce a valid VideoSegmenter.
        if (!verify(config)) {

            // If we get invalid settings, we send back an InvalidProcessor.
            return Processor.Factory.Option.INVALID.make(config);
        }

        // Without an id argument, a random 32-character hex string is used, so unnamed links
        // rarely share a screenshot prefix.
        String id = new Parameters(factoryArgs).getString("id", DigestUtils.md5Hex(String.valueOf(Math.random())));
        ElementMap element = _serializer.mapFromString(config).get();

        // A missing key takes the settings default or, failing that, the built-in default.
        int minImageDiff = element.getElement(SettingNames.MINIMUM_IMAGE_DIFFERENCE, Primitive.class).or(new Primitive(getDefaultMinimumImageDifference())).asInt().get();

        Duration detectTimeout = getDefaultDetectTimeout();
        Duration saveTimeout = getDefaultSaveTimeout();

        int detectInterval = element.getElement(SettingNames.DETECT_FRAME_INTERVAL, Primitive.class).or(new Primitive(getDefaultDetectInterval())).asInt().get();

        // The timeout may arrive as a plain integer of seconds or as a Duration element. The
        // Duration form is read second, so it wins if both parse.
        for (Primitive secondsElem : element.getElement(SettingNames.DETECT_TIMEOUT, Primitive.class).asSet()) {

            for (Integer seconds : secondsElem.asInt().asSet()) {

                detectTimeout = Duration.of(seconds, ChronoUnit.SECONDS);
            }
        }


        for (com.obmevan.share.processor.data_provider.elements.Duration durationElem : element.getElement(SettingNames.DETECT_TIMEOUT, com.obmevan.share.processor.data_provider.elements.Duration.class).asSet()) {

            // Only whole seconds are kept from a Duration element.
            detectTimeout = Duration.of(durationElem.getTimestamp().toSeconds(), ChronoUnit.SECONDS);
        }

        // Accepts the same two forms as the detection timeout, with the same precedence.
        for (Primitive secondsElem : element.getElement(SettingNames.SAVE_TIMEOUT, Primitive.class).asSet()) {

            for (Integer seconds : secondsElem.asInt().asSet()) {

                saveTimeout = Duration.of(seconds, ChronoUnit.SECONDS);
            }
        }


        for (com.obmevan.share.processor.data_provider.elements.Duration durationElem : element.getElement(SettingNames.SAVE_TIMEOUT, com.obmevan.share.processor.data_provider.elements.Duration.class).asSet()) {

            saveTimeout = Duration.of(durationElem.getTimestamp().toSeconds(), ChronoUnit.SECONDS);
        }


        // Every link made here has screenshot saving turned on; a 20 percent setting arrives as
        // 0.2f.
        SceneChangeLink link = new SceneChangeLink(
                id,
                minImageDiff / 100f,
                detectTimeout,
                true);

        // These are set after construction but before registration, which is when the link reads
        // them.
        link.setDetectEvery(detectInterval);
        link.setSaveTimeout(saveTimeout);

        return link;
    }

    @Override public List<Element.TYPE> getInputInterests() {

        return ImmutableList.of(Element.TYPE.VIDEO_FRAME);
    }

    @Override public List<Element.TYPE> getOutputInterests() {

        return ImmutableList.of(Element.TYPE.SCENE_CHANGE_ENTRY);
    }

    @Override public ListenableFuture<StringMimeType> getOptions(final StringMimeType... parentProcessorOutputs) {

        ElementMap elementMap = new ElementMap();

        // The 0 to 100 range matches the percent that make divides by 100.
        ElementContainer minImageDiff = new ElementContainer("Minimum Image Difference", new Range(0, 100), true);
        elementMap.put(SettingNames.MINIMUM_IMAGE_DIFFERENCE, minImageDiff);

        ElementContainer colorDiff = new ElementContainer("Color Difference Threshold", new Range(0, 100), true);
        elementMap.put("colorThreshold", colorDiff);

        // The default shown comes from the same getter make uses, so the form and an empty config
        // agree.
        TextElement detectTimeout = new TextElement("Segment Detection Timeout (seconds)",
                String.valueOf(getDefaultDetectTimeout().getSeconds()), TextElement.FORMAT.NUMERIC);

        elementMap.put(SettingNames.DETECT_TIMEOUT, detectTimeout);

        TextElement saveTimeout = new TextElement("Detected Segment Transmission Timeout (seconds)",
                String.valueOf(getDefaultSaveTimeout().getSeconds()), TextElement.FORMAT.NUMERIC);

        elementMap.put(SettingNames.SAVE_TIMEOUT, saveTimeout);

        TextElement detectIntervalText =
                new TextElement("Segment Detection Interval (frames)",
                        String.valueOf(getDefaultDetectInterval()),
                        TextElement.FORMAT.NUMERIC);

        elementMap.put(SettingNames.DETECT_FRAME_INTERVAL, detectIntervalText);

        return Futures.immediateFuture(_serializer.mapToString(elementMap).get());
    }

    /**
     * @return The default detection timeout for the {@link SceneChangeLink}s created by this plugin.
     */
    public Duration getDefaultDetectTimeout() {

        // The loop runs only when the setting is present: a stored 3 yields a 3-second default,
        // and an absent one yields the constant.
        for (Integer val : _settings.getInteger(SettingNames.DETECT_TIMEOUT).asSet()) {

            return Duration.of(val, ChronoUnit.SECONDS);
        }

        return Defaults.DEFAULT_DETECT_TIMEOUT;
    }

    /**
     * @return The default save timeout for the {@link SceneChangeLink}s created by this plugin.
     */
    public Duration getDefaultSaveTimeout() {

        for (Integer val : _settings.getInteger(SettingNames.SAVE_TIMEOUT).asSet()) {

            return Duration.of(val, ChronoUnit.SECONDS);
        }

        return Defaults.DEFAULT_SAVE_TIMEOUT;
    }

    /**
     * @return The default frame interval between detections.
     */
    public int getDefaultDetectInterval() {

        // or supplies the built-in constant when the setting is missing.
        return _settings.getInteger(SettingNames.DETECT_FRAME_INTERVAL).or(Defaults.DEFAULT_DETECT_FRAME_INTERVAL);
    }

    public int getDefaultMinimumImageDifference() {

        return _settings.getInteger(SettingNames.MINIMUM_IMAGE_DIFFERENCE).or(Defaults.DEFAULT_MINIMUM_IMAGE_DIFFERENCE);
    }

    @Shutdown
    public final void onShutdown() {

    }
}
