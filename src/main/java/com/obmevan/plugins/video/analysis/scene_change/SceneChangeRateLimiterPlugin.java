/*
 * Builds processors that thin out scene-change entries, configured from serialized option text.
 * make checks the config with verify, deserializes it into an ElementMap, and reads
 * minimumIntervalSeconds, falling back to getDefaultMinimumIntervalSeconds when the key is absent.
 * The resulting value is passed to a new SceneChangeRateLimiterProcessor. getOptions publishes the
 * same key as a numeric form field prefilled with that default, so a filled-in form can be fed
 * back to make. The default comes from injected settings when they hold the key, otherwise from
 * the zero constant.
 */
package com.obmevan.plugins.video.analysis.scene_change;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.ElementMap;
import com.obmevan.share.processor.data_provider.elements.Primitive;
import com.obmevan.share.processor.data_provider.forms.TextElement;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.utils.settings.Settings;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.logging.Logger;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.events.Init;
import net.xeoh.plugins.base.annotations.events.Shutdown;

@PluginImplementation
public class SceneChangeRateLimiterPlugin extends Processor.Factory.Default {
    
    /**
     * The processor reports this same value as both its ID and its plugin ID.
     */
    public static final String NAME = SceneChangeRateLimiterPlugin.class.getName();

    public static final Processor.TYPE PLUGIN_TYPE = Processor.TYPE.ADAPT;
    public static final Logger LOGGER = Logger.getLogger(NAME);
    
    private static final class SettingNames {
        
        /**
         * One key is shared by make when reading config, by getOptions when building the form, and
         * by the settings lookup, so renaming it changes all three.
         */
        public static final String MINIMUM_INTERVAL_SECONDS = "minimumIntervalSeconds";
    
        private SettingNames() {
            throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
        }
    }
    
    private static final class Defaults {
        /**
         * Zero seconds is used only when the injected settings have no value for the key.
         */
        public static final long MINIMUM_INTERVAL_SECONDS = 0;
        
        private Defaults() {
            throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
        }
    }
    
    
    /**
     * Converts between StringMimeType text and ElementMap, in both directions, for make and
     * getOptions.
     */
    final Element.Serializer _serializer = new Element.Serializer.Default();   
    @Processor.Factory.Inject.Settings
    final Settings _settings = new Settings.Default();
    
    public SceneChangeRateLimiterPlugin() {
        super(NAME, PLUGIN_TYPE);

    }
    
    @Init
    public boolean init() {
        return true;
    }

    @Override
    public boolean verify(StringMimeType config) {
        
        // A null or invalid config fails here, and make then returns the INVALID option's
        // processor instead of a rate limiter.
        if (config == null || !config.isValid()) {
            return false;
        }
        else {
            return true;
        }
    }

    @Override
    public Processor make(StringMimeType config, String... params) {
        
        if (!verify(config)) {
            return Processor.Factory.Option.INVALID.make(config);
        }
        
        final ElementMap options = _serializer.<ElementMap>mapFromString(config).get();
        // For example, config text holding minimumIntervalSeconds 5 yields a processor with a 5
        // second gap; without the key the long default is wrapped in a Primitive and read back as
        // an int.
        final int minimumIntervalSeconds = options.<Primitive>getElement(SettingNames.MINIMUM_INTERVAL_SECONDS, Primitive.class)
                                                  .or(new Primitive(getDefaultMinimumIntervalSeconds()))
                                                  .<Integer>asInt()
                                                  .get();
        
        return new SceneChangeRateLimiterProcessor(minimumIntervalSeconds);
    }

    @Override
    public List<Element.TYPE> getInputInterests() {
        // Input and output interests are the same type, so the processor can sit between a
        // scene-change producer and its consumers without changing the data shape.
        return ImmutableList.of(Element.TYPE.SCENE_CHANGE_ENTRY);
    }

    @Override
    public List<Element.TYPE> getOutputInterests() {
        return ImmutableList.of(Element.TYPE.SCENE_CHANGE_ENTRY);
    }

    @Override
    public ListenableFuture<StringMimeType> getOptions(StringMimeType... sources) {
        final ElementMap options = new ElementMap();
        
        {
            // The field is prefilled with the current default as text, in numeric format, under
            // the key that make reads.
            final Element minimumIntervalElement = new TextElement("Minimum Frame Interval (seconds)",
                                                                   String.valueOf(getDefaultMinimumIntervalSeconds()),
                                                                   TextElement.FORMAT.NUMERIC);
            options.put(SettingNames.MINIMUM_INTERVAL_SECONDS, minimumIntervalElement);
        }
                    
        return Futures.immediateFuture(_serializer.mapToString(options).get());
    }
    
    public long getDefaultMinimumIntervalSeconds() {
        
        // Returns the first element of the set if there is one; an empty set falls through to the
        // constant default.
        for (Integer intervalSeconds : _settings.getInteger(SettingNames.MINIMUM_INTERVAL_SECONDS).asSet()) {
            return intervalSeconds;
        }

        return Defaults.MINIMUM_INTERVAL_SECONDS;
    }
    
    /**
     * No resources are held, so there is nothing to release.
     */
    @Shutdown
    public final void onShutdown() {
        //do nothing
    }
}
