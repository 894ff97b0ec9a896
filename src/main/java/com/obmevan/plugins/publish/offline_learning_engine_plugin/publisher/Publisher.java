/*
 * Gathers the elements that parent processors send (media assets, links, metadata,
 * table-of-contents and scene-change data), then runs a subclass-supplied upload once every parent
 * that has reported a state is terminated. handleInputElement sorts each element into fields and
 * into an input media package. onParentState records each parent's state and calls publish once
 * all recorded parents are done. publish waits briefly for metadata and the primary file, picks a
 * title and switches to RUNNING. It then starts an uploader thread that calls preupload, upload
 * and postupload in that order while a runner reports progress. The finish timeout grows as
 * updateProgress and refreshTimeout report activity.
 */
package com.obmevan.plugins.publish.offline_learning_engine_plugin.publisher;

import com.obmevan.cattura_commons.vos.concurrent.Runner;
import com.obmevan.plugins.publish.offline_learning_engine_plugin.publisher.vos.SimpleMediaPackage;
import com.obmevan.plugins.publish.offline_learning_engine_plugin.publisher.vos.SourceVideoFile;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.elements.Link;
import com.obmevan.share.processor.data_provider.elements.MediaAsset;
import com.obmevan.share.processor.data_provider.elements.SceneChange;
import com.obmevan.share.processor.data_provider.elements.TableOfContents;
import com.obmevan.share.processor.data_provider.media_package.MediaPackage;
import com.obmevan.share.processor.data_provider.messages.OutputMessage;
import com.obmevan.share.processor.event.Event;
import com.obmevan.share.processor.output.ProcessorOutput;
import com.obmevan.share.utils.data_structures.Either;
import com.obmevan.share.utils.interfaces.Callback;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.utils.time.Time;
import com.github.rholder.retry.Attempt;
import com.github.rholder.retry.RetryListener;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.SettableFuture;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base implementation of the Publisher plugin.
 */
public abstract class Publisher extends Processor.Default<Object, Object> {

    /**
     * One hour, 3,600,000 ms; it is both the starting base timeout and the starting finish
     * timeout.
     */
    private static final long DEFAULT_BASE_TIMEOUT = Duration.of(1, ChronoUnit.HOURS).toMillis();

    /**
     * Completed by the first metadata element; later metadata elements are merged into the same
     * map, and publish waits at most 2 seconds for it.
     */
    private SettableFuture<Map<String, Object>> _metadata;
    /**
     * Completed with the primary media asset; SettableFuture ignores later set calls, so the first
     * primary media received wins.
     */
    private SettableFuture<MediaAsset> _file;
    /**
     * The same instance is attached to the input media package under "toc" in the constructor, and
     * every table-of-contents or scene-change element is appended here.
     */
    private TableOfContents _tableOfContents;
    /**
     * Copy-on-write lists let event threads add elements while the uploader thread reads them; the
     * getters hand out immutable snapshots.
     */
    private List<Asset> _speakerFiles;
    private List<Link> _speakerLinks;
    private List<SourceVideoFile> _secondaryVideos;
    /**
     * Replaced by the "tags" value of a metadata element; getTags reads the metadata map instead
     * of this field.
     */
    private List<String> _tags;

    /**
     * Starts as the construction time in milliseconds and is overwritten by metadata titles and by
     * publish.
     */
    private String _title;

    /**
     * The logger, exception handler, thread factory and output are filled in by the processor
     * framework through these annotations; the constructor sets fallbacks first.
     */
    @Processor.Inject.Logger
    private Logger _logger;

    @Processor.Inject.ExceptionHandler
    private Thread.UncaughtExceptionHandler _exceptionHandler;
    @Processor.Inject.ThreadFactory
    private ThreadFactory _threadFactory;

    @Processor.Inject.Output
    private ProcessorOutput _processorOutput;

    /**
     * Returned unchanged by getPluginID.
     */
    private final String _pluginID;

    /**
     * Completed with null by the uploader thread on both its success and failure paths;
     * getPublishedEntryID blocks on it.
     */
    private SettableFuture<String> _publishedEntryID;

