/*
 * Checks a serialized configuration and builds a XugglerFrameResamplerLink from it. verify accepts
 * a config that holds either a "bounds" Rectangle or a "video" VideoFrame. make repeats that check
 * and then prefers the video entry, which may also name a pixel format. Without a video entry,
 * make falls back to bounds with the default pixel format. getOptions offers callers only the
 * bounds entry, and both interest lists declare video frames in and out.
 */
package com.obmevan.plugins.video.modification.resample;

import com.obmevan.cattura_xuggler_commons.properties.XugglerConfiguration;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.ElementMap;
import com.obmevan.share.processor.data_provider.elements.Rectangle;
import com.obmevan.share.processor.data_provider.elements.VideoFrame;
import com.obmevan.share.processor.data_provider.forms.ElementContainer;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.google.common.base.Enums;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.xuggle.xuggler.IPixelFormat;

import java.util.List;
import java.util.logging.Logger;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.events.Init;
import net.xeoh.plugins.base.annotations.events.Shutdown;

@PluginImplementation
@Processor.Factory.AlsoKnownAs("com.obmevan.agent.plugin.xuggler_resampler.XugglerVideoResamplerPlugin")
public class XugglerVideoResamplerPlugin extends Processor.Factory.Default {

    public static final String NAME = XugglerVideoResamplerPlugin.class.getName();
    public static final Logger LOGGER = Logger.getLogger(NAME);

    /**
     * Shared by verify, make and getOptions to turn configs into ElementMaps and back.
     */
    private final Element.Serializer _serializer = new Element.Serializer.Default();

    public XugglerVideoResamplerPlugin() {
        super(NAME, Processor.TYPE.ADAPT);
    }

    @Init
    public boolean init() {
        return true;
    }

    @Shutdown
    public final void onShutdown() {

    }

    @Override
    public boolean verify(StringMimeType configString) {
        // A null or invalid config fails before any parsing.
        if (configString == null || !configString.isValid()) return false;

        // A config that does not parse becomes an empty map, so both lookups fail and it is
        // rejected.
        final ElementMap config = _serializer.mapFromString(configString).or(new ElementMap());
        return config.getElement("bounds", Rectangle.class).isPresent()
                || config.getElement("video", VideoFrame.class).isPresent();
    }

    @Override
    public Processor make(StringMimeType configString, String... inputIDs) {
        // Re-checked here so that, when no video entry exists, the bounds lookup below is known to
        // be present.
        if (!verify(configString)) {
            return Processor.Factory.Option.INVALID.make(configString);
        }

        final ElementMap config = _serializer.mapFromString(configString).or(new ElementMap());
        final VideoFrame video = config.getElement("video", VideoFrame.class).orNull();
        if (video != null) {
            // Used when the video entry leaves its pixel format null or empty.
            IPixelFormat.Type pixelFormat = XugglerConfiguration.DEFAULT_PIXEL_FORMAT;
            if (!Strings.isNullOrEmpty(video.getPixelFormat())) {
                // The pixel format name is matched case-insensitively against the enum. An unknown
                // name gives the invalid processor.
                pixelFormat = Enums.getIfPresent(IPixelFormat.Type.class, video.getPixelFormat().toUpperCase()).orNull();
                if (pixelFormat == null) {
                    return Processor.Factory.Option.INVALID.make(configString);
                }
            }
            // Width and height go through as given. For example, a video entry of 640 by 480 with
            // format yuv420p becomes a link targeting 640x480 in YUV420P.
            return new XugglerFrameResamplerLink(video.getWidth(), video.getHeight(), pixelFormat);
        }

        // Only reached without a video entry, so verify has guaranteed bounds is present and
        // orNull does not yield null here.
        final Rectangle bounds = config.getElement("bounds", Rectangle.class).orNull();
        return new XugglerFrameResamplerLink(bounds.getWidth(), bounds.getHeight(),
                XugglerConfiguration.DEFAULT_PIXEL_FORMAT);
    }

    @Override
    public ListenableFuture<StringMimeType> getOptions(StringMimeType... input) {
        // The offered rectangle is marked as a boundary; when it is passed back to make, its width
        // and height become the link's target size.
        final Rectangle rect = new Rectangle().isBoundary(true);
        final ElementMap options = new ElementMap();
        options.put("bounds", new ElementContainer("Bounds", rect, true, true));
        return Futures.immediateFuture(_serializer.mapToString(options).get());
    }

    @Override
    public List<Element.TYPE> getInputInterests() {
        return ImmutableList.of(Element.TYPE.VIDEO_FRAME);
    }

    @Override
    public List<Element.TYPE> getOutputInterests() {
        return ImmutableList.of(Element.TYPE.VIDEO_FRAME);
    }
}
