/*
 * Abstract base for publishing processors that collects an input media package, then runs a
 * subclass's upload() on a background thread. Elements arrive through setInputMediaPackage and
 * "OUTPUT" events, and publishing starts either from publish() or once every parent processor
 * reports a terminated state. doPublish moves the state to RUNNING and waits briefly for metadata
 * and a primary video. On the executor it then logs the package, starts progress tracking and
 * calls upload(), dispatches the registered outputs, sets status and TERMINATED, and returns the
 * outputs through the future. Subclasses report through updateProgress, which also extends the
 * finish timeout, and through registerOutput, and retry their work with getRetryer.
 */
package com.obmevan.plugins.publish.box_plugin.publisher;

import com.obmevan.plugins.publish.box_plugin.publisher.helpers.ParentStateTracker;
import com.obmevan.plugins.publish.box_plugin.publisher.helpers.PublishProgressTracker;
import com.obmevan.plugins.publish.youtube_plugin.publisher.helpers.mediapackage.MediaPackageOutputCollector;
import com.obmevan.plugins.publish.youtube_plugin.publisher.helpers.mediapackage.MediaPackageOutputFinder;
import com.obmevan.plugins.publish.youtube_plugin.publisher.helpers.mediapackage.ProcessorOutputMediaPackageAdapter;
import com.obmevan.plugins.publish.youtube_plugin.publisher.utils.TimeUtils;
import com.obmevan.plugins.publish.youtube_plugin.publisher.vos.SimpleMediaPackage;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.TableOfContents;
import com.obmevan.share.processor.data_provider.media_package.MediaPackage;
import com.obmevan.share.processor.data_provider.messages.OutputMessage;
import com.obmevan.share.processor.event.Dispatcher;
import com.obmevan.share.processor.event.Event;
import com.obmevan.share.processor.output.ProcessorOutput;
import com.obmevan.share.utils.data_structures.CallOnce;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.github.rholder.retry.Attempt;
import com.github.rholder.retry.RetryListener;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;
import com.google.common.base.MoreObjects;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class Publisher extends Processor.Default<Object, Object> {
    private static final long DEFAULT_BASE_TIMEOUT = Duration.of(1, ChronoUnit.HOURS).toMillis();
    /**
     * Attached under "toc" in the constructor, so the input package carries the table of contents
     * from the start.
     */
    private final TableOfContents _tableOfContents = new TableOfContents();
    /**
     * The initial values of the annotated fields serve as defaults; _dispatcher has none and stays
     * null unless set, which doPublish checks before sending.
     */
    @Inject.Logger
    private Logger _logger = LOGGER;
    @Inject.ExceptionHandler
    private Thread.UncaughtExceptionHandler _exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    @Inject.ThreadFactory
    private ThreadFactory _threadFactory = Executors.defaultThreadFactory();
    @Inject.Output
    private ProcessorOutput _processorOutput = new ProcessorOutputMediaPackageAdapter(new SimpleMediaPackage());
    @Inject.Dispatcher
    private Dispatcher _dispatcher;
    private final String _pluginID;
    /**
     * Volatile because it is written on the upload thread and read by cancel() from another
     * thread.
     */
    private volatile Thread _uploaderThread;
    private final PublishProgressTracker _progressTracker = new PublishProgressTracker();
    private long _baseTimeout = DEFAULT_BASE_TIMEOUT;
    private long _timeout = _baseTimeout;
    /**
     * -1 means publishing has not begun; refreshTimeout and setBaseTimeout check it before
     * touching _timeout.
     */
    private long _publishStart = -1L;
    /**
     * Built lazily on first getRetryer() and then reused. Any exception except
     * InterruptedException is retried, so an interrupt from cancel() stops the retries. Waits grow
     * exponentially from a 50 ms multiplier up to a 5-minute cap, with at most 20 attempts.
     */
    private Supplier<Retryer> _retryer = Suppliers.memoize(() -> RetryerBuilder.<Boolean>newBuilder()
            .withRetryListener(new RetryListener() {
                @Override
                public <V> void onRetry(Attempt<V> $attempt) {
                    // The listener runs after every attempt, successful ones included, so only
                    // failed attempts are logged.
                    if ($attempt.hasException()) {
                        _logger.log(Level.WARNING, "Attempt {0} failed due to a {1} (message={2})...", new Object[]{$attempt.getAttemptNumber(), $attempt.getExceptionCause().getClass().getName(), $attempt.getExceptionCause().getLocalizedMessage()});
                    }
                }
            })
            .retryIfException(throwable -> !(throwable instanceof InterruptedException))
            .withWaitStrategy(WaitStrategies.exponentialWait(50L, 5L, TimeUnit.MINUTES))
            .withStopStrategy(StopStrategies.stopAfterAttempt(20))
            .build()
    );
    private final ParentStateTracker _parentStateTracker = new ParentStateTracker();
    private final SimpleMediaPackage _inputMediaPackage = new SimpleMediaPackage();
    private final Callable<ListenableFuture<Map<String, Element>>> _publishCall = new CallOnce.Callables(() -> doPublish());

    public Publisher(String $pluginID) {
        _pluginID = $pluginID;
        // The default title is the construction time in milliseconds; setInputMediaPackage keeps
        // it when the incoming package has no title.
        _inputMediaPackage.setTitle(String.valueOf(System.currentTimeMillis()));
        _inputMediaPackage.attach("toc", _tableOfContents);
    }

    public void refreshTimeout() {
        if (_publishStart <= 0) {
            return;
        }
        // Example: with a one-hour base and a publish started 20 minutes ago, the timeout becomes
        // 1 h 20 min, so each refresh leaves a full base window from now.
        _timeout = _baseTimeout + (System.currentTimeMillis() - _publishStart);
    }

    public ListenableFuture<Map<String, Element>> publish() {
        try {
            return _publishCall.call();
        }
        catch (Exception $exception) {
            // Checked exceptions from the wrapped call are rethrown unchecked, so callers of
            // publish() need not declare them.
            throw new RuntimeException($exception);
        }
    }

    @Override
    public String getPluginID() {
        return _pluginID;
    }

    @Override
    public TYPE getType() {
        return TYPE.INTEGRATION;
    }

    @Override
    public long getFinishTimeout() {
        return _timeout;
    }

    public void setInputMediaPackage(MediaPackage $mediaPackage) {
        // The title changes only when the incoming one is non-null; outputs are added to the
        // existing internal package, which keeps the "toc" attachment.
        _inputMediaPackage.setTitle(MoreObjects.firstNonNull($mediaPackage.getTitle(), _inputMediaPackage.getTitle()));
        MediaPackageOutputCollector collector = new MediaPackageOutputCollector(_inputMediaPackage);

        for (MediaPackage.Output output : $mediaPackage.getOutputs().values()) {
            collector.addElement(output.getElement());
        }
    }

    @SuppressWarnings("SameParameterValue")
    protected void setBaseTimeout(long $timeout) {
        _baseTimeout = $timeout;
        // Before publishing starts, the current timeout follows the base; afterwards only the base
        // changes and takes effect at the next refreshTimeout().
        if (_publishStart <= 0L) {
            _timeout = $timeout;
        }
    }

    @Subscribe(event = "start")
    public final void onStart(@SuppressWarnings("UnusedParameters") Event $event) {
        // Only a NEW processor moves to STARTING; repeated start events are ignored.
        if (getState().getType() != STATE.TYPE.NEW) {
            return;
        }
        setState(STATE.TYPE.STARTING);
    }

    @Subscribe(event = "state")
    public final void onParentState(Event<STATE> $event) throws Exception {
        _parentStateTracker.update($event);
        // Checked on every parent state event, so publish() can be called again on later events;
        // those calls go through the same _publishCall.
        if (_parentStateTracker.areParentsTerminated()) {
            publish();
        }
    }

    @SuppressWarnings("UnusedParameters")
    @Subscribe(event = "OUTPUT", type = OutputMessage.class)
    public final void onOutput(Event<OutputMessage> $event) {
        OutputMessage data = $event.getBody();
        StringMimeType output = data.getContent();
        MediaPackageOutputCollector collector = new MediaPackageOutputCollector(_inputMediaPackage);

        for (Element element : Element.Factory.from(output).asSet()) {
            collector.addElement(element);
        }
    }

    protected void updateProgress(File $file, long $totalUploaded) {
        // The timeout is refreshed first, so steady upload progress keeps extending the finish
        // timeout.
        refreshTimeout();
        _progressTracker.updateProgress($file, $totalUploaded);
    }

    protected MediaPackage getInputMediaPackage() {
        return _inputMediaPackage;
    }

    protected void registerOutput(String $key, Element $output) {
        _processorOutput.register($key, $output);
    }

    /**
     * Both waits run on the caller's thread before the executor starts, taking up to about ten
     * seconds together; publishing goes ahead even if either wait fails.
     */
    protected ListenableFuture<Map<String, Element>> doPublish() throws Exception {
        setState(STATE.TYPE.RUNNING);
        _publishStart = System.currentTimeMillis();
        if (!waitForMetadata(Duration.of(5L, ChronoUnit.SECONDS))) {
            _logger.warning("Did not receive metadata; publishing without any metadata");
        }
        if (!waitForPrimaryVideoFile(Duration.of(5L, ChronoUnit.SECONDS))) {
            _logger.warning("Did not receive media file; publishing without media!");
        }
        // A fresh single-thread executor is made for each publish, and it is shut down when its task ends.
        ListeningExecutorService executor = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor(_threadFactory));
        return executor.submit(() -> {
            try {
                // Recorded so doCancel() can interrupt the thread running upload().
                _uploaderThread = Thread.currentThread();
                _logger.log(Level.INFO, "Preparing to upload media package [{0}]", _inputMediaPackage.getTitle());
                _logger.log(Level.INFO, "Input media package contains as follows:");
                _inputMediaPackage.getOutputs().forEach(($key, $value) -> _logger.log(Level.INFO, " - {0}: {1}", new Object[] { $key, logElement($value.getElement()) }));
                // Progress from the tracker is forwarded to the state's progress value.
                _progressTracker.start(_inputMediaPackage, $progress -> getState().setProgress($progress));
                upload();
                if (_dispatcher != null) {
                    // Registered outputs are sent as an "OUTPUT" event before the state reaches
                    // TERMINATED.
                    _dispatcher.send("OUTPUT", _processorOutput.getRegisteredOutputs());
                }
                // Only an UNDETERMINED status becomes SUCCEEDED, so a status set during upload()
                // is kept.
                if (getStatus().getType() == STATUS.TYPE.UNDETERMINED) {
                    setStatus(STATUS.TYPE.SUCCEEDED);
                }
                setState(STATE.TYPE.TERMINATED);
                return _processorOutput.getRegisteredOutputs();
            }
            catch (Exception $exception) {
                // The handler is told first; the exception is then rethrown so the returned future
                // fails with it.
                if (_exceptionHandler != null) {
                    _exceptionHandler.uncaughtException(Thread.currentThread(), $exception);
                }
                setStatus(STATUS.TYPE.FAILED);
                getStatus().setException($exception);
                _logger.log(Level.SEVERE, "Problem with publishing " + _inputMediaPackage.getTitle() + " " + $exception.getLocalizedMessage(), $exception);
                setState(STATE.TYPE.TERMINATED);
                throw $exception;
            }
            finally {
                // Runs on both success and failure, so progress reporting always stops and the
                // executor's thread ends with this task.
                _progressTracker.stop();
                executor.shutdown();
            }
        });
    }

    /**
     * Polls the input package through TimeUtils for up to the given duration; doPublish treats
     * false as "no primary video".
     */
    private boolean waitForPrimaryVideoFile(Duration $duration) throws Exception {
        MediaPackageOutputFinder finder = new MediaPackageOutputFinder(_inputMediaPackage);
        return TimeUtils.waitUntilCondition($duration, () -> finder.getPrimaryVideo().isPresent());
    }

    private boolean waitForMetadata(Duration $duration) throws Exception {
        MediaPackageOutputFinder finder = new MediaPackageOutputFinder(_inputMediaPackage);
        return TimeUtils.waitUntilCondition($duration, () -> !finder.getAllMetadata().isEmpty());
    }

    @Factory.Service(name = "cancel")
    @SuppressWarnings("unused")
    public void cancel() {
        doCancel();
    }

    protected void doCancel() {
        // Has no effect before the upload task has begun; the interrupt only matters if upload()
        // or the retryer reacts to it.
        if (_uploaderThread == null) {
            return;
        }
        _uploaderThread.interrupt();
    }

    protected abstract void upload();

    public void setRetryer(Retryer $retryer) {
        // Replaces the memoized default retryer; a later getRetryer() returns this instance.
        _retryer = Suppliers.ofInstance($retryer);
    }

    protected Retryer getRetryer() {
        return _retryer.get();
    }

    private static String logElement(Element $element) {
        // A table of contents is logged as its slide count instead of its full content.
        if ($element instanceof TableOfContents) {
            return String.format("<TableOfContents object, %s slides>", ((TableOfContents) $element).asList().size());
        }
        return $element.to("").getContent();
    }
}