    // Bookkeeping for the uploading thread and progress updating
    private Thread _uploaderThread;
    /**
     * Cumulative bytes uploaded per file; prepareProgressUpdater registers each file at 0,
     * updateProgress overwrites the count, and calculateProgress sums it.
     */
    private Map<File, Long> _uploadProgress;
    /**
     * Callbacks registered through the onProgressUpdate service receive 0 at start, the computed
     * fraction each cycle, and 1 at shutdown.
     */
    private Callback.Set<Double> _progressCallbacks;
    /**
     * Runs the progress listener from prepareProgressUpdater; the uploader thread requests its
     * shutdown in a finally block.
     */
    private Runner _progressTracker;
    /**
     * Pause after each progress cycle, so callbacks fire about every 3 seconds.
     */
    private Duration _progressTrackerTimeout;

    // Timeout handling
    private long _baseTimeout;
    /**
     * Value reported by getFinishTimeout; equal to the base until publishing starts, then the base
     * plus the time elapsed at the last activity.
     */
    private long _timeout;
    /**
     * Stays -1 until publish records the start time; refreshTimeout and setBaseTimeout use it to
     * tell whether publishing has begun.
     */
    private long _publishStart;

    /**
     * Default retry handler for this publisher. It can be replaced through
     * setRetryer(...).
     */
    private Supplier<Retryer> _retryer = Suppliers.memoize(() -> {
        // Built once, on the first getRetryer call, unless setRetryer replaced it. Waits grow
        // exponentially with a 50 ms multiplier, are capped at five minutes, and retrying stops
        // after 20 attempts.
        return RetryerBuilder.newBuilder()
                .withRetryListener(new RetryListener() {
                    @Override
                    public <V> void onRetry(Attempt<V> attempt) {
                        // The listener is told about every attempt, so this check limits logging
                        // to failed ones.
                        if (attempt.hasException()) {
                            _logger.log(Level.WARNING, "Attempt {0} failed due to a {1} (message={2})...", new Object[]{attempt.getAttemptNumber(), attempt.getExceptionCause().getClass().getName(), attempt.getExceptionCause().getLocalizedMessage()});
                        }
                    }
                })
                .retryIfException((Throwable throwable) -> !(throwable instanceof InterruptedException))
                .withWaitStrategy(WaitStrategies.exponentialWait(50, 5, TimeUnit.MINUTES))
                .withStopStrategy(StopStrategies.stopAfterAttempt(20))
                .build();
    });

    /**
     * Last reported state per parent processor, keyed by the event origin; a concurrent map
     * because state events may arrive on different threads.
     */
    private final Map<Processor, Processor.STATE.TYPE> _parentStates;
    /**
     * Collects assets and metadata by ID or file name so subclasses can read them through
     * getInputMediaPackage.
     */
    private final SimpleMediaPackage _inputMediaPackage;
    
    public Publisher(String pluginID) {
        _metadata = SettableFuture.create();
        _file = SettableFuture.create();
        _tableOfContents = new TableOfContents();
        _speakerFiles = Lists.newCopyOnWriteArrayList();
        _speakerLinks = Lists.newCopyOnWriteArrayList();
        _secondaryVideos = Lists.newCopyOnWriteArrayList();
        // An empty fixed-size list, so _tags is never null before metadata arrives.
        _tags = Arrays.<String>asList();
        _title = String.valueOf(System.currentTimeMillis());
        _logger = Publisher.LOGGER;
        _exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        _threadFactory = Executors.defaultThreadFactory();
        _pluginID = pluginID;
        _publishedEntryID = SettableFuture.create();
        _uploadProgress = Maps.newConcurrentMap();
        _progressCallbacks = new Callback.Set<>();
        // The runner is named after the concrete subclass, so its thread shows which publisher it
        // belongs to.
        _progressTracker = new Runner.Atomic(this.getClass().getSimpleName() + " progress tracker", true);
        _progressTrackerTimeout = Duration.of(3, ChronoUnit.SECONDS);
        _baseTimeout = DEFAULT_BASE_TIMEOUT;
        _timeout = _baseTimeout;
        // -1 means publishing has not started yet; refreshTimeout does nothing while this holds.
        _publishStart = -1;
        this._parentStates = Maps.newConcurrentMap();
        this._inputMediaPackage = new SimpleMediaPackage();
        // Attaching the table of contents up front keeps it under the "toc" key whether or not any
        // entries arrive.
        this._inputMediaPackage.attach("toc", _tableOfContents);
    }

