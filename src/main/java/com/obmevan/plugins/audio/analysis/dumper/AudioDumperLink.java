/*
 * Writes the audio of incoming packets to a file inside the working directory and publishes that
 * file when processing stops. onRegister builds the AudioDumper for the configured name,
 * handleData feeds each OUTPUT packet to it by audio type, and onStop closes it, marks the
 * processor succeeded and terminated, registers the file as an asset and dispatches an OUTPUT
 * message for it. A delegate holds the state and status that the lifecycle handlers change, and
 * the source ID from the first packet keys the registered output.
 */
package com.obmevan.plugins.audio.analysis.dumper;

import com.obmevan.share.media.commons.MediaData;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.messages.OutputMessage;
import com.obmevan.share.processor.event.Dispatcher;
import com.obmevan.share.processor.event.Event;
import com.obmevan.share.processor.output.ProcessorOutput;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.utils.time.Clock;
import com.obmevan.share.xuggler_commons.Packets;
import com.xuggle.xuggler.IAudioSamples;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;

@SuppressWarnings("unused")
public class AudioDumperLink implements Processor<Packets, Void>
    {
    public static final String NAME = AudioDumperLink.class.getName();
    /**
     * Holds the state, status, finish timeout and error policy that the getters and lifecycle
     * handlers read and write.
     */
    private final Processor.Default<Packets, Packets> _processorDelegate = new Processor.Default<>();

    @Inject.Logger private Logger _logger = Logger.getLogger(NAME);
    @Inject.ExceptionHandler private Thread.UncaughtExceptionHandler _exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    @Inject.ThreadFactory private ThreadFactory _threadFactory = Executors.defaultThreadFactory();
    @Inject.WorkingDirectory private File _workingDir;
    @Inject.Clock private Clock.Pausable _clock;
    @Inject.Dispatcher private Dispatcher _dispatcher;
    @Inject.ExceptionHandler private Thread.UncaughtExceptionHandler _handler;
    @Inject.ParentProcessors private List<Processor> _parents;
    @Inject.Output private ProcessorOutput _processorOutput;

    /**
     * Source ID of the first packet; it stays null until a packet arrives, is then never changed,
     * and forms the key onStop registers the file under.
     */
    private String _id;
    private String _filename;

    private AudioDumper _dumper;


    public AudioDumperLink(String filename)
        {
        _filename = filename;
        }

    public final String getNodeID()
        {
        return getPluginID();
        }

    public final String getPluginID()
        {
        return AudioDumperPlugin.NAME;
        }

    public final Processor.TYPE getType()
        {
        return AudioDumperPlugin.PLUGIN_TYPE;
        }

    public final Processor.STATE getState()
        {
        return _processorDelegate.getState();
        }

    public final Processor.STATUS getStatus()
        {
        return _processorDelegate.getStatus();
        }

    public long getFinishTimeout()
        {
        return _processorDelegate.getFinishTimeout();
        }

    public final StringMimeType getOutput(Element.TYPE elementType)
        {
        return new StringMimeType((StringMimeType) null);
        }

    public ERROR_ACTION onError(Throwable error)
        {
        return _processorDelegate.onError(error);
        }

    public final void onRegister(File workingDir, Clock systemClock, Collection<Processor> parents)
        {
        _processorDelegate.onRegister(workingDir, systemClock, parents);
        // The file name is checked first, so "../x" under /work resolves to /x and is rejected
        // with an IllegalArgumentException.
        _dumper = new AudioDumper(resolveInside(workingDir, _filename));
        }

    @Subscribe(event = "OUTPUT", type = Packets.class)
    public final void handleData(Event<Packets> event)
        {
        final Packets packet = event.getBody();

        // Only the first packet is inspected; if it carries none of the three audio types, the
        // format logged is null.
        if(_id == null)
            {
            _logger.log(Level.INFO, "Audio format is: {0}", getAudioFormat(packet));
            _id = Packets.Utils.getSourceID(packet);
            }

        // Packets arriving before onRegister are dropped, though the first one still sets the
        // source ID above.
        if(_dumper == null)
            return;


        try
            {
            Set<MediaData.TYPE> types = packet.types();
            // Types are tried in a fixed order, so a packet offering a byte array is dumped as
            // bytes even if it also offers shorts or samples; a packet with none of them is
            // skipped.
            if(types.contains(MediaData.TYPE.AUDIO_BYTE_ARRAY))
                {
                MediaData.Packet.Audio.ByteArray byteArrayDataPacket = packet.asAudioByteArrayPacket();
                _dumper.dump(byteArrayDataPacket);
                }
            else if(types.contains(MediaData.TYPE.AUDIO_SHORT_ARRAY))
                {
                MediaData.Packet.Audio.ShortArray shortPacket = packet.asAudioShortArrayPacket();
                _dumper.dump(shortPacket);
                }
            else if(types.contains(MediaData.TYPE.AUDIO_SAMPLES))
                {
                IAudioSamples samples = packet.asAudioSamplesPacket().content();
                _dumper.dump(samples);
                }
            }
        catch(Exception ex)
            {
            // A failure while converting or writing loses only this packet, and the exception is
            // not rethrown.
            AudioDumperPlugin.LOGGER.log(Level.SEVERE, "Dropping packet because of exception occurred.", ex);
            }
        }

    @Subscribe(event = "start")
    public final void onStart()
        {
            // Set to starting state
        _processorDelegate.setState(Processor.STATE.TYPE.STARTING);
        // The starting state is replaced at once, so the processor reports RUNNING when this
        // handler returns.
        _processorDelegate.setState(Processor.STATE.TYPE.RUNNING);
        }

    @Subscribe(event = "pause")
    public final void onPause()
        {
        _processorDelegate.setState(Processor.STATE.TYPE.PAUSED);
        }

    @Subscribe(event = "resume")
    public final void onResume()
        {
        _processorDelegate.setState(Processor.STATE.TYPE.RUNNING);
        }

    @Subscribe(event = "stop")
    public final void onStop()
        {
        // The dumper is closed before the status changes and the file is registered and announced.
        _dumper.close();
        _processorDelegate.setStatus(Processor.STATUS.TYPE.SUCCEEDED);
        _processorDelegate.setState(Processor.STATE.TYPE.TERMINATED);

        // The path is rebuilt from the injected working directory with the same check as in
        // onRegister; the asset is typed as octet-stream whatever the audio format.
        Asset asset = new Asset("application/octet-stream", resolveInside(_workingDir, _filename));
        // The key joins "raw:" with the first packet's source ID, e.g. "raw:mic1" for source mic1.
        _processorOutput.register("raw:" + _id, asset);

        _dispatcher.send("OUTPUT", new OutputMessage(asset.to("")));
        }






    /**
     * Returns base/name after checking that its canonical path lies under the canonical base, a
     * null base meaning the current directory; Path.startsWith compares whole components, so
     * /work2/x is not inside /work.
     */
    private static File resolveInside(File base, String name)
        {
        File file = new File(base, name);
        try
            {
            File root = (base == null ? new File("") : base).getAbsoluteFile().getCanonicalFile();
            File target = file.getAbsoluteFile().getCanonicalFile();
            if(!target.toPath().startsWith(root.toPath()))
                throw new IllegalArgumentException("File name is outside the working directory: " + name);
            }
        catch(IOException ex)
            {
            throw new UncheckedIOException(ex);
            }
        return file;
        }

    /**
     * Uses the same type order as handleData, so the logged format matches the representation that
     * gets dumped.
     */
    private AudioFormat getAudioFormat(Packets packet)
        {
        Set<MediaData.TYPE> types = packet.types();
        if(types.contains(MediaData.TYPE.AUDIO_BYTE_ARRAY))
            {
            return packet.asAudioByteArrayPacket().audioFormat();
            }
        if(types.contains(MediaData.TYPE.AUDIO_SHORT_ARRAY))
            {
            return packet.asAudioShortArrayPacket().audioFormat();
            }
        if(types.contains(MediaData.TYPE.AUDIO_SAMPLES))
            {
            return packet.asAudioSamplesPacket().audioFormat();
            }

        return null;
        }

    }
