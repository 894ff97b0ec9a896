/*
 * Forwards scene-change entries only when at least the configured interval has passed since the
 * last entry it transmitted. Entries arrive either inside Packets bundles or as bare
 * SceneChange.Entry events. Bare entries are wrapped in a metadata packet, and both routes run
 * passesFilter and then transmit. transmit appends the entry to an accumulated SceneChange and
 * rewrites scene_change.json in the working directory. It then registers that file as output under
 * a per-source key, sends the packets on "OUTPUT" and records the entry's timestamp. Lifecycle
 * events set the delegate's state, and parent state events can stop the processor.
 */
package com.obmevan.plugins.video.analysis.scene_change;

import com.obmevan.packet.Packet;
import com.obmevan.packet.Packets;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.elements.SceneChange;
import com.obmevan.share.processor.data_provider.elements.VideoFrame;
import com.obmevan.share.processor.event.Dispatcher;
import com.obmevan.share.processor.event.Event;
import com.obmevan.share.processor.output.ProcessorOutput;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.utils.time.Clock;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Logger;

public class SceneChangeRateLimiterProcessor implements Processor<Packets, Packets> {

    private static final String VIDEO_SEGMENT_IMAGE_PREFIX = "screenshot_with_";
    private static final String SCREENSHOTS_DIRECTORY = "screenshots";
    /**
     * Joined with the entry's source ID to form the output key; for example, source "cam1"
     * registers under "segments@cam1", and every later entry from that source registers under the
     * same key.
     */
    private static final String SEGMENTER_PREFIX = "segments@";
    /**
     * Holds state, status, finish timeout, error handling and registration, which the overrides
     * below pass through to.
     */
    private final Processor.Default<Packets, Packets> _processorDelegate = new Processor.Default<>();

    @Inject.Logger
    private Logger _logger = Logger.getLogger(SceneChangeRateLimiterProcessor.class.getName());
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
    @Inject.Output
    private ProcessorOutput _processorOutput;

    /**
     * Keyed by event origin and holding the latest state each parent reported; parents that have
     * sent no state event are absent.
     */
    private final Map<Processor, STATE.TYPE> _parentStates = Maps.newConcurrentMap();
    /**
     * Grows with every transmitted entry, and the whole collection is serialized on each transmit.
     */
    private SceneChange _sceneChange = new SceneChange();
    private final Element.Serializer _serializer = new Element.Serializer.Default();

    private final Duration _minimumInterval;
    /**
     * Stays null until the first transmit in which register and send both succeed, which lets the
     * first entry through unconditionally.
     */
    private Duration _lastTimestamp;


    public SceneChangeRateLimiterProcessor(long minimumIntervalSeconds) {
        // For example, 5 becomes a five second Duration, which passesFilter compares as 5000 ms.
        _minimumInterval = Duration.of(minimumIntervalSeconds, ChronoUnit.SECONDS);
    }

    @Override
    public String getID() {
        return SceneChangeRateLimiterPlugin.NAME;
    }

    @Override
    public TYPE getType() {
        return Processor.TYPE.ADAPT;
    }

    @Override
    public final STATE getState() {
        return _processorDelegate.getState();
    }

    @Override
    public final STATUS getStatus() {
        return _processorDelegate.getStatus();
    }

    @Override
    public String getPluginID() {
        return SceneChangeRateLimiterPlugin.NAME;
    }

    @Override
    public long getFinishTimeout() {
        return _processorDelegate.getFinishTimeout();
    }

    @Override
    public final StringMimeType getOutput(Element.TYPE type) {

        try {
            if ((type == Element.TYPE.ASSET) || (type == Element.TYPE.listOf())) {

                // no type-specific output yet

            }
        } catch (Exception e) {
        }

        return new VideoFrame().to("");
    }

    /**
     * Start and resume both set RUNNING, pause sets PAUSED and stop sets TERMINATED.
     */
    @Subscribe(event = "start")
    public final void onStart() {
        _processorDelegate.setState(STATE.TYPE.RUNNING);
    }

    @Subscribe(event = "stop")
    public final void onStop() {
        _processorDelegate.setState(STATE.TYPE.TERMINATED);
    }

    @Subscribe(event = "pause")
    public final void onPause() {
        _processorDelegate.setState(STATE.TYPE.PAUSED);
    }

    @Subscribe(event = "resume")
    public final void onResume() {
        _processorDelegate.setState(STATE.TYPE.RUNNING);
    }

