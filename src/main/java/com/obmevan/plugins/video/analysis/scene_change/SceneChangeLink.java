/*
 * Receives video frames from upstream processors, runs each one through a detector and saver
 * chain, and publishes every detected scene change downstream. onRegister must run first: it
 * builds the detector, the saver and the SceneChangeRunner from the constructor values and any
 * setter calls, and every later method uses that runner. Frames arrive as either legacy or current
 * packet sets and go to the runner asynchronously. A result with metadata becomes a
 * SceneChange.Entry, which is appended to the link's running SceneChange, written as JSON into the
 * working directory and dispatched as an OUTPUT packet set. Parent state events decide when the
 * link stops.
 */
package com.obmevan.plugins.video.analysis.scene_change;

import com.obmevan.cattura_commons.vos.data_structures.RefCounted;
import com.obmevan.packet.Packet;
import com.obmevan.packet.Packets;
import com.obmevan.packet.adapters.LegacyPacketUtils;
import com.obmevan.plugins.video.analysis.scene_change.vos.SceneChangeMetadataVO;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.elements.SceneChange;
import com.obmevan.share.processor.data_provider.elements.Timestamp;
import com.obmevan.share.processor.data_provider.elements.VideoFrame;
import com.obmevan.share.processor.event.Dispatcher;
import com.obmevan.share.processor.event.Event;
import com.obmevan.share.processor.output.ProcessorOutput;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.utils.time.Clock;
import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.io.Files;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.RateLimiter;
import com.xuggle.xuggler.IVideoPicture;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A link in the {@link Processor} chain that receives a sequence of {@link com.obmevan.share.xuggler_commons.Packets} representing
 * moving pictures and uses this data to look for {@link SceneChange}s, outputting
 * the results.
 *
 */
public class SceneChangeLink implements Processor<Packets, Packets> {

    /**
     * Holds this link's state, status, finish timeout and error policy. The lifecycle handlers
     * only move its state, and the getters read from it.
     */
    private final Processor.Default<Packets, Packets> _processorDelegate = new Default<>();
    @Processor.Inject.Logger private Logger _logger = Logger.getLogger(SceneChangeLink.class.getName());
    @Processor.Inject.ExceptionHandler private Thread.UncaughtExceptionHandler _exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    @Processor.Inject.ThreadFactory private ThreadFactory _threadFactory = Executors.defaultThreadFactory();
    @Processor.Inject.WorkingDirectory private File _workingDir;
    @Processor.Inject.Clock private Clock.Pausable _clock;
    @Processor.Inject.Dispatcher private Dispatcher _dispatcher;
    @Processor.Inject.ExceptionHandler private Thread.UncaughtExceptionHandler _handler;
    @Processor.Inject.ParentProcessors private List<Processor> _parents;
    @Processor.Inject.Output private ProcessorOutput _processorOutput;
    /**
     * Holds the last state type reported by each processor that sent a state event. onParentState
     * reads it to decide when to stop.
     */
    private final Map<Processor, Processor.STATE.TYPE> _parentStates = Maps.newConcurrentMap();
    private SceneChangeSaver _saver;
    private SceneChangeDetector _detector;
    private SceneChangeRunner _runner;
    /**
     * Grows by one entry per transmitted scene change and is never cleared, so each JSON dump
     * holds the whole history of this link.
     */
    private SceneChange _sceneChange = new SceneChange();
    private final Element.Serializer _serializer = new Element.Serializer.Default();

    /**
     * Used only in the screenshot file-name prefix; getID returns the plugin name instead.
     */
    private final String _id;

    /**
     * Minimum change between images needed to detect a scene change.
     */
    private final double _minimumChangeForDetection;

    /**
     * Save timeout for images.
     */
    private Duration _saveTimeout = Duration.ZERO;

    /**
     * Parse timeout for images.
     */
    private Duration _detectTimeout = Duration.ZERO;

    /**
     * Interval of frame to parse at.
     */
    private int _detectEvery = 0;

    /**
     * Interval of frame to save at.
     */
    private int _saveEvery = 0;

    /**
     * When true, onRegister builds a default saver that writes screenshots under the working
     * directory.
     */
    private final boolean _willSaveScreenshots;

    /**
     * Create a {@link SceneChangeLink} that does not save screenshots.
     *
     * @param id                          The ID of this segmenter, used to uniquely identify the screenshots.
     * @param minimumChangeForDetection   The minimum amount of difference between photos to trigger a scene
     *                                    change event to be detected.
     * @param detectTimeout               The minimum amount of time to wait between each comparison.
     */
    public SceneChangeLink(final String id,
                           final float minimumChangeForDetection,
                           final Duration detectTimeout) {
        // Delegates with saveScreenshots set to false, so unless setSaver is called, onRegister
        // falls back to SceneChangeSaver.Option.
        this(id, minimumChangeForDetection, detectTimeout, false);

    }