    /**
     * Updates the timeout. Should be called by subclasses when there is
     * activity happening, such as file uploads or progress metrics.
     */
    public void refreshTimeout() {
        // Before publish there is no start time to measure from, so the timeout stays at the base.
        if (_publishStart <= 0) {
            return;
        }
        // Example: with a base of 3,600,000 ms and activity 600,000 ms after publishing began, the
        // timeout becomes 4,200,000 ms. The deadline therefore stays one base period past the
        // latest activity.
        _timeout = _baseTimeout + (System.currentTimeMillis() - _publishStart);
    }

    @Override
    public String getPluginID() {
        return _pluginID;
    }

    @Override
    public Processor.TYPE getType() {
        return Processor.TYPE.INTEGRATION;
    }

    /* +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
     * Overriding the getFinishTimeout() allows us to provide a timeout value
     * that grows with the activity observed since the upload started.
     */
    @Override
    public long getFinishTimeout() {
        // Grows only when refreshTimeout runs, directly or through updateProgress.
        return _timeout;
    }

    /**
     * Sets the publisher base time out used as a threshold time in between
     * more useful events like upload progress or any activity that resets the
     * timeout. Actual timeout used is the sum of the when last activity was
     * observed plus this base timeout.
     *
     * @param timeout - timeout in milliseconds.
     */
    protected void setBaseTimeout(long timeout) {
        // Example: setBaseTimeout(600000) before publish makes both values 600,000 ms; after
        // publish only the base changes, and it takes effect at the next refresh.
        _baseTimeout = timeout;

        // If we haven't started publishing, then the current timeout matches the
        // base one
        if (_publishStart <= 0) {
            _timeout = timeout;
        }
    }

