/*
 * Resamples each incoming video picture to one fixed width, height and pixel format, then
 * dispatches the result as OUTPUT. Lifecycle and status queries go to a Processor.Default
 * delegate, and the start, resume, pause and stop events set that delegate's state. onOutput and
 * onStop share a static lock, so a stop cannot clear the resampler while a frame is being
 * converted. Once the state is TERMINATED, later frames are ignored.
 */
package com.obmevan.plugins.video.modification.resample;

import com.obmevan.cattura_commons.vos.data_structures.RefCounted;
import com.obmevan.cattura_xuggler_commons.vos.implementations.XugglerSafeVideoResamplerCache;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.VideoFrame;
import com.obmevan.share.processor.event.Dispatcher;
import com.obmevan.share.processor.event.Event;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.utils.time.Clock;
import com.obmevan.share.xuggler_commons.Packets;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Logger;

public final class XugglerFrameResamplerLink implements Processor<Packets, Packets> {

    private static final String NAME = XugglerFrameResamplerLink.class.getName();
    /**
     * Static, so it serializes onOutput and onStop across every instance of this class, not just
     * within one link.
     */
    private static final Object LOCK = new Object();

    @Inject.Logger
    private Logger _logger = Logger.getLogger(NAME);

    @Inject.ExceptionHandler
    private Thread.UncaughtExceptionHandler _exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

    @Inject.ThreadFactory
    private ThreadFactory _threadFactory = Executors.defaultThreadFactory();

    @Inject.WorkingDirectory
    private File _workingDir;

    @Inject.Clock
    private Clock.Pausable _clock;

    @Inject.Dispatcher
    private Dispatcher _dispatcher;

    @Inject.ExceptionHandler
    private Thread.UncaughtExceptionHandler _handler;

    @Inject.ParentProcessors
    private List<Processor> _parents;

    /**
     * Built with the plugin's NAME and the ADAPT type, so the plugin ID and type reported below
     * are the factory's.
     */
    private final Processor.Default _processorDelegate = new Default(XugglerVideoResamplerPlugin.NAME, TYPE.ADAPT);
    private final XugglerSafeVideoResamplerCache _resampler;

    public XugglerFrameResamplerLink(int width, int height, IPixelFormat.Type pixelFormat)
    {
        // Target size and pixel format are fixed here for the whole life of the link.
        _resampler = new XugglerSafeVideoResamplerCache(width, height, pixelFormat);
    }

    @Override
    public final TYPE getType() { return _processorDelegate.getType(); }

    @Override
    public final STATE getState() { return _processorDelegate.getState(); }

    @Override
    public STATUS getStatus() { return _processorDelegate.getStatus(); }

    @Override
    public final String getPluginID() { return _processorDelegate.getPluginID(); }

    @Override
    public long getFinishTimeout() { return _processorDelegate.getFinishTimeout(); }

    /**
     * For VIDEO_FRAME, serializes an empty VideoFrame that carries only the resampler's output
     * width and height. Any other form gives INVALID, and a serialization failure is rethrown
     * unchecked with its cause kept.
     */
    @Override
    public final StringMimeType getOutput(Element.TYPE form) {
        try {
            if (form == Element.TYPE.VIDEO_FRAME) {
                VideoFrame frame = new VideoFrame();
                frame.setWidth(_resampler.getOutputWidth());
                frame.setHeight(_resampler.getOutputHeight());
                return frame.to("");
            }
        } catch (Exception ex) {
            throw new RuntimeException("Could not getOutput for " + this.getClass() + ": " + ex.getLocalizedMessage(), ex);
        }
        return StringMimeType.Option.INVALID;
    }

    @Override
    public final void onRegister(File workingDirectory, Clock systemClock, Collection<Processor> parents) {
        _processorDelegate.onRegister(workingDirectory, systemClock, parents);
    }

    @Override
    public ERROR_ACTION onError(Throwable error) {
        return _processorDelegate.onError(error);
    }

    @Subscribe(event = "OUTPUT", type = Packets.class)
    public final void onOutput(Event<Packets> event) {
        synchronized (LOCK) {
            // Checked inside the lock, so once onStop has set TERMINATED no frame reaches the
            // cleared resampler.
            if (_processorDelegate.getState().isAtLevel(STATE.TYPE.TERMINATED)) return;

            final Packets input = event.getBody();

            final IVideoPicture inputPicture = input.asVideoPicturePacket().content();
            // A packet without a picture produces no output at all.
            if (inputPicture == null) { return; }

            // A picture already matching the target is forwarded as the same input packet,
            // skipping conversion and copy.
            if (_resampler.isSameAsOutputPicture(inputPicture)) {
                _dispatcher.send("OUTPUT", input);
                return;
            }
            final boolean resampled = _resampler.resample(inputPicture);
            if (!resampled) { _logger.severe("Failed to resample. Dropping..."); }

            // A null copy sends nothing; otherwise the timestamp and source IDs are carried over
            // from the input packet into the new one.
            final IVideoPicture resampledPicture = _resampler.getOutputVideoPictureDeepCopy();
            if (resampledPicture != null) {
                final RefCounted<Packets> output = Packets.ImmutableRefCounted.create(new Packets.Immutable(resampledPicture,
                        input.asVideoPicturePacket().timestampInNs(),
                        input.asVideoPicturePacket().sourceIDS()));
                _dispatcher.send("OUTPUT", output);
                // Releases this method's hold on the wrapper once send has returned.
                output.decrement();
            }
        }
    }

    /**
     * Start and resume both set RUNNING.
     */
    @Subscribe(events = {"start", "resume"})
    public final void onStart() {
        _processorDelegate.setState(STATE.TYPE.RUNNING);
    }

    /**
     * Only the state changes; onOutput returns early for TERMINATED alone, not for PAUSED.
     */
    @Subscribe(event = "pause")
    public final void onPause() {
        _processorDelegate.setState(STATE.TYPE.PAUSED);
    }

    @Subscribe(event = "stop")
    public final void onStop() {
        // TERMINATED is set before clear, under LOCK, so an onOutput waiting on the lock returns
        // instead of using the cleared resampler.
        synchronized (LOCK) {
            _processorDelegate.setState(STATE.TYPE.TERMINATED);
            _processorDelegate.setStatus(STATUS.TYPE.SUCCEEDED);

            _resampler.clear();
        }
    }
}
