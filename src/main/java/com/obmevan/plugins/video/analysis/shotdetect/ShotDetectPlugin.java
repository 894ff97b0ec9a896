package com.obmevan.plugins.video.analysis.shotdetect;

import com.obmevan.cattura_commons.vos.parsing.Parameters;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.ElementMap;
import com.obmevan.share.processor.data_provider.elements.Primitive;
import com.obmevan.share.processor.data_provider.elements.Range;
import com.obmevan.share.processor.data_provider.forms.ElementContainer;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.utils.settings.Settings;
import com.obmevan.shotdetect.ShotDetect;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.events.Init;
import net.xeoh.plugins.base.annotations.events.Shutdown;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Factory for ShotDetectProcessor. It declares one input, video frames, and one output, scene
 * change entries. It offers a single threshold option.
 */
@PluginImplementation
public class ShotDetectPlugin extends Processor.Factory.Default
{
    //<editor-fold desc="## Constants">
    public final static String NAME = ShotDetectPlugin.class.getName();
    /**
     * ADAPT is repeated in ShotDetectProcessor.getType, so a change here has to be made there as
     * well.
     */
    public final static Processor.TYPE PLUGIN_TYPE = Processor.TYPE.ADAPT;
    public final static Logger LOGGER = Logger.getLogger(NAME);
    //</editor-fold>

    //<editor-fold desc="## Setting Names">
    private static final class SettingNames
    {
        /**
         * An Integer in the range [0, 100] describing the minimum differential between frames (as a percentage in that range)
         * before the plugin should declare there is a scene change detected.
         * You should take care to note that the lower the number the more
         * scene changes will be detected since the less difference between frames there has to be before it is considered
         * a scene change.  Setting this higher means less scenes will be marked.
         */
        public static final String THRESHOLD = "threshold";

        /**
         * Throwing here keeps the class from being created even through reflection.
         */
        private SettingNames()
        {
            throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
        }
    }
    //</editor-fold>

    //<editor-fold desc="## Default Values">
    private static final class Defaults
    {
        /**
         * Used only when neither the config nor the plugin settings give a threshold. It is a
         * percentage on the same 0 to 100 scale as the option range.
         */
        public static final int THRESHOLD = 20;

        private Defaults()
        {
            throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
        }
    }
    //</editor-fold>

    //<editor-fold desc="Member Instances, Variables">
    final Element.Serializer _serializer = new Element.Serializer.Default();

    /**
     * The framework injects plugin settings here. The default instance is used only if nothing is
     * injected.
     */
    @Processor.Factory.Inject.Settings
    final Settings _settings = new Settings.Default();
    //</editor-fold>

    //<editor-fold desc="Constructor">
    public ShotDetectPlugin()
    {
        super(NAME, PLUGIN_TYPE);
    }
    //</editor-fold>

    //<editor-fold desc="Check to load ShotDetect Lib, Plugin is invalid and not useful if this fails.">
    @Init
    public boolean init()
    {
        try
        {
            // Loads the native library. The catch is for Error, such as UnsatisfiedLinkError,
            // because a failed native load does not raise an Exception.
            ShotDetect.load();
            return true;
        }
        catch (Error ex)
        {
            // The failure is logged and reported through the return value rather than thrown, so
            // the host can go on without this plugin.
            LOGGER.log(Level.WARNING, "Failed to load Scene Change native library! Scene Change Plugin will be unavailable.", ex);
            return false;
        }
    }
    //</editor-fold>

    //<editor-fold desc="## Interface Methods">
    @Override
    public boolean verify(final StringMimeType configString)
    {
        return configString != null && configString.isValid();
    }

    /**
     * Invalid or null config gives the INVALID option's processor instead of throwing. If no "id"
     * argument is passed, the id is the MD5 hex of a random double, a 32-character string, so
     * unrelated processors get separate output folders.
     */
    @Override
    public Processor make(final StringMimeType configString, final String... args)
    {
        if (!verify(configString))
            return Processor.Factory.Option.INVALID.make(configString);

        //Use the given ID, or generate a random one if none was passed in.
        final String id = new Parameters(args).getString("id", DigestUtils.md5Hex(String.valueOf(Math.random())));

        //<editor-fold desc="Extract Config">
        ElementMap config = _serializer.mapFromString(configString).get();
        //</editor-fold>

        //<editor-fold desc="Sanity Check Values, Set Any Defaults">
        int threshold = config.getElement(SettingNames.THRESHOLD, Primitive.class)
                .or(new Primitive(getDefaultMinimumImageDifference()))
                .asInt().get();
        //</editor-fold>

        return new ShotDetectProcessor(id, threshold);
    }

    @Override
    public List<Element.TYPE> getInputInterests()
    {
        return ImmutableList.of(Element.TYPE.VIDEO_FRAME);
    }

    @Override
    public List<Element.TYPE> getOutputInterests()
    {
        return ImmutableList.of(Element.TYPE.SCENE_CHANGE_ENTRY);
    }

    @Override
    public ListenableFuture<StringMimeType> getOptions(final StringMimeType... parentOutputs)
    {
        //<editor-fold desc="Create options map">
        final ElementMap options = new ElementMap();

        // The UI range here is 0 to 100. The value read back in make is not clamped to this range.
        options.put(SettingNames.THRESHOLD, new ElementContainer("Threshold", new Range(0, 100), true));
        //</editor-fold>

        return Futures.immediateFuture(_serializer.mapToString(options).get());
    }
    //</editor-fold>

    //<editor-fold desc="## Utility Methods">
    public int getDefaultMinimumImageDifference()
    {
        // Order of precedence is config value, then this settings value, then Defaults.THRESHOLD.
        return _settings.getInteger(SettingNames.THRESHOLD).or(Defaults.THRESHOLD);
    }
    //</editor-fold>

    //<editor-fold desc="## Event Listeners">
    @Shutdown
    public final void onShutdown()
    {
        //Nothing to clean up when the plugin shuts down.
    }
    //</editor-fold>
}
