/*
 * Abstract base for a processor that uploads a media package; subclasses supply upload(). Input
 * elements arrive through setInputMediaPackage or through "OUTPUT" events, and both merge into a
 * single internal package that also carries a table of contents. Publishing starts when publish()
 * is called directly or when every parent reports termination. doPublish waits briefly for
 * metadata and a primary video, then runs upload() on its own thread, records success or failure,
 * and returns the outputs that subclasses registered through registerOutput. The finish timeout
 * grows with each progress report, so a long upload is not cut off while it is still making
 * progress.
 */
package com.obmevan.plugins.publish.youtube_plugin.publisher;

import static com.google.common.base.MoreObjects.firstNonNull;
import static java.util.logging.Level.WARNING;

import com.obmevan.plugins.publish.youtube_plugin.publisher.helpers.ParentStateTracker;
import com.obmevan.plugins.publish.youtube_plugin.publisher.helpers.PublishProgressTracker;
import com.obmevan.plugins.publish.youtube_plugin.publisher.helpers.mediapackage.MediaPackageOutputCollector;
import com.obmevan.plugins.publish.youtube_plugin.publisher.helpers.mediapackage.MediaPackageOutputFinder;
import com.obmevan.plugins.publish.youtube_plugin.publisher.helpers.mediapackage.ProcessorOutputMediaPackageAdapter;
import com.obmevan.plugins.publish.youtube_plugin.publisher.utils.TimeUtils;
import com.obmevan.plugins.publish.youtube_plugin.publisher.vos.SimpleMediaPackage;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.Processor.Factory.Service;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.TableOfContents;
import com.obmevan.share.processor.data_provider.media_package.MediaPackage;
import com.obmevan.share.processor.data_provider.media_package.MediaPackage.Output;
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
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;
import java.lang.Thread.UncaughtExceptionHandler;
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

	/**
	 * One hour, in milliseconds, allowed beyond the time already spent publishing.
	 */
	private static final long DEFAULT_BASE_TIMEOUT = Duration.of(1, ChronoUnit.HOURS).toMillis();

	private final TableOfContents _tableOfContents = new TableOfContents();

	@Default.Inject.Logger
	private Logger _logger = LOGGER;

	@Default.Inject.ExceptionHandler
	private UncaughtExceptionHandler _exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

	@Default.Inject.ThreadFactory
	private ThreadFactory _threadFactory = Executors.defaultThreadFactory();

	@Default.Inject.Output
	private ProcessorOutput _processorOutput = new ProcessorOutputMediaPackageAdapter(new SimpleMediaPackage());

	@Default.Inject.Dispatcher
	private Dispatcher _dispatcher;


	private final String _pluginID;
	private Thread _uploaderThread;
	private final PublishProgressTracker _progressTracker = new PublishProgressTracker();

	private long _baseTimeout = DEFAULT_BASE_TIMEOUT;
	private long _timeout = _baseTimeout;
	/**
	 * Stays -1 until doPublish starts; refreshTimeout and setBaseTimeout check it to tell whether
	 * publishing has begun.
	 */
	private long _publishStart = -1;


	// Retries any failure except an interruption, backing off exponentially
	private Supplier<Retryer> _retryer = Suppliers.memoize(() -> {
		// Built lazily on the first getRetryer call and reused after that, unless setRetryer
		// replaces it. With a 50 ms multiplier the waits are about 100, 200, 400 ms and so on,
		// capped at 5 minutes, and the retryer gives up after the 20th attempt. The retryer is
		// only handed to subclasses; this class does not call it.
		return RetryerBuilder.newBuilder()
		                     .withRetryListener(new RetryListener() {
			                         @Override
			                         public <V> void onRetry(Attempt<V> attempt) {
				                         if (attempt.hasException()) {
					                         _logger.log(WARNING, "Attempt {0} failed due to a {1} (message={2})...",
					                                     new Object[]{attempt.getAttemptNumber(),
					                                     attempt.getExceptionCause().getClass().getName(),
					                                     attempt.getExceptionCause().getLocalizedMessage()});
				                         }
			                         }
		                         })
		                     .retryIfException(exception -> !(exception instanceof InterruptedException))
		                     .withWaitStrategy(WaitStrategies.exponentialWait(50L, 5L, TimeUnit.MINUTES))
		                     .withStopStrategy(StopStrategies.stopAfterAttempt(20))
		                     .build();
	});

	private final ParentStateTracker _parentStateTracker = new ParentStateTracker();


	private final SimpleMediaPackage _inputMediaPackage = new SimpleMediaPackage();

	public Publisher(String pluginID) {
		_pluginID = pluginID;

		// The current time in milliseconds serves as the title until an input package supplies
		// one.
		_inputMediaPackage.setTitle(String.valueOf(System.currentTimeMillis()));
		_inputMediaPackage.attach("toc", _tableOfContents);

	}

	/**
	 * Extends the deadline to the base plus the time elapsed so far: a one-hour base checked 30
	 * minutes into publishing gives 1.5 hours. Before publishing starts, nothing changes.
	 */
	public void refreshTimeout() {
		if (_publishStart <= 0) {
			return;
		} else {
			_timeout = _baseTimeout + (System.currentTimeMillis() - _publishStart);
		}
	}
	/**
	 * Checked exceptions from the publish call are rethrown wrapped in a RuntimeException. Both
	 * main and onParentState call this method.
	 */
	public ListenableFuture<Map<String, Element>> publish() {
		try {
			return _publishCall.call();
		} catch (Exception exception) {
			throw new RuntimeException(exception);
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

	/**
	 * Keeps the existing title when the incoming package has none. Elements are merged through the
	 * collector, not by replacing the package, so the table of contents attached in the
	 * constructor stays.
	 */
	public void setInputMediaPackage(MediaPackage mediaPackage) {
		_inputMediaPackage.setTitle(firstNonNull(mediaPackage.getTitle(), _inputMediaPackage.getTitle()));
		MediaPackageOutputCollector collector = new MediaPackageOutputCollector(_inputMediaPackage);
		for (Output output : mediaPackage.getOutputs().values()) {
			collector.addElement(output.getElement());
		}
	}

	/**
	 * Before publishing, the timeout follows the new base at once. After publishing has started,
	 * the base only takes effect at the next refreshTimeout.
	 */
	protected void setBaseTimeout(long timeout) {
		this._baseTimeout = timeout;
		if (_publishStart <= 0) {
			_timeout = timeout;
		}
	}
	@Subscribe(event = "start")
	public final void onStart(Event event) {
		// Only a NEW processor moves to STARTING, so repeated start events do nothing.
		if (getState().getType() != STATE.TYPE.NEW) {
			return;
		}
		setState(STATE.TYPE.STARTING);
	}
	@Subscribe(event = "state")
	public final void onParentState(Event<STATE> event) throws Exception {
		_parentStateTracker.update(event);
		// Publishing begins as soon as the tracker sees all parents terminated; every further
		// state event that finds them terminated calls publish again.
		if (_parentStateTracker.areParentsTerminated()) {
			publish();
		}
	}

	@Subscribe(event = "OUTPUT", type = OutputMessage.class)
	public final void onOutput(Event<OutputMessage> event) {
		OutputMessage data = event.getBody();
		StringMimeType output = data.getContent();

		MediaPackageOutputCollector collector = new MediaPackageOutputCollector(_inputMediaPackage);
		// The message content is turned into elements and merged the same way as in
		// setInputMediaPackage. Then the updated package is added to the progress tracker.
		for (Element element : Element.Factory.from(output).asSet()) {
			collector.addElement(element);
		}

		_progressTracker.add(_inputMediaPackage);
	}



	/**
	 * The deadline is refreshed first, so each progress report pushes the finish timeout out.
	 */
	protected void updateProgress(File file, long totalUploaded) {
		refreshTimeout();
		_progressTracker.updateProgress(file, totalUploaded);
	}

	protected MediaPackage getInputMediaPackage() {
		return _inputMediaPackage;
	}

	protected PublishProgressTracker getProgressTracker() {
		return _progressTracker;
	}

	protected void registerOutput(String key, Element output) {
		_processorOutput.register(key, output);
	}

	/**
	 * Tracker progress is written into the processor state, which is the progress main's state
	 * observer logs.
	 */
	protected void startProgressTracker() {
		_progressTracker.start(_inputMediaPackage, progress -> {
			getState().setProgress(progress);
		});
	}

	@SuppressWarnings({"squid:MethodCyclomaticComplexity", "squid:S1143"})
	protected ListenableFuture<Map<String, Element>> doPublish() throws Exception {
		setState(STATE.TYPE.RUNNING);
		_publishStart = System.currentTimeMillis();

		if (!waitForMetadata(Duration.of(5, ChronoUnit.SECONDS))) {
			_logger.warning("Did not receive metadata; publishing without any metadata");
		}
		if (!waitForPrimaryVideoFile(Duration.of(5, ChronoUnit.SECONDS))) {
			_logger.warning("Did not receive media file; publishing without media!");
		}

		ListeningExecutorService executor = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor(_threadFactory));
		return executor.submit(() -> {
            try {
                // Recorded so that cancel can interrupt this thread.
                _uploaderThread = Thread.currentThread();
                _logger.log(Level.INFO, "Preparing to upload media package [{0}]", _inputMediaPackage.getTitle());

                _logger.log(Level.INFO, "Input media package contains as follows:");
                _inputMediaPackage.getOutputs().forEach((key, value) -> {
                    _logger.log(Level.INFO, " - {0}: {1}", new Object[]{key, logElement(value.getElement())});
                });

                startProgressTracker();
                upload();

                if (_dispatcher != null) {
                    _dispatcher.send("OUTPUT", _processorOutput.getRegisteredOutputs());
                }
                // A status that upload set for itself is left alone; only UNDETERMINED becomes
                // SUCCEEDED.
                if (getStatus().getType() == Processor.STATUS.TYPE.UNDETERMINED) {
                    setStatus(Processor.STATUS.TYPE.SUCCEEDED);
                }
                setState(STATE.TYPE.TERMINATED);
                return _processorOutput.getRegisteredOutputs();
            } catch (Exception exception) {
                if (_exceptionHandler != null) {
                    _exceptionHandler.uncaughtException(Thread.currentThread(), exception);
                }
                setStatus(STATUS.TYPE.FAILED);
                getStatus().setException(exception);
                _logger.log(Level.SEVERE, "Problem with publishing " + _inputMediaPackage.getTitle() + " " + exception.getLocalizedMessage(), exception);
                setState(STATE.TYPE.TERMINATED);
                throw exception;
            } finally {
                // The tracker stops on both success and failure, and the executor's thread ends with
                // this task.
                _progressTracker.stop();
                executor.shutdown();
            }
		});
	}

	/**
	 * Polls the package until a primary video is found or the time runs out, and returns whether
	 * it was found.
	 */
	private boolean waitForPrimaryVideoFile(Duration duration) throws Exception {
		MediaPackageOutputFinder finder = new MediaPackageOutputFinder(_inputMediaPackage);
		return TimeUtils.waitUntilCondition(duration, () -> finder.getPrimaryVideo().isPresent());
	}

	private boolean waitForMetadata(Duration duration) throws Exception {
		MediaPackageOutputFinder finder = new MediaPackageOutputFinder(_inputMediaPackage);
		return TimeUtils.waitUntilCondition(duration, () -> !finder.getAllMetadata().isEmpty());
	}

	@Service(name = "cancel")
	public void cancel() {
		doCancel();
	}
	/**
	 * Does nothing if the upload thread has not started yet. Otherwise it interrupts that thread,
	 * and because the retryer does not retry an InterruptedException, such an exception ends its
	 * retries.
	 */
	protected void doCancel() {
		if (_uploaderThread == null) {
			return;
		}
		_uploaderThread.interrupt();
	}

	protected abstract void upload();

	/**
	 * The call that publish() goes through; it wraps doPublish.
	 */
	private final Callable<ListenableFuture<Map<String, Element>>> _publishCall = new CallOnce.Callables<>(() -> {
		return doPublish();
	});

	/**
	 * Replaces the lazily built default with the given retryer.
	 */
	public void setRetryer(Retryer retryer) {
		_retryer = Suppliers.ofInstance(retryer);
	}
	protected Retryer getRetryer() {
		return _retryer.get();
	}



	/**
	 * A table of contents is logged as its slide count rather than its full content.
	 */
	private static String logElement(Element element) {
		if (element instanceof TableOfContents) {
			return String.format("<TableOfContents object, %s slides>", ((TableOfContents)element).asList().size());
		}
		return element.to("").getContent();
	}

}