    /**
     * Returns the ID of the published entry. This is the only blocking method
     * of the Publisher class and it will return as soon as the ID of the
     * published entry becomes available.
     *
     * @return String - ID of the entry.
     */
    public String getPublishedEntryID() {
        // Blocks until the uploader thread completes the future; an interruption or execution
        // failure is rethrown wrapped in a RuntimeException.
        try {
            return _publishedEntryID.get();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    // Event handling
    @Processor.Subscribe(event = "start")
    public final void onStart(Event event) {
        // Only a NEW processor moves to STARTING, so repeated start events have no effect.
        if (getState().getType() != Processor.STATE.TYPE.NEW) {
            return;
        }

        setState(Processor.STATE.TYPE.STARTING);
    }

    @Processor.Subscribe(event = "state")
    public final void onParentState(Event<Processor.STATE> event) throws Exception {
        // The latest state is recorded per origin before the check. A parent that has never sent
        // an event is not in the map, so it cannot hold publishing back. Once publishing has
        // begun, later state events start no second publish.
        _parentStates.put(event.getOrigin(), event.getBody().getType());
        // publish runs on this event thread and can block it up to about 7 seconds while it waits
        // for metadata and the primary file.
        if (areParentsTerminated() && !getState().isAtLevel(Processor.STATE.TYPE.RUNNING)) {
            publish();
        }
    }

    @SuppressWarnings("unchecked")
    @Processor.Subscribe(event = "OUTPUT", type = OutputMessage.class)
    public final void onOutput(Event<OutputMessage> event) {
        // The message content is parsed into a set of elements, and each one is handled with the
        // message's own tags added.
        OutputMessage data = event.getBody();

        StringMimeType output = data.getContent();
        for (Element element : Element.Factory.from(output).asSet()) {
            handleInputElement(element, data.getTags());
        }
    }

    /**
     * Handles a single element delivered as the body of an event, without
     * any additional tags.
     *
     * @param event - event whose body could contain any element.
     */
    public final void onElement(Event<Element> event) {
        // Passing an empty tag list means only the element's own tags count during classification.
        handleInputElement(event.getBody(), Collections.EMPTY_LIST);
    }

    /**
     * On RPC to register a progress update handler.
     *
     * @param callback - Callback to handle progress updates.
     */
    @Processor.Factory.Service(name = "onProgressUpdate")
    public void onProgressUpdate(@Processor.Factory.Service.Parameter(name = "callback") Callback<Double> callback) {
        // Callbacks added after publishing has started only receive the cycles that follow.
        _progressCallbacks.add(callback);
    }

    // Elements needed by subclasses
    /**
     * Updates the progress of a file upload by this publisher.
     *
     * @param file      - The file whose progress we are updating.
     * @param totalUploaded - Total number of uploaded bytes as of the call.
     */
    protected void updateProgress(File file, long totalUploaded) {
        // Each report counts as activity and extends the finish timeout; totalUploaded is a
        // running total for the file, not a delta, so it replaces the stored value.
        this.refreshTimeout();
        this._uploadProgress.put(file, totalUploaded);
    }

    /**
     * Returns the contents accumulated in this processor's input media package.
     * The customized processor is expected to take what they need from here.
     */
    protected MediaPackage getInputMediaPackage() {
        return this._inputMediaPackage;
    }

    protected void handleInputElement(Element output, Collection<String> additionalTags) {
        // The element's own tags come first, then the extra tags; ImmutableList rejects null
        // entries.
        final List<String> tags = ImmutableList.<String>builder()
                .addAll(output.getTags())
                .addAll(additionalTags)
                .build();

        // A missing ID becomes an empty string so the prefix checks below need no null test.
        final String elementID = Optional.fromNullable(output.getID()).or("");

        if (output instanceof Asset) {
            final String SOURCE_PREFIX = "source:";
            final String LABEL_PREFIX = "label:";

            final Asset outputAsset = (Asset) output;

            // Every asset goes into the input media package under its ID, or its file name when
            // the ID is null, before it is classified.
            this._inputMediaPackage.attach(MoreObjects.firstNonNull(output.getID(), outputAsset.getFile().getName()), output);
            // Initial checks
            boolean isSpeakerFile = elementID.startsWith("speaker:") || tags.contains("speaker-file");
            // The speaker check runs first, so a media asset marked as a speaker file never
            // becomes the primary or a source video.
            if (isSpeakerFile) {
                this._speakerFiles.add(outputAsset);
                this._logger.log(Level.INFO, "Obtained speaker file: {0}", outputAsset.getFile());
            } else if (outputAsset instanceof MediaAsset) {
                MediaAsset media = (MediaAsset) outputAsset;

                // Any media asset that does not match these source or secondary markers is treated
                // as the primary file.
                if (elementID.startsWith("source:") || elementID.startsWith("secondary:") || tags.contains("secondary")) {
                    SourceVideoFile sourceVideo = new SourceVideoFile(outputAsset.getFile());

                    sourceVideo.setLabel(outputAsset.getName());

                    if (elementID.contains(":")) {
                        // Only the first colon splits the ID: "source:cam2" gives source ID
                        // "cam2", while "secondary:a:b" gives "a:b".
                        sourceVideo.setSourceID(ImmutableList.copyOf(Splitter.on(':').limit(2).split(elementID)).get(1));
                    }

                    // Tags run after the ID-derived values and override them, and later tags
                    // override earlier ones; example: tags ["label:Slides"] replace the asset's
                    // name as label with "Slides".
                    for (String tag : tags) {
                        if (tag.startsWith("source:")) {
                            sourceVideo.setSourceID(tag.substring(SOURCE_PREFIX.length()));
                        } else if (tag.startsWith("label:")) {
                            sourceVideo.setLabel(tag.substring(LABEL_PREFIX.length()));
                        }
                    }

                    sourceVideo.setAsset(outputAsset);

                    _secondaryVideos.add(sourceVideo);
                    _logger.log(Level.INFO, "Obtained source copy file: {0}", sourceVideo);
                } else {
                    // If a primary file was already set, this call leaves the first one in place,
                    // but the log line below still names the new file.
                    _file.set(media);
                    _logger.log(Level.INFO, "Obtained primary media file: {0}", outputAsset.getFile());
                }
            }
        } else if (output instanceof Link) {
            final Link outputLink = (Link) output;

            // Links without a speaker marker are ignored.
            if (elementID.startsWith("speaker:") || tags.contains("speaker-file")) {
                _speakerLinks.add(outputLink);
                _logger.log(Level.INFO, "Obtained speaker link: {0}", (outputLink.getTitle() + " to " + outputLink.getUrl()));
            }
        } else if (output.getType() == Element.TYPE.METADATA) {
            final com.obmevan.share.processor.data_provider.elements.Metadata metadataElement = (com.obmevan.share.processor.data_provider.elements.Metadata) output;
            
            // Metadata without an ID still feeds the metadata map below but is not attached to the
            // package.
            if(output.getID() != null){
                this._inputMediaPackage.attach(output.getID(), output);
            }

            // On a merge, keys from the newer element overwrite existing ones.
            if (_metadata.isDone()) {
                try {
                    _metadata.get().putAll(metadataElement.getMap());
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            } else {
                // The first map is copied into a LinkedHashMap so later merges do not change the
                // element's own map and insertion order is kept.
                _metadata.set(Maps.newLinkedHashMap(metadataElement.getMap()));
            }

            if (metadataElement.has("title")) {
                // The cast assumes the "title" value is a String; any other type throws
                // ClassCastException.
                _title = (String) metadataElement.get("title");
                this._inputMediaPackage.setTitle(_title);
            }

            // An element with ID "tags" sets _tags even when it holds no "tags" key; the default
            // then yields an empty list.
            if (elementID.equals("tags") || metadataElement.has("tags")) {
                _logger.log(Level.INFO, "Obtained tags: {0}", metadataElement.getMap());
                _tags = metadataElement.get("tags", Collections.<String>emptyList());
            }
        } else if (output.getType() == Element.TYPE.TABLE_OF_CONTENTS) {
            // Entries are appended in list order to the shared table of contents.
            for (TableOfContents.Entry entry : ((TableOfContents) output).asList()) {
                _logger.log(Level.INFO, "Obtained Table of Contents entry with sourceId [{0}] at [{1}] seconds", new Object[]{entry.getSourceID(), entry.getTimestamp().getTimestamp().toSeconds()});
                _tableOfContents.add(entry);
            }
        } else if (output.getType() == Element.TYPE.SCENE_CHANGE) {
            // The scene change is converted through the TableOfContents constructor so its entries
            // join the same list as ordinary entries.
            for (TableOfContents.Entry entry : new TableOfContents((SceneChange) output).asList()) {
                _logger.log(Level.INFO, "Obtained Scene Change entry with sourceId [{0}] at [{1}] seconds", new Object[]{entry.getSourceID(), entry.getTimestamp().getTimestamp().toSeconds()});
                _tableOfContents.add(entry);
            }
        } else if (output.getType() == Element.TYPE.TABLE_OF_CONTENTS_ENTRY) {
            TableOfContents.Entry tocEntry = ((TableOfContents.Entry) output);
            _logger.log(Level.INFO, "Obtained Table of Contents entry with sourceId [{0}] at [{1}] seconds", new Object[]{tocEntry.getSourceID(), tocEntry.getTimestamp().getTimestamp().toSeconds()});
            _tableOfContents.add(tocEntry);
        } else if (output.getType() == Element.TYPE.SCENE_CHANGE_ENTRY) {
            SceneChange.Entry scEntry = ((SceneChange.Entry) output);
            _logger.log(Level.INFO, "Obtained Scene Change entry with sourceId [{0}] at [{1}] seconds", new Object[]{scEntry.getSourceID(), scEntry.getTimestamp().getTimestamp().toSeconds()});
            // Only the screenshot, timestamp and source ID carry over from the scene-change entry.
            TableOfContents.Entry tocEntry = new TableOfContents.Entry()
                    .setScreenshot(scEntry.getScreenshot())
                    .setTimestamp(scEntry.getTimestamp())
                    .setSourceID(scEntry.getSourceID());
            _tableOfContents.add(tocEntry);
        }
    }

    /**
     * Checks if all parent processors of this one are terminated.
     *
     * @return boolean - True if all parent processors are terminated, false
     * otherwise.
     */
    private boolean areParentsTerminated() {
        // With an empty map this returns true, but onParentState always records a state before
        // calling it.
        for (Processor.STATE.TYPE state : this._parentStates.values()) {
            if (state != Processor.STATE.TYPE.TERMINATED) {
                return false;
            }
        }
        return true;
    }

    private void publish() throws Exception {
        // Stays empty if metadata does not arrive within the wait below.
        Map<String, Object> metadata = Collections.emptyMap();

        try {
            // The metadata wait comes first, so the whole pre-publish wait can reach about 7
            // seconds.
            metadata = _metadata.get(2, TimeUnit.SECONDS);
        } catch (TimeoutException exception) {
            _logger.warning("Did not receive metadata; publishing without any metadata");
        }

        _title = "<untitled>"; // Only as last chance default; the actual default comes from the File

        try {
            Asset file = this._file.get(5, TimeUnit.SECONDS);
            // The asset's display name is preferred and the file name is the fallback.
            _title = MoreObjects.firstNonNull(file.getName(), file.getFile().getName());
        } catch (TimeoutException exception) {
            _logger.warning("Did not receive media file; publishing without media!");
        }

        // A non-empty metadata title wins over the file name; example: metadata title "Lecture 4"
        // beats file name "rec.mp4", while an empty title keeps "rec.mp4".
        if (metadata.containsKey("title") && !metadata.get("title").toString().isEmpty()) {
            _title = metadata.get("title").toString();
        }

        // RUNNING is set before the thread starts, so later parent state events fail the check in
        // onParentState and do not publish again.
        setState(Processor.STATE.TYPE.RUNNING);

        // Count the publish start time for later timeout refreshes.
        this._publishStart = System.currentTimeMillis();

        // The upload runs on a thread from the injected factory so the event thread returns right
        // away.
        _threadFactory.newThread(() -> {
            try {
                // Recording the thread lets doCancel interrupt the upload.
                this._uploaderThread = Thread.currentThread();

                _logger.log(Level.INFO, "Preparing to upload media package [{0}]", _title);
                preupload();
                if (getFile() != null) {
                    _logger.log(Level.INFO, "Uploading primary media [{0}]", getFile().getFile());
                }
                _logger.log(Level.INFO, "Uploading source copies {0}", getSourceVideos());
                _logger.log(Level.INFO, "Uploading speaker files {0}", getSpeakerFiles());
                _logger.log(Level.INFO, "Sending speaker links {0}", getSpeakerLinks());

                // Spawn the progress updating thread
                this.prepareProgressUpdater();

                // The progress runner is started before upload, so progress reports during the
                // upload reach the callbacks.
                upload();

                _logger.info("Running post-upload");
                postupload();

                // A subclass may set its own status during the upload; only a status still
                // undetermined is turned into SUCCEEDED.
                if (getStatus().getType() == Processor.STATUS.TYPE.UNDETERMINED) {
                    /*
                     * If we reached here and the status is still undetermined, we will set
                     * SUCCEEDED.
                     */
                    setStatus(Processor.STATUS.TYPE.SUCCEEDED);
                }
                // No entry ID is known for the upload, so the entry ID is completed with null here
                // too, releasing callers blocked in getPublishedEntryID().
                _publishedEntryID.set(null);
                setState(Processor.STATE.TYPE.TERMINATED);
            } catch (Exception ex) {
                // On failure the exception goes to the injected handler, is stored on the status,
                // and the state still ends as TERMINATED.
                _exceptionHandler.uncaughtException(Thread.currentThread(), ex);
                setStatus(Processor.STATUS.TYPE.FAILED);
                getStatus().setException(ex);
                _logger.log(Level.SEVERE, "Problem with publishing " + _title + " " + ex.getLocalizedMessage(), ex);
                _publishedEntryID.set(null);
                setState(Processor.STATE.TYPE.TERMINATED);
            } finally {
                // Runs on both paths, so the progress runner is always asked to stop once the
                // uploader thread finishes.
                _progressTracker.requestShutdown();
            }
        }).start();
    }

    /**
     * Registers every file to upload for progress tracking and starts the
     * runner that periodically reports the overall progress.
     */
    private void prepareProgressUpdater() {
        // Start by adding all the input assets as files to management
        if (getFile() != null) {
            // Registering each file at 0 makes its full size count in the total before any
            // progress is reported.
            this._uploadProgress.put(getFile().getFile(), 0L);
        }
        for (SourceVideoFile file : this.getSourceVideos()) {
            this._uploadProgress.put(file.getFile(), 0L);
        }
        TableOfContents toc = this.getTableOfContents();
        if (!toc.isEmpty()) {
            for (TableOfContents.Entry entry : toc.asList()) {
                // Only screenshots that are assets whose file exists are tracked.
                if (entry.getScreenshot() != null
                        && entry.getScreenshot() instanceof Asset
                        && ((Asset) entry.getScreenshot()).getFile().exists()) {
                    this._uploadProgress.put(((Asset) entry.getScreenshot()).getFile(), 0L);
                }
            }
        }
        for (Asset speakerFile : this.getSpeakerFiles()) {
            this._uploadProgress.put(speakerFile.getFile(), 0L);
        }

        // And now start the runner
        this._progressTracker.register(new Runner.Listener() {
            @Override
            public void onStart() {
                // Callbacks first receive 0 when the runner starts.
                Publisher.this._progressCallbacks.on(0d);
            }

            @Override
            public void onCycle() {
                // Each cycle stores the fraction on the processor state and sends it to every
                // callback.
                double progress = Publisher.this.calculateProgress();
                Publisher.this.getState().setProgress(progress);
                Publisher.this._progressCallbacks.on(progress);

                // Sleeping inside the cycle sets the reporting interval.
                Time.sleep(Publisher.this._progressTrackerTimeout.toMillis());
            }

            @Override
            public void onShutdown() {
                // Shutdown reports 1, whatever the last computed fraction was.
                Publisher.this._progressCallbacks.on(1d);
            }

            @Override
            public void onHalt() {

            }

            @Override
            public void onResume() {

            }
        });

        // The runner starts only after the listener is registered, so the first start callback is
        // not missed.
        this._progressTracker.requestStartup();
    }

    @Processor.Factory.Service(name = "cancel")
    public void cancel() {
        doCancel();
    }

    protected void doCancel() {
        // Before the uploader thread has started there is nothing to interrupt.
        if (_uploaderThread == null) {
            return;
        }

        // The default retryer does not retry an InterruptedException, so an interrupt that reaches
        // a retried call ends its retries.
        _uploaderThread.interrupt();
    }

    protected String getTitle() {
        return _title;
    }

    protected MediaAsset getFile() {
        try {
            // Never blocks: returns null until a primary media file has been received.
            return _file.isDone() ? _file.get() : null;
        } catch (InterruptedException exception) {
            throw new RuntimeException(exception.getMessage(), exception);
        } catch (ExecutionException exception) {
            throw new RuntimeException(exception.getMessage(), exception);
        }
    }

    protected List<SourceVideoFile> getSourceVideos() {
        // A snapshot, so later additions do not show up in a list the caller already holds.
        return ImmutableList.copyOf(_secondaryVideos);
    }

    protected List<String> getTags() {
        Map<String, Object> metadata = getMetadata();
        // The "tags" value is cast without checking; elements that are not strings fail only when
        // read.
        return metadata.containsKey("tags") ? (List<String>) metadata.get("tags") : Collections.EMPTY_LIST;
    }

    protected TableOfContents getTableOfContents() {
        return _tableOfContents;
    }

    protected List<Asset> getSpeakerFiles() {
        return ImmutableList.copyOf(_speakerFiles);
    }

    protected List<Link> getSpeakerLinks() {
        return ImmutableList.copyOf(_speakerLinks);
    }

    /**
     * Called on the uploader thread before the progress updater starts; empty by default.
     */
    protected void preupload() {}

    /**
     * Subclasses do the actual transfer here, reporting bytes through updateProgress; an exception
     * marks the publish as FAILED.
     */
    protected abstract void upload();

    /**
     * Called after upload returns normally; empty by default.
     */
    protected void postupload() {}

    protected Map<String, Object> getMetadata() {
        try {
            // Returns an empty map until metadata has arrived; the wrapper rejects changes from
            // callers.
            return Collections.unmodifiableMap(_metadata.isDone() ? _metadata.get() : Collections.<String, Object>emptyMap());
        } catch (InterruptedException exception) {
            throw new RuntimeException(exception.getMessage(), exception);
        } catch (ExecutionException exception) {
            throw new RuntimeException(exception.getMessage(), exception);
        }
    }

    /**
     * Calculate the progress of this publication based on the size of all the
     * files to upload and the progress that has been provided per file.
     */
    protected double calculateProgress() {
        // Example: files of 1000 and 3000 bytes with 500 and 1500 bytes uploaded give 2000 / 4000
        // = 0.5. A missing file has length 0, and no files at all give 0.
        long totalSize = 0l, totalUploaded = 0l;
        for (Map.Entry<File, Long> entry : this._uploadProgress.entrySet()) {
            totalSize += entry.getKey().length();
            totalUploaded += entry.getValue();
        }

        return totalSize > 0l ? ((double) totalUploaded / (double) totalSize) : 0d;
    }

    public void setRetryer(Retryer retryer) {
        // Replaces the memoized default, so the default retryer is never built if this is called
        // before getRetryer.
        this._retryer = Suppliers.ofInstance(retryer);
    }

    protected Retryer getRetryer() {
        // The first call builds the default retryer when no other retryer was set.
        return this._retryer.get();
    }

    public enum AuthenticationResult {
        FAIL, PASS, COULD_NOT_CONNECT
    }

    private static final class Metadata {

        public static final String TAGS = "tags";
        public static final String SOURCES = "sources";
    }

    public static final class Utils {

        /*
         * Checks whether the given URL can be reached, using a one minute timeout.
         */
        public static Either<Boolean> checkForConnectivity(String url) {
            // One minute is 60,000 ms, used for both the connect and read timeouts.
            return checkForConnectivity(url, (int) TimeUnit.MINUTES.toMillis(1));
        }

        public static Either<Boolean> checkForConnectivity(String url, int timeoutMillis) {
            boolean retval = false;
            Exception exception = null;
            String errorMessage = null;
            
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }
            
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(timeoutMillis);
                connection.setReadTimeout(timeoutMillis);
                
                // Any status below 400 counts as reachable; example: 302 gives true, 404 gives
                // false.
                retval = connection.getResponseCode() < 400; //400 -> Bad Request
                errorMessage = "Got HTTP status code [" + connection.getResponseCode() + "], message [" + connection.getResponseMessage() + "]";
                connection.disconnect();
            } catch (Exception ex) {
                // Connection errors, timeouts and malformed URLs all give false, with the
                // exception's message kept.
                exception = ex;
                errorMessage = exception.getLocalizedMessage();
                retval = false;
            }

            // Both paths set errorMessage, so it carries the status line when the server answered
            // and the exception message when it did not.
            return new Either<>(errorMessage, exception, retval);
        }
    }

}
