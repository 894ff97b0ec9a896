/*
 * Builds and describes a video-stitching processor from a mime-encoded configuration. verify
 * checks for the required keys, and make runs verify before parsing the same configuration again
 * to read the background color, the canvas size (from bounds, or else from a "WxH" resolution
 * string), the frame rate and the inputs. make then creates a FrameStitcherProcessor around a
 * NativeFrameCompositor or a LegacyStitcher and adds one layer per usable input. The choice
 * between the two depends on the flag that onLoad sets; if onLoad has not run, the flag is still
 * false and make picks the legacy stitcher. getOptions produces the configuration form that make
 * later reads: a source group for each video parent output, a list of resolutions, an fps range
 * and a background color.
 */
package com.obmevan.plugins.video.modification.stitcher;

import com.obmevan.plugins.modification.compositor.NativeFrameCompositor;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.ElementMap;
import com.obmevan.share.processor.data_provider.elements.Color;
import com.obmevan.share.processor.data_provider.elements.Group;
import com.obmevan.share.processor.data_provider.elements.Primitive;
import com.obmevan.share.processor.data_provider.elements.Range;
import com.obmevan.share.processor.data_provider.elements.Raw;
import com.obmevan.share.processor.data_provider.elements.Rectangle;
import com.obmevan.share.processor.data_provider.elements.VideoFrame;
import com.obmevan.share.processor.data_provider.forms.ElementContainer;
import com.obmevan.share.processor.data_provider.forms.ElementList;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.utils.settings.Settings;
import com.obmevan.share.utils.validate.Validate;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.xuggle.xuggler.IPixelFormat;

import java.io.File;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.events.Init;
import net.xeoh.plugins.base.annotations.events.Shutdown;

/**
 * Takes one or more video frame feeds as input
 * and stitches them onto a single output canvas.
 *
 */
@PluginImplementation
@Processor.Factory.AlsoKnownAs("com.obmevan.video_stitcher_plugin.VideoStitcherPlugin")
public class FrameStitcherPlugin extends Processor.Factory.Default {

    /**
     * Key under which make looks up the native-compositor switch in _settings.
     */
    private static class SettingNames {
        private static final String USE_NATIVE_COMPOSITOR = "use-native-compositor";
    }

    /**
     * Value used when the settings hold no entry for the matching key, so the native compositor is
     * preferred by default.
     */
    private static class SettingDefaults {
        private static final boolean USE_NATIVE_COMPOSITOR = true;
    }

    /**
     * The {@link Logger} id for this {@link FrameStitcherPlugin} instance.
     */
    public static final String NAME = FrameStitcherPlugin.class.getName();

    /**
     * The {@link Logger} instance for this instance.
     */
    public static final Logger LOGGER = Logger.getLogger(NAME);

    /**
     * Shared by verify, make and getOptions to convert between StringMimeType text and Element
     * maps.
     */
    private final Element.Serializer _serializer
            = new Element.Serializer.Default();

    /**
     * Read only in make, for the native-compositor switch.
     */
    @Processor.Factory.Inject.Settings
    private final Settings _settings
            = new Settings.Default();

    /**
     * Written only by onLoad; make combines it with the setting, so a failed load forces
     * LegacyStitcher no matter what the setting says.
     */
    private boolean _nativeCompositorAvailable;

    /**
     * Creates a new instance of this class.
     */
    public FrameStitcherPlugin() {
        // The processor built by make uses the same NAME and ADAPT type as this factory.
        super(NAME, Processor.TYPE.ADAPT);
    }

    /**
     * Initializes the {@link FrameStitcherPlugin} instance.
     *
     * @return {@code true}
     */
    @Init
    public boolean init() {
        // No setup happens here; loading the native compositor is done in onLoad.
        return true;
    }

    @Override
    public void onLoad(File pluginFolder) {
        // The load result is cached so that later make calls do not retry it; a failure only logs
        // a warning, and stitching goes on with the legacy implementation.
        _nativeCompositorAvailable = NativeFrameCompositor.load();
        if (!_nativeCompositorAvailable) {
            LOGGER.log(Level.WARNING, "Failed to load the Native Compositor! Will fall back to legacy frame stitcher.");
        }
    }