    /**
     * Constructs a {@link SceneChangeLink}
     *
     * @param id                The ID of this segmenter, used to uniquely identify the screenshots.
     * @param minChangeDetection The minimum amount of difference between photos to trigger a scene
     *                          change event to be detected.
     * @param detectTimeout     The minimum amount of time to wait between each comparison.
     * @param saveScreenshots Whether the Scene Change should save screenshots alongside the scene change data.
     */
    public SceneChangeLink(final String id,
                           final float minChangeDetection,
                           final Duration detectTimeout,
                           final boolean saveScreenshots) {
        // A fraction, not a percent: SceneChangePlugin divides its percentage by 100, so 20
        // arrives here as 0.2.
        _minimumChangeForDetection = minChangeDetection;
        _id = id;
        _willSaveScreenshots = saveScreenshots;
        _detectTimeout = detectTimeout;
    }

    @Override public String getID() {

        // Every instance returns the same plugin name here, the same value getPluginID gives.
        return SceneChangePlugin.NAME;
    }

    @Override public Processor.TYPE getType() {

        return Processor.TYPE.ADAPT;
    }

    @Override public final STATE getState() {

        return _processorDelegate.getState();
    }

    @Override public final Processor.STATUS getStatus() {

        return _processorDelegate.getStatus();
    }

    @Override public String getPluginID() {

        return SceneChangePlugin.NAME;
    }

    @Override public long getFinishTimeout() {

        return _processorDelegate.getFinishTimeout();
    }

    @Override public final StringMimeType getOutput(final Element.TYPE dataElementType) {

        try {
            if (dataElementType == Element.TYPE.ASSET || dataElementType == Element.TYPE.listOf()) {

            }
        } catch (Exception ignored) {

        }
        return new VideoFrame().to("");
    }

    @Override @Subscribe(event = "start")
    public final void onStart() {

        _processorDelegate.setState(Processor.STATE.TYPE.RUNNING);
    }

    @Override @Subscribe(event = "stop")
    public final void onStop() {

        // The runner is done with, so its saver thread, if it has one, ends here.
        _runner.shutdown();
        _processorDelegate.setState(Processor.STATE.TYPE.TERMINATED);
    }

    @Override @Subscribe(event = "pause")
    public final void onPause() {

        _processorDelegate.setState(Processor.STATE.TYPE.PAUSED);
    }

    @Override @Subscribe(event = "resume")
    public final void onResume() {

        _processorDelegate.setState(Processor.STATE.TYPE.RUNNING);

    }

    @Override @Subscribe(event = "OUTPUT", type = com.obmevan.share.xuggler_commons.Packets.class)
    public final void onLegacyPacket(final Event<com.obmevan.share.xuggler_commons.Packets> event) {

        final com.obmevan.share.xuggler_commons.Packets input = event.getBody();

        // Legacy packet sets without a populated video picture carry nothing to analyse and are
        // dropped.
        if (!input.asVideoPicturePacket().isPopulated()) {

            return;
        }

        // Converting to the current Packet form lets both subscriptions share one handling path.
        handleVideoPicturePacket(LegacyPacketUtils.convert(input.asVideoPicturePacket()));
    }

    @Override @Subscribe(event = "OUTPUT", type = com.obmevan.packet.Packets.class)
    public final void onPacket(final Event<Packets> event) {

        // Packet sets that hold no IVideoPicture are ignored.
        event.getBody().getPacket(IVideoPicture.class).ifPresent(this::handleVideoPicturePacket);

    }

    @Override @Subscribe(event = "state")
    public final void onParentState(final Event<STATE> event) throws Exception {

        // The link stops once every parent has reported and each one is TERMINATED.
        _parentStates.put(event.getOrigin(), event.getBody().getType());
        // Reports from processors outside _parents also enter the map. They must be TERMINATED
        // too, because areParentsTerminated checks every stored value. Example: with two parents,
        // one TERMINATED and one RUNNING, the link keeps going until the second also reports
        // TERMINATED.
        if (_parentStates.keySet().containsAll(_parents) && areParentsTerminated()) {

            onStop();
        }
    }

    @Override public Processor.ERROR_ACTION onError(final Throwable error) {

        return _processorDelegate.onError(error);
    }

