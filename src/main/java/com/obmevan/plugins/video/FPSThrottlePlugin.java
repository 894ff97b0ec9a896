/*
 * Builds and describes a processor that thins a video stream down to a target frame rate. verify
 * parses the serialized config and accepts it only when "fps" is a Range, or a Primitive holding a
 * Number. make runs verify again, then builds an FPSThrottleProcessor.Counter from the range value
 * if one is present, or else from the primitive's int value. getOptions advertises a single "fps"
 * range option, and both interest lists name video frames.
 */
package com.obmevan.plugins.video;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.ElementMap;
import com.obmevan.share.processor.data_provider.elements.Primitive;
import com.obmevan.share.processor.data_provider.elements.Range;
import com.obmevan.share.processor.data_provider.forms.ElementContainer;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.logging.Logger;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.events.Init;
import net.xeoh.plugins.base.annotations.events.Shutdown;

@PluginImplementation
public class FPSThrottlePlugin extends Processor.Factory.Default {

    //* Constants *****************************************************/
    public static final String NAME = FPSThrottlePlugin.class.getName();
    public static final Logger LOGGER = Logger.getLogger(NAME);
    //* Instance Members *****************************************************/
    final Element.Serializer _serializer = new Element.Serializer.Default();

    //============================================================/
    public FPSThrottlePlugin() {
        // Registers under this class's name as an ADAPT processor, the same name and type the
        // processors' delegates report.
        super(NAME, Processor.TYPE.ADAPT);
    }

    //============================================================/
    @Init
    public boolean init() {
        return true;
    }

    //============================================================/
    @Shutdown
    public final void onShutdown() {
        //NOP
    }

    //============================================================/
    @Override
    public boolean verify(final StringMimeType configMime) {
        // A null or invalid config is rejected before any parsing happens.
        if (configMime == null || !configMime.isValid()) {
            return false;
        }

        // For example, a Primitive holding 15 passes the check below, while a Primitive holding
        // text, or no "fps" at all, yields a non-Number or null from orNull, and null instanceof
        // Number is false, so verify returns false.
        final ElementMap config = _serializer.mapFromString(configMime).get();
        // Either form of "fps" is accepted: a Range, or a single Primitive number.
        if (config.getElement("fps", Range.class).isPresent() || config.getElement("fps", Primitive.class).transform(Primitive::getValue).orNull() instanceof Number) {
            return true;
        }

        return false;
    }

    //============================================================/
    @Override
    public Processor make(final StringMimeType configMime, final String... args) {
        // Verifying again means a bad config yields the INVALID processor option rather than an
        // exception further down.
        if (!verify(configMime)) {
            return Processor.Factory.Option.INVALID.make(configMime);
        }

        // verify keeps no parsed state, so the config is parsed a second time here.
        final ElementMap config = _serializer.mapFromString(configMime).get();
        //This is dual-model; allow either RANGE or PRIMITIVE to optionally be specified.
        // Thereby, one UI may choose a RANGE or a SPECIFIC (PRIMITIVE) value

        final Range fpsRange = config.getElement("fps", Range.class).orNull();
        // The Range form is checked first, so it wins whenever both lookups could succeed.
        if (fpsRange != null) {
            return new FPSThrottleProcessor.Counter(fpsRange.getValue());
        }

        final Primitive fpsPrimitive = config.getElement("fps", Primitive.class).orNull();
        if (fpsPrimitive != null) {
            // With no Range present, a passed verify requires the Primitive value to be a Number,
            // so the cast holds; intValue truncates, turning 29.97 into 29.
            return new FPSThrottleProcessor.Counter(((Number)fpsPrimitive.getValue()).intValue());
        }else{
            // Reached only if neither form is found, which a passed verify has already ruled out.
            throw new IllegalArgumentException("Failed to determine target FPS");
        }
    }

    //============================================================/
    @Override
    public ListenableFuture<StringMimeType> getOptions(final StringMimeType... parentOutputs) {

        final ElementMap options = new ElementMap();
        // Offers one "fps" option labelled "FPS" with a range of 0 to 30.
        options.put("fps", new ElementContainer("FPS", new Range(0, 30), true, true));

        // No asynchronous work is needed, so the future is returned already completed.
        return Futures.immediateFuture(_serializer.mapToString(options).get());
    }

    //============================================================/
    @Override
    public List<Element.TYPE> getInputInterests() {
        // Input and output both name video frames, so the processor sits between video stages
        // without changing the element type.
        return ImmutableList.of(Element.TYPE.VIDEO_FRAME);
    }

    //============================================================/
    @Override
    public List<Element.TYPE> getOutputInterests() {
        return ImmutableList.of(Element.TYPE.VIDEO_FRAME);
    }

}
