/*
 * Creates AudioLevelLink processors from a serialized configuration and describes the options a
 * user can set. getOptions offers five flags under the keys that make reads back. make first
 * checks the string with verify, then deserializes it, takes the queue size from the injected
 * settings and always builds a threaded link. Both the input and the output interests are audio
 * format.
 */
package com.obmevan.plugins.audio.analysis.level;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.ElementMap;
import com.obmevan.share.processor.data_provider.elements.Flag;
import com.obmevan.share.processor.data_provider.forms.ElementContainer;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.utils.settings.Settings;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.logging.Logger;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.events.Init;

@PluginImplementation
public class AudioLevelPlugin extends Processor.Factory.Default
{
    public static final String NAME = AudioLevelPlugin.class.getName ();
    public static final Processor.TYPE PLUGIN_TYPE = Processor.TYPE.READ;
    public static final Logger LOGGER = Logger.getLogger ( NAME );

    private static final class SettingNames
    {
    	/**
    	 * Key looked up in the injected settings to get the length of the meter's queue.
    	 */
    	public static final String QUEUE_SIZE = "queue-size";
    }
    
	/**
	 * Used when the settings have no queue-size entry.
	 */
	private static final int DEFAULT_QUEUE_SIZE = 30;
    
    final Element.Serializer _serializer = new Element.Serializer.Default ();
    
    @Processor.Factory.Inject.Settings
    public Settings _settings = new Settings.Default ();

	public AudioLevelPlugin ()
    {
        super ( NAME, PLUGIN_TYPE );
    }

    @Init
    public boolean init ()
    {
        // Initialization does no work and always reports success.
        return true;
    }

    @Override
    public boolean verify ( final StringMimeType configString )
    {
        // Only null or invalid strings are rejected here; missing flags still pass and fall back
        // to false in make.
        if ( configString == null || !configString.isValid () )
            return false;

        return true;
    }

    @Override
    public Processor make ( final StringMimeType configString, final String... props )
    {
        if ( !verify ( configString ) )
            return Processor.Factory.Option.INVALID.make ( configString );

        // get() unwraps the parse result with no fallback value.
        final ElementMap config = _serializer.mapFromString ( configString ).get ();
        final int queueSize = _settings.getInteger ( SettingNames.QUEUE_SIZE ).or ( DEFAULT_QUEUE_SIZE );
        
        // A flag missing from the config defaults to false, including PPM, whose entry in
        // getOptions starts as true.
        final boolean calculatePPM = config.getElement ( "calculatePPM", Flag.class ).or ( new Flag ( false ) ).getValue ();
        final boolean calculateMaxPeak = config.getElement ( "calculateMaxPeak", Flag.class ).or ( new Flag ( false ) ).getValue ();
        final boolean calculateMinPeak = config.getElement ( "calculateMinPeak", Flag.class ).or ( new Flag ( false ) ).getValue ();
        final boolean calculateNoiseFloor = config.getElement ( "calculateNoiseFloor", Flag.class ).or ( new Flag ( false ) ).getValue ();
        final boolean calculateRMS = config.getElement ( "calculateRMS", Flag.class ).or ( new Flag ( false ) ).getValue ();
        
        // The threaded flag is always true, so every link made here uses the Threaded meter with
        // queueSize.
        return new AudioLevelLink ( calculatePPM, calculateMaxPeak, calculateMinPeak, calculateNoiseFloor, calculateRMS, true, queueSize );
    }

    @Override
    public final List < Element.TYPE > getInputInterests ()
    {
        return Lists.newArrayList ( Element.TYPE.AUDIO_FORMAT );
    }

    @Override
    public final List < Element.TYPE > getOutputInterests ()
    {
        return Lists.newArrayList ( Element.TYPE.AUDIO_FORMAT );
    }

    @Override
    public ListenableFuture < StringMimeType > getOptions ( StringMimeType... parentOutputs )
    {
        // The labels are display text; the map keys below must match the names that make reads.
        final ElementContainer calcCurrentPeak = new ElementContainer ( "Calculate PPM", new Flag ( true ) );
        final ElementContainer calcMaxPeak = new ElementContainer ( "Calculate Max Peak", new Flag ( false ) );
        final ElementContainer calcMinPeak = new ElementContainer ( "Calculate Min Peak", new Flag ( false ) );
        final ElementContainer calcNoiseFloor = new ElementContainer ( "Calculate Noise Floor", new Flag ( false ) );
        final ElementContainer calcRMS = new ElementContainer ( "Calculate RMS", new Flag ( false ) );

        final ElementMap options = new ElementMap ();
        options.put ( "calculatePPM", calcCurrentPeak );
        options.put ( "calculateMaxPeak", calcMaxPeak );
        options.put ( "calculateMinPeak", calcMinPeak );
        options.put ( "calculateNoiseFloor", calcNoiseFloor );
        options.put ( "calculateRMS", calcRMS );

        return Futures.immediateFuture ( _serializer.mapToString ( options ).get () );
    }
}