    @Override
    public boolean verify(StringMimeType mimeConfig) {
        // A null or invalid mime is rejected here; text that does not parse becomes an empty map
        // below, which then fails the key checks.
        if (mimeConfig == null
                || !mimeConfig.isValid()) {
            return false;
        }
        ElementMap config
                = _serializer.mapFromString(mimeConfig).or(new ElementMap());
        // backgroundColor and inputs are both required, plus either bounds or resolution; for
        // example {backgroundColor, resolution: "640x480", inputs: [...]} passes, while a map with
        // neither bounds nor resolution is rejected.
        return config.getElement("backgroundColor", Color.class).isPresent()
                && (config.getElement("bounds", Rectangle.class).isPresent()
                || config.getElement("resolution", Primitive.class).isPresent())
                && config.getElement("inputs", ElementList.class).isPresent();
    }

    @Override
    public Processor make(StringMimeType mimeConfig, String... args) {
        if (!verify(mimeConfig)) {
            // A failed verify returns the INVALID option's processor instead of throwing.
            return Processor.Factory.Option.INVALID.make(mimeConfig);
        }

        // The map is parsed a second time here because verify returns only a boolean.
        ElementMap config
                = _serializer.mapFromString(mimeConfig).or(new ElementMap());
        // bg is not null-checked before bg.getColor() below, which relies on verify having
        // required backgroundColor.
        Color bg = config.getElement("backgroundColor", Color.class).orNull();
        // When both bounds and resolution are present, bounds wins, and only its width and height
        // are used; its position is ignored.
        Rectangle dimensions = config.getElement("bounds", Rectangle.class).orNull();
        if (dimensions == null) {
            // A resolution splits on 'x', so "1280x720" gives width 1280 and height 720; a value
            // with no 'x' has no second element, which makes indexing [1] throw, and a part that
            // is not a number makes parseInt throw NumberFormatException.
            String[] dimensionsAsStringArray
                    = config.getElement("resolution", Primitive.class).or(
                                    new Primitive("1024x768"))
                    .getValue().toString().split("x");
            dimensions = new Rectangle()
                    .setSize(Integer.parseInt(dimensionsAsStringArray[0]),
                            Integer.parseInt(dimensionsAsStringArray[1]));
        }
        // The "fps" range offered in getOptions gives the compositor's frame rate; without it -1
        // is passed, and the compositor drops no frames.
        float fps = config.getElement("fps", Range.class).transform(Range::getValue).or(-1);
        // The native compositor is used only when it loaded and the setting is true or absent; for
        // example, a successful load with the setting false still yields LegacyStitcher.
        boolean useNativeCompositor
                = _nativeCompositorAvailable
                && _settings.getBoolean(SettingNames.USE_NATIVE_COMPOSITOR).or(SettingDefaults.USE_NATIVE_COMPOSITOR);

        // Both implementations get the same canvas size, YUV420P pixel format, fps and background
        // color.
        FrameStitcherProcessor processor
                = new FrameStitcherProcessor(useNativeCompositor
                        ? new NativeFrameCompositor(dimensions.getWidth(), dimensions.getHeight(), IPixelFormat.Type.YUV420P, fps, bg.getColor())
                        : new LegacyStitcher(dimensions.getWidth(), dimensions.getHeight(), IPixelFormat.Type.YUV420P, fps, bg.getColor()));

        ElementList<Element> videoFrames
                = config.getElement("inputs", ElementList.class).or(
                                new ElementList());
        // Layers are numbered from 1 in the order the matching inputs appear.
        int layer = 1;
        for (Element frame : videoFrames.getValues()) {
            // Only a group of exactly a VIDEO_FRAME and a RECTANGLE becomes a layer, which is the
            // shape getOptions offers. Any other entry is skipped and uses no layer number, so for
            // inputs [group, primitive, group] the two groups get layers 1 and 2.
            if (frame.getType() == Element.TYPE.groupOf(Element.TYPE.VIDEO_FRAME, Element.TYPE.RECTANGLE)) {
                Group elements = (Group) frame;
                VideoFrame video = elements.getElementOfType(VideoFrame.class).get();
                Rectangle rect = elements.getElementOfType(Rectangle.class).get();
                // Each layer is keyed by the frame's source id, is placed at the group's rectangle
                // converted to java.awt, uses that frame's own background color, and has no
                // background picture.
                processor.addFrame(video.getSourceID(),
                        new java.awt.Rectangle(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight()),
                        video.getBGColor(), layer, null,
                        IPixelFormat.Type.YUV420P);
                layer++;
            }
        }

        return processor;
    }