    @Subscribe(event = "OUTPUT", type = Packets.class)
    public final void onPacket(Event<Packets> event) {
        final Packets input = event.getBody();

        
        // Bundles with no SceneChange.Entry are ignored; when the entry passes, the whole bundle
        // is forwarded, not just the entry.
        input.getPacket(SceneChange.Entry.class)
             .ifPresent(sceneChangeEntryPacket -> {
                 if (!passesFilter(sceneChangeEntryPacket.getContent())) {
                     return;
                 }

                 transmit(input);
             });

    }

    @Subscribe(event = "OUTPUT", type = SceneChange.Entry.class)
    public final void onSceneChangeEntry(Event<SceneChange.Entry> event) {
        final SceneChange.Entry input = event.getBody();

        if (!passesFilter(input)) {
            return;
        }

        // The packet time is truncated to whole seconds, so an entry at 12.7 s gets a 12 s packet,
        // while the filter and _lastTimestamp use the entry's millisecond value.
        final Packet<SceneChange.Entry> output = Packet.of(Packet.Type.METADATA,
                                                           input,
                                                           Duration.of(input.getTimestamp().getTimestamp().toSeconds(), ChronoUnit.SECONDS),
                                                           ImmutableSet.of(input.getSourceID()));

        transmit(Packets.of(output));
    }

    @Subscribe(event = "state")
    public final void onParentState(Event<STATE> event) throws Exception {
        // A newer state from the same origin replaces the earlier one.
        _parentStates.put(event.getOrigin(), event.getBody().getType());

        // Checked after every update, so the processor stops once every parent that has reported
        // is TERMINATED.
        if (areParentsTerminated()) {
            onStop();
        }
    }

    @Override
    public ERROR_ACTION onError(Throwable t) {
        return _processorDelegate.onError(t);
    }

    @Override
    public final void onRegister(File workingDir, Clock systemClock, Collection<Processor> parents) {
        _processorDelegate.onRegister(workingDir, systemClock, parents);
    }

    private boolean passesFilter(SceneChange.Entry entry) {
        if (_lastTimestamp == null) {
            return true;
        }

        // With a 5 s minimum and a last timestamp of 10.000 s, an entry at 14.999 s gives 4999 <
        // 5000 and is dropped, while one at 15.000 s passes. An earlier timestamp gives a negative
        // difference and is dropped. Only transmit moves the reference time.
        return (entry.getTimestamp().getTimestamp().toMillis() - _lastTimestamp.toMillis()) >= _minimumInterval.toMillis();
    }
    
    private void transmit(Packets input) {
        input.getPacket(SceneChange.Entry.class)
             .ifPresent(outputPacket -> {
                 try {
                     // The entry is added before the dump is written, so the JSON includes it; if
                     // writing then fails, the entry stays in _sceneChange even though it was
                     // never sent.
                     _sceneChange.add(outputPacket.getContent());

                     // If generateJSONDump throws an IOException, the send and the timestamp
                     // update below are skipped and the catch handles it.
                     _processorOutput.register(SEGMENTER_PREFIX + outputPacket.getContent().getSourceID(), generateJSONDump());

                     //pass the packet information on
                     _dispatcher.send("OUTPUT", input);

                     // The reference time is the entry's own timestamp, not the packet's whole
                     // seconds, and is recorded only after a successful register and send, so an
                     // entry that failed with an IOException does not move the window.
                     _lastTimestamp = outputPacket.getContent().getTimestamp().getTimestamp();

                 } catch (IOException exception) {
                     // A failed write marks the status FAILED with the exception and sets the
                     // state to TERMINATED.
                     getStatus().setException(exception);
                     getStatus().setType(Processor.STATUS.TYPE.FAILED);

                     getState().setType(Processor.STATE.TYPE.TERMINATED);
                 }
             });

    }

    /**
     * Rewrites the whole file in UTF-8 on every call with the full accumulated SceneChange,
     * replacing the earlier content, and returns the asset pointing at it.
     */
    private Asset generateJSONDump() throws IOException {
        final Asset jsonFile = getJSONFile();
        final String json = _serializer.<StringMimeType>elementToString(_sceneChange).get().getContent();
        Files.write(json, jsonFile.getFile(), Charsets.UTF_8);
        return jsonFile;
    }
    
    private Asset getJSONFile() {
        // The file name is fixed inside the injected working directory, so every source shares one
        // file.
        final File file = new File(_workingDir, "scene_change.json");
        return new Asset("application/json", file, "Scene Change");
    }

    private boolean areParentsTerminated() {
        // Returns true when no recorded state differs from TERMINATED, which includes an empty
        // map.
        for (STATE.TYPE state : _parentStates.values()) {
            if (state != STATE.TYPE.TERMINATED) {
                return false;
            }
        }
        return true;
    }
}
