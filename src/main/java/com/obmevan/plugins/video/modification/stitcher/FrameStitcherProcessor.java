/*
 * Feeds incoming video packets to a Stitcher and publishes each composite picture it returns.
 * Layers are added or removed by source id through the stitcher. handleData hands every populated
 * packet to pack; when a picture comes back, it wraps the picture in a reference-counted packet
 * and sends it as OUTPUT through the injected dispatcher. The start event configures the stitcher
 * before the state becomes RUNNING, and once stop sets TERMINATED, later packets are dropped.
 * getOutput describes the output stream using the stitcher's size and frame rate.
 */
package com.obmevan.plugins.video.modification.stitcher;

import com.obmevan.cattura_commons.vos.data_structures.RefCounted;
import com.obmevan.plugins.modification.compositor.NativeFrameCompositor;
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

import java.awt.Color;
import java.awt.Rectangle;
import java.io.File;
import java.util.List;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Processor that composites incoming video frames with a {@link Stitcher}.
 *
 */
public class FrameStitcherProcessor extends Processor.Default<Packets, Packets> {

    /**
     * The working directory.
     */
    @Processor.Inject.WorkingDirectory
    private File _workingDir;
    /**
     * The {@link Logger} instance for this instance.
     */
    @Processor.Inject.Logger
    private Logger _logger;

    @Processor.Inject.Clock
    private Clock.Pausable _clock;

    /**
     * The event {@link Dispatcher}.
     */
    @Processor.Inject.Dispatcher
    private Dispatcher _dispatcher;

    @Processor.Inject.ExceptionHandler
    private Thread.UncaughtExceptionHandler _handler;

    @Processor.Inject.ParentProcessors
    private List<Processor> _parents;

    @Processor.Inject.ThreadFactory
    private ThreadFactory _threadFactory;

    /**
     * Every layer, packing and format call goes to this stitcher, which is fixed at construction.
     */
    private final Stitcher _compositor;

    public FrameStitcherProcessor(Stitcher stitcher) {
        super(FrameStitcherPlugin.NAME, Processor.TYPE.ADAPT);

        _compositor = stitcher;
    }

    /**
     * This constructor always builds a NativeFrameCompositor in YUV420P, unlike the plugin's make,
     * which can choose LegacyStitcher.
     */
    public FrameStitcherProcessor(int canvasW, int canvasH, float targetFPS, Color color) {
        this(new NativeFrameCompositor(canvasW, canvasH, IPixelFormat.Type.YUV420P, targetFPS, color));
    }

    public boolean addFrame(String id, Rectangle bounds, Color color, int layerIndex, IVideoPicture bg, IPixelFormat.Type pxFmt) {
        // The result is whatever the stitcher's addLayer reports for this id.
        return _compositor.addLayer(id, bounds, color, layerIndex, bg, pxFmt);
    }

    public void removeFrame(String id) {
        _compositor.removeLayer(id);
    }

    @Override
    public String toString() {
        return super.toString() + "[videoStitcher=" + _compositor.toString() + "]";
    }

    @Override
    public final StringMimeType getOutput(Element.TYPE type) {
        try {
            // For VIDEO_FRAME, the description carries the stitcher's canvas size, its frame rate
            // cast to float, and the yuv420p colorspace it was built with.
            if (type == Element.TYPE.VIDEO_FRAME) {
                VideoFrame frame = new VideoFrame();
                frame.setWidth(_compositor.width());
                frame.setHeight(_compositor.height());
                frame.setFPS((float) _compositor.targetFPS());
                frame.addColorspace("yuv420p");
                return frame.to("");
            } else if (type == Element.TYPE.listOf()) {
            }
        } catch (final Exception e) {
        }
        // Any other type, or an exception while building the description, ends here with an empty
        // VideoFrame.
        return (new VideoFrame()).to("");
    }

    /**
     * Handles any incoming data offered to the {@link FrameStitcherProcessor} instance.
     *
     * @param event Contains the data to be handled
     */
    @Processor.Subscribe(event = "OUTPUT", type = Packets.class)
    public final void handleData(final Event<Packets> event) {
        // Packets that arrive after the stop event has set TERMINATED are ignored.
        if (getState().isAtLevel(Processor.STATE.TYPE.TERMINATED)) {
            return;
        }

        Packets pkt = event.getBody();

        // Packets that carry no populated video picture never reach the stitcher.
        if (!pkt.asVideoPicturePacket().isPopulated()) {
            return;
        }
        // The log call and its argument array run only when FINEST is enabled for this logger.
        if (_logger.isLoggable(Level.FINEST)) {
            _logger.log(Level.INFO, "Recieved packet {0} from {1} with PTS {2}",
                    new Object[]{pkt, event.getOrigin(), pkt.asVideoPicturePacket().timestampInNs()});
        }

        // pack returns null when no composite picture is ready, and in that case nothing is
        // dispatched.
        IVideoPicture frame = _compositor.pack(pkt);
        if (frame == null) {
            return;
        }

        // The PTS is multiplied by 1000L as a long, so a PTS of 40000 becomes 40000000; the packet
        // also carries the stitcher's current source ids.
        Packets.Immutable outPacket = new Packets.Immutable(frame, (frame.getPts() * 1000L), _compositor.sourceIDs());
        RefCounted outRef = Packets.ImmutableRefCounted.create(outPacket);
        _dispatcher.send("OUTPUT", outRef);
        // Releases the reference taken by create once send has returned.
        outRef.decrement();
    }

    @Processor.Subscribe(event = "start")
    public final void onStart() {
        // The stitcher is configured before the state turns RUNNING.
        _compositor.configure();
        setState(Processor.STATE.TYPE.RUNNING);
    }

    @Processor.Subscribe(event = "pause")
    public final void onPause() {
        setState(Processor.STATE.TYPE.PAUSED);
    }

    @Processor.Subscribe(event = "resume")
    public final void onResume() {
        setState(Processor.STATE.TYPE.RUNNING);
    }

    @Processor.Subscribe(event = "stop")
    public final void onStop() {
        // TERMINATED is the state that handleData checks, so packets stop flowing after this
        // event.
        setState(Processor.STATE.TYPE.TERMINATED);
    }
}
