/*
 * Feeds incoming audio packets into a PPM output meter and publishes each meter result as a map of
 * named level values, keyed by source ID. handleData turns every supported packet form into short
 * samples with a timestamp and passes them to the meter. The meter's callback writes the latest
 * values into the shared _prevCalc map and hands that whole map to every registered callback. The
 * start, pause, resume and stop events drive the runner and update the state and status kept by
 * the delegate.
 */
package com.obmevan.plugins.audio.analysis.level;

import com.obmevan.cattura_commons.vos.concurrent.Runner;
import com.obmevan.cattura_media_commons.vos.audio.PPM;
import com.obmevan.share.media.commons.MediaData;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.event.Dispatcher;
import com.obmevan.share.processor.event.Event;
import com.obmevan.share.utils.bytes.Convert;
import com.obmevan.share.utils.interfaces.Callback;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.utils.time.Clock;
import com.obmevan.share.xuggler_commons.Packets;
import com.google.common.collect.Maps;
import com.xuggle.xuggler.IAudioSamples;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AudioLevelLink implements Processor < Packets, Void >
{
    public static final String NAME = AudioLevelLink.class.getName ();

    /**
     * Holds the state and status that getState and getStatus report; the lifecycle handlers set
     * them, and registration and error handling are passed straight through to it.
     */
    private final Processor.Default < Packets, Packets > _processorDelegate;

    @Processor.Inject.Logger
    private Logger                              _logger                         = Logger.getLogger ( NAME );
    @Processor.Inject.ExceptionHandler
    private Thread.UncaughtExceptionHandler     _exceptionHandler               = Thread.getDefaultUncaughtExceptionHandler ();
    @Processor.Inject.ThreadFactory
    private ThreadFactory                       _threadFactory                  = Executors.defaultThreadFactory ();
    @Processor.Inject.WorkingDirectory
    private File                                _workingDir;
    @Processor.Inject.Clock
    private Clock.Pausable                      _clock;
    @Processor.Inject.Dispatcher
    private Dispatcher                          _dispatcher;
    @Processor.Inject.ExceptionHandler
    private Thread.UncaughtExceptionHandler     _handler;
    @Processor.Inject.ParentProcessors
    private List < Processor >                   _parents;

    /**
     * Source ID of the first packet seen; it is set once in handleData and never refreshed, so all
     * later calculations are stored under that first ID.
     */
    private String  _id;

    private PPM.OutputMeter     _meter;
    private Runner              _runner;
    /**
     * Maps source ID to the latest values by name; each calculation overwrites the previous values
     * instead of adding to them.
     */
    private Map < String, Map < String, Number > > _prevCalc                    = Maps.newConcurrentMap ();
    private Callback.Set        _callbacks                                      = new Callback.Set ();

    public AudioLevelLink ( final boolean calcPPM,
                       final boolean calcMaxPeak,
                       final boolean calcMinPeak,
                       final boolean calcNoiseFloor,
                       final boolean calcRMS,
                       final boolean useSeparateThread,
                       final int queueSize )
    {
        _processorDelegate = new Processor.Default < Packets, Packets > ();
        PPM.OutputMeter.Callback callback = new PPM.OutputMeter.Callback ()
        {
            @Override
            public void onCalculation ( long timestamp, TimeUnit timeUnit, short currentRMS, short currentPeak, short minPeak, short maxPeak, short noiseAvg )
            {
                // Creates the per-source map the first time a calculation arrives for _id.
                if ( !_prevCalc.containsKey ( _id ) )
                    _prevCalc.put ( _id, Maps.< String, Number > newConcurrentMap () );
                Map < String, Number > calculation = _prevCalc.get ( _id );

                calculation.put ( "RMS", currentRMS );
                calculation.put ( "Peak", currentPeak );
                // Divides the peak by 32767, the largest short, so a full-scale peak of 32767
                // gives a ratio of 1.0; the decibel result is then truncated to an int.
                calculation.put ( "DB", ( int ) PPM.getDB ( currentPeak / 32767.0, true ) );
                calculation.put ( "MinPeak", minPeak );
                calculation.put ( "MaxPeak", maxPeak );
                calculation.put ( "NoiseAvg", noiseAvg );

                // Listeners receive the whole map, not just this source's entry, so they see the
                // latest values for every stored source.
                _callbacks.on ( _prevCalc );
            }
        };
        // useSeparateThread selects the Threaded meter, which is given queueSize, or the
        // NotThreaded one; either way the same callback receives the results.
        _meter = useSeparateThread ? new PPM.OutputMeter.Threaded ( callback, queueSize ) : new PPM.OutputMeter.NotThreaded ( callback );
        _meter.calculateCurrentPeak ( calcPPM );
        _meter.calculateMaxPeak ( calcMaxPeak );
        _meter.calculateMinPeak ( calcMinPeak );
        _meter.calculateNoiseFloor ( calcNoiseFloor );
        _meter.calculateRMS ( calcRMS );

        // The threaded meter is cast to Runner.Listener and run by a Runner.Default; otherwise the
        // shared Runner.Option is used, so the lifecycle handlers call the runner the same way in
        // both cases.
        _runner = useSeparateThread ? new Runner.Default ( ( Runner.Listener ) _meter, false ) : Runner.Option;
    }

    /**
     * @deprecated use {@link #onAudioLevelUpdate(Callback)}
     */
    @Deprecated
    @Processor.Factory.Service
    public Map < String, Map < String, Number > > getAudioLevels ()
    {
        // Returns the same map that the callback keeps updating, so callers also see later values.
        return _prevCalc;
    }

    @Processor.Factory.Service
    public void onAudioLevelUpdate ( @Processor.Factory.Service.Parameter ( name = "callback" ) Callback callback )
    {
        // Each callback added here receives the full _prevCalc map after every calculation.
        _callbacks.add ( callback );
    }

    @Override
    public final String getNodeID ()
    {
        // The node ID is the plugin name, so every instance reports the same node ID.
        return getPluginID ();
    }

    @Override
    public final String getPluginID ()
    {
        return AudioLevelPlugin.NAME;
    }

    @Override
    public final Processor.TYPE getType ()
    {
        return Processor.TYPE.READ;
    }

    @Override
    public final Processor.STATE getState ()
    {
        return _processorDelegate.getState ();
    }

    @Override
    public final Processor.STATUS getStatus ()
    {
        return _processorDelegate.getStatus ();
    }

    @Override
    public long getFinishTimeout ()
    {
        return _processorDelegate.getFinishTimeout ();
    }

    @Override
    public final StringMimeType getOutput ( final Element.TYPE type )
    {
        // Ignores the element type and returns a value built from a null StringMimeType.
        return new StringMimeType ( ( StringMimeType ) null );
    }

    @Override
    public final void onRegister ( File workingDir, Clock systemClock, Collection < Processor > parents )
    {
        _processorDelegate.onRegister ( workingDir, systemClock, parents );
    }

    @Override
    public Processor.ERROR_ACTION onError ( Throwable error )
    {
        return _processorDelegate.onError ( error );
    }

    @Processor.Subscribe ( event = "OUTPUT", type = Packets.class )
    public final void handleData ( final Event < Packets > event )
    {
        final Packets packet = event.getBody ();

        if ( _id == null )
            _id = Packets.Utils.getSourceID ( packet );
        try
        {
            final Set < MediaData.TYPE > types = packet.types ();
            // The audio forms are checked in a fixed order, so a packet offering several forms is
            // analyzed once, using the first match; a packet with none of the three forms is
            // skipped without a log entry.
            if ( types.contains ( MediaData.TYPE.AUDIO_SHORT_ARRAY ) )
            {
                final MediaData.Packet.Audio.ShortArray shortPacket = packet.asAudioShortArrayPacket ();
                _meter.analyze ( shortPacket.content (), shortPacket.timestampInNs (), TimeUnit.NANOSECONDS );
            }
            else if ( types.contains ( MediaData.TYPE.AUDIO_BYTE_ARRAY ) )
            {
                final MediaData.Packet.Audio.ByteArray byteArrayDataPacket = packet.asAudioByteArrayPacket ();
                // The bytes are packed into shorts because the meter only analyzes short samples.
                final short[] shortSamples = Convert.toShortArray ( byteArrayDataPacket.content () ).get ();
                _meter.analyze ( shortSamples, byteArrayDataPacket.timestampInNs (), TimeUnit.NANOSECONDS );
            }
            else if ( types.contains ( MediaData.TYPE.AUDIO_SAMPLES ) )
            {
                final IAudioSamples samples = packet.asAudioSamplesPacket ().content ();
                final byte[] byteSamples = new byte[ samples.getSize () ];
                // Copies the whole buffer, getSize bytes starting at offset 0, into a Java array
                // before converting it.
                samples.get ( 0, byteSamples, 0, byteSamples.length );
                final short[] shortSamples = Convert.toShortArray ( byteSamples ).get ();
                // Unlike the other two branches, this timestamp is passed in microseconds.
                _meter.analyze ( shortSamples, samples.getTimeStamp (), TimeUnit.MICROSECONDS );
            }
        }
        catch ( Exception ex )
        {
            // A failure drops only this packet; later packets are still analyzed.
            _logger.log ( Level.SEVERE, "Dropping packet because of exception occurred.", ex );
        }
    }

    @Processor.Subscribe ( event = "start" )
    public final void onStart ()
    {
        _runner.requestStartup ();
        // The state passes through STARTING straight to RUNNING once the runner start has been
        // requested.
        _processorDelegate.setState ( Processor.STATE.TYPE.STARTING );
        _processorDelegate.setState ( Processor.STATE.TYPE.RUNNING );
    }

    @Processor.Subscribe ( event = "pause" )
    public final void onPause ()
    {
        // Pause sets PAUSED before halting the runner, while resume asks the runner first and sets
        // RUNNING afterwards.
        _processorDelegate.setState ( Processor.STATE.TYPE.PAUSED );
        _runner.requestHalt ();
    }

    @Processor.Subscribe ( event = "resume" )
    public final void onResume ()
    {
        _runner.requestResume ();
        _processorDelegate.setState ( Processor.STATE.TYPE.RUNNING );
    }

    @Processor.Subscribe ( event = "stop" )
    public final void onStop ()
    {
        _runner.requestShutdown ();
        // Stop always reports SUCCEEDED and then TERMINATED, whatever exceptions handleData logged
        // earlier.
        _processorDelegate.setStatus ( Processor.STATUS.TYPE.SUCCEEDED );
        _processorDelegate.setState ( Processor.STATE.TYPE.TERMINATED );
    }
}