    @Override public final void onRegister(final File workingDirectory,
                                           final Clock clock,
                                           final Collection<Processor> direct) {

        // Registers with the delegate first, then builds the chain. setDetector, setSaver,
        // setDetectTimeout, setDetectEvery and setSaveTimeout only take effect if they are called
        // before this method.
        _processorDelegate.onRegister(workingDirectory, clock, direct);

        // A detector given through setDetector is kept; otherwise a default detector is built with
        // the minimum change fraction.
        _detector = MoreObjects.firstNonNull(_detector, new SceneChangeDetector.Default(_minimumChangeForDetection, _logger));

        if (!_detectTimeout.isZero()) {

            // The rate is one permit per timeout period: a 5-second timeout gives
            // RateLimiter.create(0.2), so at most one detection runs every 5 seconds. Only whole
            // seconds count, since getSeconds drops the fraction.
            _detector = new SceneChangeDetector.RateLimited(
                    _detector,
                    RateLimiter.create(1D / _detectTimeout.getSeconds()));
        }

        if (_detectEvery > 0) {

            // This wrapper is applied last, so the frame-count filter sits outermost, around any
            // rate limiter.
            _detector = new SceneChangeDetector.EveryXFrames(_detector, _detectEvery);
        }

        if (_willSaveScreenshots) {

            // Screenshots go to workingDirectory/screenshots, with file names starting
            // screenshot_with_, then the id, then _at_. A saver given through setSaver is kept
            // instead.
            _saver = MoreObjects.firstNonNull(
                    _saver,
                    new SceneChangeSaver.Default(
                            new File(workingDirectory, SCREENSHOTS_DIRECTORY),
                            VIDEO_SEGMENT_IMAGE_PREFIX + _id + "_at_",
                            new Dimension(-1, -1),
                            _logger));
        }

        // Without screenshots and without setSaver, SceneChangeSaver.Option is used, so _saver is
        // non-null before any wrapping.
        _saver = MoreObjects.firstNonNull(_saver, SceneChangeSaver.Option);

        if (!_saveTimeout.isZero()) {

            // Uses the same rate arithmetic as detection: the plugin's default 5-second save
            // timeout allows one save every 5 seconds.
            _saver = new SceneChangeSaver.RateLimited(
                    _saver,
                    RateLimiter.create(1D / _saveTimeout.getSeconds()));
        }

        // The runner is rebuilt on every registration, replacing any runner passed to setRunner
        // beforehand. onStop and every frame use this one.
        _runner = new SceneChangeRunner(_detector, _saver);
        _runner.setLogger(_logger);

        _logger.log(Level.INFO, "VideoSegmenter initialized with minimum image difference tolerance {0}", _minimumChangeForDetection);
        // Example: a detectEvery of 3 with a zero detect timeout logs that the link is scanning
        // every 3 frames in real time.
        _logger.log(Level.INFO, "Scene Change is scanning {0} {1}.", new Object[]{
                _detectEvery <= 0 ? "all frames" : "every " + _detectEvery + " frames",
                _detectTimeout.isZero() ? "in real time" : "with a timeout of " + _detectTimeout});
        _logger.log(Level.INFO, "Scene Change is saving/transmitting {0}.",
                _saveTimeout.isZero() ? "in real time" : "with a timeout of " + _saveTimeout);

    }

    private void handleVideoPicturePacket(final Packet<IVideoPicture> packet) {

        // Returns a future at once; detection and saving finish later, and their outcome arrives
        // in the callback below.
        final ListenableFuture<Optional<SceneChangeMetadataVO>> result = _runner.parse(packet.getContent(), packet.getTimestamp());

        Futures.addCallback(result, new FutureCallback<Optional<SceneChangeMetadataVO>>() {

            @Override public void onSuccess(final Optional<SceneChangeMetadataVO> optionalMetadata) {

                // Only a present metadata value is logged and transmitted; an empty result ends
                // here.
                optionalMetadata.ifPresent(metadata -> {

                    _logger.log(Level.INFO, "Scene Change Link transmitting saved scene change {0}", new Object[]{metadata});
                    transmit(packet, metadata);
                });
            }

            @Override public void onFailure(final Throwable throwable) {

                // Failures are only logged; the link's state and status stay unchanged.
                _logger.log(Level.WARNING, "Scene Change Link failed to detect or save a scene change", throwable);
            }
        });
    }