    @Override
    public List<Element.TYPE> getInputInterests() {
        // The processor consumes video frames and emits a video frame.
        return ImmutableList.of(
                Element.TYPE.VIDEO_FRAME);
    }

    @Override
    public List<Element.TYPE> getOutputInterests() {
        return ImmutableList.of(
                Element.TYPE.VIDEO_FRAME);
    }

    @Override
    public final ListenableFuture<StringMimeType> getOptions(StringMimeType... parentOutputs) {
        // MULTI mode lets the user pick several sources, each of which becomes one input group in
        // make.
        ElementList videoFrames = new ElementList("Available Sources",
                ElementList.MODE.MULTI);

        if (Validate.isValid(parentOutputs)) {
            for (StringMimeType parentOutput : parentOutputs) {
                // Parent outputs that are invalid, do not deserialize, or are not a VideoFrame are
                // left out of the offered sources.
                if (parentOutput.isValid()) {
                    Optional<Element> element = _serializer.elementFromString(parentOutput);
                    if (element.isPresent() && element.get() instanceof VideoFrame) {
                        VideoFrame videoFrame = (VideoFrame) element.get();
                        // Each source is paired with an empty Rectangle so that the selection
                        // matches the VIDEO_FRAME plus RECTANGLE group that make expects.
                        videoFrames.add(Group.of(
                                videoFrame,
                                new Rectangle()));
                    }
                }
            }
        }
        ElementMap options = new ElementMap();
        options.put("inputs", videoFrames);
        // Each choice is a JSON string in the "WxH" form that make splits on 'x'.
        options.put("resolution",
                new ElementList("Output Resolution",
                        ElementList.MODE.SINGLE,
                        new Raw(
                                new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, "\"320x240\"")),
                        new Raw(
                                new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, "\"640x480\"")),
                        new Raw(
                                new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, "\"768x576\"")),
                        new Raw(
                                new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, "\"800x600\"")),
                        new Raw(
                                new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, "\"1024x768\"")),
                        new Raw(
                                new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, "\"1280x960\"")),
                        new Raw(
                                new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, "\"1400x1050\"")),
                        new Raw(
                                new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, "\"1600x1200\"")),
                        new Raw(
                                new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, "\"2048x1536\"")),
                        new Raw(
                                new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, "\"854x480\"")),
                        new Raw(
                                new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, "\"1280x720\"")),
                        new Raw(
                                new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, "\"1920x1080\"")),
                        new Raw(
                                new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, "\"720x480\"")),
                        new Raw(
                                new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, "\"1152x768\"")),
                        new Raw(
                                new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, "\"1280x854\"")),
                        new Raw(
                                new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, "\"1440x960\"")),
                        new Raw(
                                new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, "\"320x200\"")),
                        new Raw(
                                new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, "\"1680x1050\"")),
                        new Raw(
                                new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, "\"1920x1200\"")),
                        new Raw(
                                new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, "\"2560x1600\"")),
                        new Raw(
                                new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, "\"1280x1024\"")),
                        new Raw(
                                new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, "\"2560x2048\""))
                ));
        // The fps offer is a Range from 0 to 30, whose value make reads as the compositor frame
        // rate.
        options.put("fps", new ElementContainer("FPS", new Range(0, 30), true, true));
        options.put("backgroundColor", new ElementContainer("Background Color", new Color(), true, true));

        // The future is already complete when returned; Optional.get throws IllegalStateException
        // if the map cannot be serialized.
        return Futures.immediateFuture(
                _serializer.mapToString(options).get());
    }

    /**
     * Neither the factory nor its fields hold anything that needs releasing at shutdown.
     */
    @Shutdown
    public final void onShutdown() {
        // Nothing to release.
    }
}
