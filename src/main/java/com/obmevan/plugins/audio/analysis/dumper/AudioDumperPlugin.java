/*
 * Checks a configuration and builds an AudioDumperLink from its "filename" entry, defaulting to
 * "raw" when absent. getOptions offers a one-field form with that same key and default. Audio
 * format is declared as the input interest and assets as the output.
 */
package com.obmevan.plugins.audio.analysis.dumper;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.forms.TextElement;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.List;
import java.util.logging.Logger;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.events.Init;

@SuppressWarnings("unused")
@PluginImplementation
public class AudioDumperPlugin extends Processor.Factory.Default
    {
    public static final String NAME = AudioDumperPlugin.class.getName();
    public static final Processor.TYPE PLUGIN_TYPE = Processor.TYPE.READ;
    public static final Logger LOGGER = Logger.getLogger(NAME);


    @SuppressWarnings("unused")
    public AudioDumperPlugin()
        {
        // Registers under this class's name and the READ type, the same values each created link
        // reports through getPluginID and getType.
        super(NAME, PLUGIN_TYPE);
        }

    @Init
    public boolean init()
        {
        return true;
        }

    @Override
    public boolean verify(StringMimeType target)
        {
        return target != null && target.isValid();
        }

    @Override
    public Processor make(StringMimeType config, String... metadata)
        {
        // A null or invalid config yields the INVALID option's processor instead of a link.
        if(!verify(config))
            return Processor.Factory.Option.INVALID.make(config);

        StringMimeType.Parser parser = StringMimeType.Parser.using(config);

        String filename = parser.get("filename", "raw");

        return new AudioDumperLink(filename);
        }

    @Override
    public final List<Element.TYPE> getInputInterests()
        {
        return Lists.newArrayList(Element.TYPE.AUDIO_FORMAT);
        }

    @Override
    public final List<Element.TYPE> getOutputInterests()
        {
        return Lists.newArrayList(Element.TYPE.ASSET);
        }

    @Override
    public ListenableFuture<StringMimeType> getOptions(final StringMimeType... inputs)
        {
        // The future is completed before it is returned, so callers find it already done.
        SettableFuture<StringMimeType> form = SettableFuture.create();

        form.set(new StringMimeType.Builder()
                .set("filename", new TextElement("File Name", "raw", TextElement.FORMAT.TEXT))
                .as(StringMimeType.FORMAT_TYPE.JSON));

        return form;
        }
    }