    private void transmit(final Packet<IVideoPicture> input, final SceneChangeMetadataVO metadata) {

        // Takes the first source id, so the packet needs at least one. The entry, the output name
        // and the metadata packet all carry it.
        String sourceID = input.getSourceIds().iterator().next();
        SceneChange.Entry segment = new SceneChange.Entry()
                .setPercentDifferent(metadata.getDifferenceFromPreviousImage())
                .setSourceID(sourceID)
                .setTimestamp(new Timestamp(metadata.getTimestamp().getSeconds(), TimeUnit.SECONDS));

        if (metadata.hasScreenshot()) {

            // The screenshot asset is named after its file and stamped with the current wall-clock
            // time, not the frame time.
            Asset screenshot = new Asset("image/png", metadata.getScreenshot(), metadata.getScreenshot().getName())
                    .setCreationDate(new Date());

            segment.setScreenshot(screenshot);
        }

        // The entry is added before writing, so the JSON dump already includes it.
        _sceneChange.add(segment);

        try {

            // Each call overwrites scene_change.json with the whole accumulated SceneChange and
            // registers it under segments@ followed by the source id.
            _processorOutput.register(SEGMENTER_PREFIX + sourceID, generateJSONDump());
            // Pairs a copy of the input frame packet with the entry's metadata packet.
            RefCounted refCounted = Packets.of(input.copy(true), packEntry(segment));

            _dispatcher.send("OUTPUT", refCounted);
            // Once the dispatcher has the packet set, this method gives up its own count on it.
            refCounted.decrement();

        } catch (IOException e) {

            // A write failure marks the link FAILED and TERMINATED; the entry stays in
            // _sceneChange.
            getStatus().setException(e);
            getStatus().setType(Processor.STATUS.TYPE.FAILED);
            getState().setType(Processor.STATE.TYPE.TERMINATED);
        }
    }

    private Asset generateJSONDump() throws IOException {

        Asset asset = getJSONFile();
        // Writes the serialized SceneChange as UTF-8, replacing the file's earlier content.
        Files.write(_serializer.elementToString(_sceneChange).get().getContent(), asset.getFile(), Charsets.UTF_8);
        return asset;
    }

    private Asset getJSONFile() {

        // The path is the same on every call, so this link keeps a single JSON file in its working
        // directory.
        File jsonFile = new File(_workingDir, "scene_change.json");
        return new Asset("application/json", jsonFile, "Scene Change");
    }

    private Packet packEntry(final SceneChange.Entry entry) {

        // The entry goes through serialize and deserialize to get a separate copy. The path fix
        // below changes only that copy, which is the one sent.
        StringMimeType serializedEntry = _serializer.elementToString(entry).get();

        SceneChange.Entry clonedEntry = _serializer.elementFromString(serializedEntry, SceneChange.Entry.class).get();

        // A relative screenshot path on the copy is made absolute. It already holds the working
        // directory, as the saver built it from there.
        Asset clonedScreenshot = clonedEntry.getScreenshot();
        // Entries without a screenshot have nothing to resolve
        if (clonedScreenshot != null && !clonedScreenshot.getFile().isAbsolute()) {

            clonedScreenshot.setPath(clonedScreenshot.getFile().getAbsolutePath());
        }

        // The metadata packet is timestamped in whole seconds of the entry's time and tagged with
        // its one source id.
        return Packet.of(Packet.Type.METADATA, clonedEntry,
                Duration.of(entry.getTimestamp().getTimestamp().toSeconds(), ChronoUnit.SECONDS),
                ImmutableSet.of(entry.getSourceID()));
    }

    private static final String VIDEO_SEGMENT_IMAGE_PREFIX = "screenshot_with_";
    private static final String SCREENSHOTS_DIRECTORY = "screenshots";
    private static final String SEGMENTER_PREFIX = "segments@";

    /**
     * Checks every stored state, including those from origins outside _parents; an empty map
     * yields true.
     */
    private boolean areParentsTerminated() {

        for (final Processor.STATE.TYPE type : _parentStates.values()) {

            if (type != Processor.STATE.TYPE.TERMINATED) {

                return false;
            }
        }

        return true;
    }
    /**
     * This setter and the ones below, except setRunner, only shape the chain if called before
     * onRegister builds it.
     */
    public void setSaver(final SceneChangeSaver saver) {

        _saver = saver;
    }

    public void setDetector(final SceneChangeDetector detector) {

        _detector = detector;
    }

    /**
     * Called after onRegister, this replaces the runner built there; called before, it is
     * overwritten by onRegister.
     */
    public void setRunner(final SceneChangeRunner runner) {

        _runner = runner;
    }

    /**
     * A zero timeout leaves the saver without a rate limiter.
     */
    public void setSaveTimeout(final Duration timeout) {

        _saveTimeout = timeout;
    }

    public void setDetectTimeout(final Duration timeout) {

        _detectTimeout = timeout;
    }

    /**
     * Zero or less scans every frame; a positive value wraps the detector in EveryXFrames during
     * onRegister.
     */
    public void setDetectEvery(final int frames) {

        _detectEvery = frames;
    }

    public void setSaveEvery(final int frames) {

        _saveEvery = frames;
    }
}
