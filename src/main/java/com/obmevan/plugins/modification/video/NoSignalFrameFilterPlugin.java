/*
 * Builds NoSignalFrameFilterLink processors from a configuration that holds a replacement image
 * asset, a background color, or both. It rejects configurations that have neither. It also lists
 * those two options for a form, and declares video frames as both its input and its output. make
 * calls verify before it parses the configuration again for the link's Configuration.
 */
package com.obmevan.plugins.modification.video;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.ElementMap;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.elements.Color;
import com.obmevan.share.processor.data_provider.forms.ElementContainer;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.logging.Logger;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.events.Init;
import net.xeoh.plugins.base.annotations.events.Shutdown;

@PluginImplementation
public class NoSignalFrameFilterPlugin extends Processor.Factory.Default {

	/**
	 * These keys name the two configuration entries, both in verify and make and in the options
	 * form.
	 */
	private static final class RESERVED_KEYS {
		public static final String NO_SIGNAL_PATH = "no_signal_path";
		public static final String NO_SIGNAL_COLOR = "no_signal_color";
	}

	/**
	 * The link reports this value as its plugin ID.
	 */
	public static final String NAME = NoSignalFrameFilterPlugin.class.getName();
	
	public static final Logger LOGGER = Logger.getLogger(NAME);
	
	static final Processor.TYPE TYPE = Processor.TYPE.READ;
	
	final Element.Serializer _serializer = new Element.Serializer.Default();
	
	public NoSignalFrameFilterPlugin() {
		super(NAME, TYPE);
	}

	@Init
	public boolean init() {
			return true;
	}
	
	@Override
	public boolean verify(StringMimeType config) {
		
		if(config == null || config.isValid() == false)
			return false;
		
		// get() runs only after the validity check above has passed.
		final ElementMap elements = _serializer.mapFromString(config).get();
		
		// At least one of the two entries must be present, with the expected element type.
		return 
				elements.getElement(RESERVED_KEYS.NO_SIGNAL_COLOR, Color.class).isPresent() ||
				elements.getElement(RESERVED_KEYS.NO_SIGNAL_PATH, Asset.class).isPresent();
	}

	@Override
	public final Processor make(final StringMimeType config, String... sources) {

		if (verify(config) == false)
			return Processor.Factory.Option.INVALID.make(config);

		final ElementMap elements = _serializer.mapFromString(config).get();
		final Optional<Asset> noSignalImage = elements.getElement(RESERVED_KEYS.NO_SIGNAL_PATH, Asset.class);
		final Optional<Color> noSignalColor = elements.getElement(RESERVED_KEYS.NO_SIGNAL_COLOR, Color.class);	
			
		// Absent entries are passed as null, so the link falls back to the color, then to black.
		// The sources argument is not used.
		return new NoSignalFrameFilterLink(new NoSignalFrameFilterLink.Configuration(noSignalImage.orNull(), noSignalColor.orNull()));
	}

	@Shutdown
	public final void onShutdown() {
	}

	@Override
	public ListenableFuture<StringMimeType> getOptions(StringMimeType... args) {
		final ElementMap options = new ElementMap();
		options.put(RESERVED_KEYS.NO_SIGNAL_PATH, new ElementContainer("No signal image file", new Asset(), true, true));
		options.put(RESERVED_KEYS.NO_SIGNAL_COLOR, new ElementContainer("No signal color", new Color(), true, true));
		
		// The options map is serialized once and returned as an already completed future.
		return Futures.<StringMimeType>immediateFuture(_serializer.mapToString(options).get());
	}

	@Override
	public List<Element.TYPE> getInputInterests() {
		// Video frames are the only input and output type, matching the single type the link reads
		// from its parents.
		return ImmutableList.of(Element.TYPE.VIDEO_FRAME);
	}

	@Override
	public List<Element.TYPE> getOutputInterests() {
		return ImmutableList.of(Element.TYPE.VIDEO_FRAME);
	}
}
