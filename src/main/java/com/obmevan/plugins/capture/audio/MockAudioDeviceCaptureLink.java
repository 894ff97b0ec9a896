/*
 * Plays one device's source audio file in a loop and sends its sound out as packets. onRegister
 * opens the file reader, and the start event starts it. For each decoded block, the reader's
 * listener converts the audio to mono 44100 Hz 16-bit samples and swaps the byte order. It then
 * stamps the block with the clock's elapsed time and sends it to the dispatcher on OUTPUT. The
 * state set by the start, stop, pause and resume events gates the listener: blocks are dropped
 * unless it is RUNNING, and when the file ends a new reader is opened unless a stop has arrived.
 */
package com.obmevan.plugins.capture.audio;

import com.obmevan.cattura_commons.vos.concurrent.Runner;
import com.obmevan.cattura_commons.vos.data_structures.RefCounted;
import com.obmevan.cattura_xuggler_commons.vos.implementations.FileReader;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.AudioFormat;
import com.obmevan.share.processor.event.Dispatcher;
import com.obmevan.share.processor.event.Event;
import com.obmevan.share.processor.output.ProcessorOutput;
import com.obmevan.share.utils.bytes.PrimitiveUtils;
import com.obmevan.share.utils.io.LoggingUtils;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.utils.time.Clock;
import com.obmevan.share.utils.time.Time;
import com.obmevan.share.xuggler_commons.Packets;
import com.google.common.collect.ImmutableSet;
import com.xuggle.xuggler.IAudioResampler;
import com.xuggle.xuggler.IAudioSamples;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MockAudioDeviceCaptureLink implements Processor<Void, Void> {
    /**
     * Starts as NEW; the event handlers set it and the listener reads it to decide whether to emit
     * blocks or reopen the file.
     */
    private final  STATE _state=new STATE(STATE.TYPE.NEW);
    private final STATUS _status=new STATUS(STATUS.TYPE.SUCCEEDED);
    private final MockAudioDeviceVO _device;

    @Inject.WorkingDirectory
    private File _workingDir;
    @Inject.Logger
    private Logger _logger;
    @Inject.Clock
    private Clock.Pausable _clock;
    @Inject.Dispatcher
    private Dispatcher _dispatcher;
    @Inject.ExceptionHandler
    private Thread.UncaughtExceptionHandler _handler;
    @Inject.ParentProcessors
    private List<Processor> _parents;
    @Inject.ThreadFactory
    private ThreadFactory _threadFactory;
    @Inject.Output
    private ProcessorOutput _processorOutput;
    /**
     * Default runner used until onRegister opens the file; it stays in place when the device has
     * no source, so start and stop then act on it alone.
     */
    private Runner _runner = Runner.Option;

    public MockAudioDeviceCaptureLink(MockAudioDeviceVO device) {
        _device = device;
    }

    @Override
    public String getPluginID() {
        return MockAudioDeviceCapturePlugin.NAME;
    }

    @Override
    public TYPE getType() {
        return MockAudioDeviceCapturePlugin.TYPE;
    }

    @Override
    public STATE getState() {
        return _state;
    }

    @Override
    public STATUS getStatus() {
        return _status;
    }

    @Override
    public long getFinishTimeout() {
        // Ten minutes, returned as 600000 milliseconds.
        return Time.VO.Duration.of(10, TimeUnit.MINUTES).toMillis();
    }

    @Override
    public final StringMimeType getOutput(Element.TYPE type) {
        try {
            // Only the audio format element is produced; any other type gets null, and errors
            // while serializing are rethrown unchecked.
            if(type != Element.TYPE.AUDIO_FORMAT){
                return null;
            }
            return new  AudioFormat(MockAudioDeviceCapturePlugin.DEFAULT_AUDIO_FORMAT).to("");
        }
        catch (Exception ex) {
            throw new  RuntimeException(ex);
        }
    }

    @Override
    public Processor.ERROR_ACTION onError(Throwable error) {
        LoggingUtils.printStackTrace(LOGGER, error);
        return ERROR_ACTION.STOP;
    }

    @Override
    public final void onRegister(File workingDir, Clock systemClock, Collection<Processor> parents) {
        _workingDir = workingDir;
        // With no source file no reader is opened, so the link keeps the default runner and never
        // emits samples.
        if(_device.getSource() == null){
            _logger.log(Level.INFO, "Mock Audio Device Capture Link has an invalid audio source! No samples will be sent.");
            return;
        }
        _logger.log(Level.INFO, "Mock Audio Device Capture Link initialized with " + _device);
        // The reader is only opened here; playback begins with the start event.
        _runner = createFileReader();
    }

    @Processor.Subscribe(event="start")
    public final void onStart(Event event){
        // Startup is requested before the state becomes RUNNING, so blocks arriving in between may
        // be dropped by the listener.
        _runner.requestStartup();
        _state.setType(STATE.TYPE.RUNNING);
    }

    @Processor.Subscribe(event="stop")
    public final void onStop(Event event){
        // TERMINATED is set before shutdown so that onComplete, seeing it, does not reopen the
        // file.
        _state.setType(STATE.TYPE.TERMINATED);
        _status.setType(STATUS.TYPE.SUCCEEDED);
        _runner.requestShutdown();
    }

    @Processor.Subscribe(event="pause")
    public final void onPause(Event event){
        // The reader keeps running; blocks delivered while paused are dropped by the listener
        // rather than queued.
        _state.setType(STATE.TYPE.PAUSED);
    }

    @Processor.Subscribe(event="resume")
    public final void onResume(Event event){
        _state.setType(STATE.TYPE.RUNNING);
    }

    ////private methods

    private long makePts(){
        // Timestamps come from the same pausable clock that paces the reader, in nanoseconds.
        return _clock.getElapsed(TimeUnit.NANOSECONDS);
    }

    private Runner createFileReader(){
        // Each call builds a new listener, so each reader gets its own resampler.
        return FileReader.open(
            _device.getSource(),
            FileReader.MODE.PLAYBACK,
            _clock,
            new FileReaderListener()
        );
    }

    ////inner classes

    private class FileReaderListener extends FileReader.Listener.Adapter{
        private final Object LOCK = new Object();
        /**
         * Built from the first block's channel count, rate and sample format and reused for every
         * later block of this reader.
         */
        private IAudioResampler _resampler;

        @Override
        public void onAudioSamples(IAudioSamples samples, long elapsedTime, float progress) {
            if(_state.getType() != STATE.TYPE.RUNNING){
                return;
            }
            synchronized(LOCK){
                // Guarded by LOCK so that blocks arriving together on first use create one
                // resampler.
                if(_resampler == null) {
                    _resampler = IAudioResampler.make(
                            MockAudioDeviceCapturePlugin.NUMBER_OF_CHANNELS,
                            samples.getChannels(),
                            MockAudioDeviceCapturePlugin.SAMPLE_RATE_AS_INT,
                            samples.getSampleRate(),
                            IAudioSamples.Format.FMT_S16,
                            samples.getFormat()

                    );
                }
            }
            // Output has room for the input's samples at one channel and 44100 Hz, plus one for
            // the sample carried over from the block before.
            final IAudioSamples outSamples = IAudioSamples.make(samples.getNumSamples() * MockAudioDeviceCapturePlugin.SAMPLE_RATE_AS_INT / samples.getSampleRate() + 1, MockAudioDeviceCapturePlugin.NUMBER_OF_CHANNELS);
            // Example: 1024 input samples at 48000 Hz give room for 1024*44100/48000+1 = 941
            // output samples.
            _resampler.resample(outSamples, samples, samples.getNumSamples());
            final byte[] data = new byte[outSamples.getSize()];
            outSamples.get(0, data, 0, data.length);
            // The native buffer is freed once its bytes are copied into data.
            outSamples.delete();
            // Reverses the byte order of data in place; the packet declares the big-endian default
            // format.
            PrimitiveUtils.toOppositeEndianness(data,  data.length);
            // Short samples are built from the already swapped bytes, so both arrays in the packet
            // carry the same audio.
            final short[] shortCopy = PrimitiveUtils.toShortArr(data, true);
            // Each packet is tagged with this device's id as its only source.
            final  Packets packet = new Packets.Immutable(
                data,
                shortCopy,
                makePts(),
                MockAudioDeviceCapturePlugin.DEFAULT_AUDIO_FORMAT,
                ImmutableSet.of(_device.getId())
            );
            RefCounted refCounted=Packets.ImmutableRefCounted.create(packet);
            _dispatcher.send("OUTPUT", refCounted);
            // Releases this method's hold on the packet once the dispatcher has been handed it.
            refCounted.decrement();

        }

        @Override
        public void onComplete() {
            if(_state.isAtLevel(STATE.TYPE.TERMINATED)){
                return;
            }
            // Replaces the finished reader with a fresh one on the same file, so playback loops
            // from the start.
            _runner = createFileReader();
            _runner.requestStartup();
            // A stop that came meanwhile shut down the old reader, so the new one is shut down here.
            if(_state.isAtLevel(STATE.TYPE.TERMINATED)){
                _runner.requestShutdown();
            }
        }

        @Override
        public void onFailure(Throwable throwable, String reason, boolean willContinueReading) {
            // Read failures go to the injected uncaught exception handler on the thread that
            // reported them, whatever willContinueReading says.
            _handler.uncaughtException(Thread.currentThread(),  throwable);
        }
    }
}
