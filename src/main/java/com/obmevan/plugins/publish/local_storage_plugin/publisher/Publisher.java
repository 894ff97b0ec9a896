/*
 * Base for publishers that run a subclass's upload once on a dedicated thread after gathering
 * inputs into one shared input media package. Inputs arrive through setInputMediaPackage or
 * through OUTPUT events; publishing starts either from an explicit publish() call or once every
 * parent processor has terminated, and both paths go through the same CallOnce-wrapped doPublish.
 * doPublish marks the processor RUNNING, waits briefly for metadata and a primary video, and then
 * runs upload on a single-thread executor. After upload it sends the registered outputs, settles
 * the status and sets the state to TERMINATED. Progress reports extend the finish timeout while
 * the upload is under way.
 */
package com.obmevan.plugins.publish.local_storage_plugin.publisher;

import com.obmevan.plugins.publish.youtube_plugin.publisher.helpers.ParentStateTracker;
import com.obmevan.plugins.publish.youtube_plugin.publisher.helpers.PublishProgressTracker;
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

	/**
	 * One hour, which is 3,600,000 ms.
	 */
	private static final long DEFAULT_BASE_TIMEOUT = Duration.of(1L, ChronoUnit.HOURS).toMillis();

	//Table of content is managed within publisher
	private final TableOfContents _tableOfContents = new TableOfContents();

	@Processor.Inject.Logger
	private Logger _logger = Publisher.LOGGER;

	/**
	 * Can be null when the JVM has no default handler, which is why doPublish checks it before
	 * use.
	 */
	@Processor.Inject.ExceptionHandler
	private Thread.UncaughtExceptionHandler _exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

	@Processor.Inject.ThreadFactory
	private ThreadFactory _threadFactory = Executors.defaultThreadFactory();

	/**
	 * Collects the outputs this publisher registers during the upload
	 */
	@Processor.Inject.Output
	private ProcessorOutput _processorOutput = new ProcessorOutputMediaPackageAdapter(new SimpleMediaPackage());

	/**
	 * Stays null unless injected; doPublish sends outputs only when a dispatcher is present.
	 */
	@Processor.Inject.Dispatcher
	private Dispatcher _dispatcher;

	private final String _pluginID;
	/**
	 * Set by the upload task so that cancel can interrupt that thread; it stays null until the
	 * task starts.
	 */
	private Thread _uploaderThread;
	private final PublishProgressTracker _progressTracker = new PublishProgressTracker();

	private long _baseTimeout = DEFAULT_BASE_TIMEOUT;
	private long _timeout = _baseTimeout;

	/**
	 * A value of -1 means publishing has not started, and the timeout methods check for this.
	 */
	private long _publishStart = -1L;

	/**
	 * Built lazily on first use and then reused. It retries any exception except
	 * InterruptedException, so a cancel stops retrying, and it waits exponentially longer between
	 * attempts up to five minutes, giving up after 20 attempts.
	 */
	private Supplier<Retryer> _retryer = Suppliers.memoize(() -> RetryerBuilder.newBuilder()
		.withRetryListener(new RetryListener() {
			public <V> void onRetry(final Attempt<V> $attempt) {
				// Only failed attempts are logged; attempts that return a result are not.
				if($attempt.hasException()) _logger.log(
					Level.WARNING,
					"Attempt {0} failed due to a {1} (message={2})...",
					new Object[]{
						$attempt.getAttemptNumber(),
						$attempt.getExceptionCause().getClass().getName(),
						$attempt.getExceptionCause().getLocalizedMessage()
					}
				);
			}
		})
		.retryIfException($exception -> !($exception instanceof InterruptedException))
		.withWaitStrategy(WaitStrategies.exponentialWait(50L, 5L, TimeUnit.MINUTES))
		.withStopStrategy(StopStrategies.stopAfterAttempt(20))
		.build()
	);

	private final ParentStateTracker _parentStateTracker = new ParentStateTracker();
	private final SimpleMediaPackage _inputMediaPackage = new SimpleMediaPackage();

	/**
	 * Both publish() and onParentState use this wrapper, so doPublish is only ever reached through
	 * it.
	 */
	private final Callable<ListenableFuture<Map<String, Element>>> _publishCall = new CallOnce.Callables(this::doPublish);

	/**
	 * The default title is the creation time in milliseconds, and the table of contents is
	 * attached under "toc" before any input arrives.
	 */
	public Publisher(final String $pluginID) {
		_pluginID = $pluginID;
		_inputMediaPackage.setTitle(String.valueOf(System.currentTimeMillis()));
		_inputMediaPackage.attach("toc", _tableOfContents);
	}


	/**
	 * The timeout is the base plus the time elapsed since the start. For example, a 3,600,000 ms
	 * base at 600,000 ms after the start gives 4,200,000 ms. Before the start this does nothing.
	 */
	public void refreshTimeout() {
		if(_publishStart <= 0) return;
		_timeout = _baseTimeout + System.currentTimeMillis() - _publishStart;
	}

	/**
	 * Checked exceptions from the call are rethrown as RuntimeException, so callers need not
	 * declare them.
	 */
	public ListenableFuture<Map<String, Element>> publish() {
		try {
			return _publishCall.call();
		} catch(final Exception $exception) {
			throw new RuntimeException($exception);
		}
	}

	public String getPluginID() {
		return _pluginID;
	}

	public Processor.TYPE getType() {
		return Processor.TYPE.INTEGRATION;
	}

	/**
	 * The amount of time for this publisher to attempt to finish
	 */
	public long getFinishTimeout() {
		return _timeout;
	}

	public void setInputMediaPackage(final MediaPackage $mediaPackage) {
			// Keeps the current title and ID when the incoming package has none, and adds its
			// outputs to the existing input package.
			_inputMediaPackage.setTitle(MoreObjects.firstNonNull($mediaPackage.getTitle(), _inputMediaPackage.getTitle()));
			// The ID is only replaced when the incoming package has one.
			if($mediaPackage.getID() != null) _inputMediaPackage.setID($mediaPackage.getID());
			final MediaPackageOutputCollector outputCollector = new MediaPackageOutputCollector(_inputMediaPackage);
			for(final MediaPackage.Output output : $mediaPackage.getOutputs().values()) {
				outputCollector.addElement(output.getElement());
			}
	}

	/**
	 * Before publishing starts, this also resets the current timeout; after the start, the new
	 * base applies only from the next refreshTimeout.
	 */
	protected void setBaseTimeout(final long $timeout) {
		_baseTimeout = $timeout;
		if(_publishStart <= 0) _timeout = $timeout;
	}

	@Processor.Subscribe(event = "start")
	public final void onStart(final Event $event) {
		// Any start event that arrives after the NEW state is ignored.
		if(getState().getType() != Processor.STATE.TYPE.NEW) return;
		setState(Processor.STATE.TYPE.STARTING);
	}

	@Processor.Subscribe(event = "state")
	public final void onParentState(final Event<Processor.STATE> $event) throws Exception {
		// Every state event updates the tracker, but publishing begins only when all parents are
		// terminated.
		_parentStateTracker.update($event);
		//TODO this should be in parent state tracker
		if(!_parentStateTracker.areParentsTerminated()) return;
		publish();
	}

	@Processor.Subscribe(event = "OUTPUT", type = OutputMessage.class)
	public final void onOutput(final Event<OutputMessage> $event) {
		final OutputMessage data = $event.getBody();
		final StringMimeType output = data.getContent();
		final MediaPackageOutputCollector outputCollector = new MediaPackageOutputCollector(_inputMediaPackage);
		// One OUTPUT message can hold several elements, and each is merged into the shared input
		// package.
		for(final Element element : Element.Factory.from(output).asSet()) {
			outputCollector.addElement(element);
		}
	}

	/**
	 * A helper hook for injecting publish progress directly
	 *
	 * @param $file
	 * @param $totalUploaded
	 */
	protected void updateProgress(final File $file, final long $totalUploaded) {
		// Each progress report also pushes the finish timeout out.
		this.refreshTimeout();
		_progressTracker.updateProgress($file, $totalUploaded);
	}

	protected MediaPackage getInputMediaPackage() {
		return _inputMediaPackage;
	}

	/**
	 * Outputs collect in _processorOutput and are sent and returned once upload finishes.
	 */
	protected void registerOutput(final String $key, final Element $output) {
		//TODO do we want to null/empty check here?
		_processorOutput.register($key, $output);
	}

	protected ListenableFuture<Map<String, Element>> doPublish() throws Exception {
		// RUNNING is set on the caller's thread, before the waits below.
		setState(Processor.STATE.TYPE.RUNNING);

		//
		// Set base timeout
		//
		_publishStart = System.currentTimeMillis();

		//
		// Wait on parent processors
		//
		if(!waitForMetadata(Duration.of(5, ChronoUnit.SECONDS))) {
			_logger.warning("Did not receive metadata; publishing without any metadata");
		}
		if(!waitForPrimaryVideoFile(Duration.of(5, ChronoUnit.SECONDS))) {
			_logger.warning("Did not receive media file; publishing without media!");
		}

		//
		// Ensure all upload is on the same thread
		//
		final ListeningExecutorService executor = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor(_threadFactory));
		// The single-thread executor keeps the whole upload, including any retries, on one thread
		// built by the injected thread factory.
		return executor.submit(() -> {
			try {
				// Recorded so that doCancel can interrupt this thread.
				_uploaderThread = Thread.currentThread();
				_logger.log(Level.INFO, "Preparing to upload media package [{0}]", _inputMediaPackage.getTitle());
				_logger.log(Level.INFO, "Input media package contains as follows:");
				_inputMediaPackage.getOutputs().forEach(($key, $value) -> _logger.log(Level.INFO, " - {0}: {1}", new Object[]{
					$key,
					logElement($value.getElement())
				}));

				//
				// Upload
				//
				_progressTracker.start(_inputMediaPackage, $progress -> getState().setProgress($progress));
				upload();

				//
				// Mark self as OK and terminate
				//
				if(_dispatcher != null) _dispatcher.send("OUTPUT", _processorOutput.getRegisteredOutputs());
				// A status already set by the subclass, such as FAILED, is kept; SUCCEEDED is only
				// set when the status is still UNDETERMINED.
				if(getStatus().getType() == Processor.STATUS.TYPE.UNDETERMINED) setStatus(Processor.STATUS.TYPE.SUCCEEDED);
				setState(Processor.STATE.TYPE.TERMINATED);
				return _processorOutput.getRegisteredOutputs();
			} catch(final Exception $exception) {
				// On failure, the exception goes to the handler, the status becomes FAILED with
				// the exception attached, and the state becomes TERMINATED; the rethrow makes the
				// returned future fail.
				if(_exceptionHandler != null) _exceptionHandler.uncaughtException(Thread.currentThread(), $exception);
				setStatus(Processor.STATUS.TYPE.FAILED);
				getStatus().setException($exception);
				_logger.log(Level.SEVERE, "Problem with publishing " + _inputMediaPackage.getTitle() + " " + $exception.getLocalizedMessage(), $exception);
				setState(Processor.STATE.TYPE.TERMINATED);
				throw $exception;
			} finally {
				// Progress tracking stops whether the upload succeeds or fails, and the executor's
				// thread ends with this task.
				_progressTracker.stop();
				executor.shutdown();
			}
		});
	}

	/**
	 * Polls the shared input package, so a primary video delivered by onOutput during the wait
	 * counts.
	 */
	private boolean waitForPrimaryVideoFile(final Duration $duration) throws Exception {
		final MediaPackageOutputFinder finder = new MediaPackageOutputFinder(_inputMediaPackage);
		return TimeUtils.waitUntilCondition($duration, () -> finder.getPrimaryVideo().isPresent());
	}

	private boolean waitForMetadata(final Duration $duration) throws Exception {
		final MediaPackageOutputFinder finder = new MediaPackageOutputFinder(_inputMediaPackage);
		return TimeUtils.waitUntilCondition($duration, () -> !finder.getAllMetadata().isEmpty());
	}

	@Processor.Factory.Service(name = "cancel")
	public void cancel() {
		doCancel();
	}

	protected void doCancel() {
		if(_uploaderThread == null) return;
		_uploaderThread.interrupt();
	}

	protected abstract void upload();

	/**
	 * Sets the retry strategy for this publisher.
	 *
	 * @param $retryer
	 */
	public void setRetryer(final Retryer $retryer) {
		// Replaces the lazily built default retryer for all later getRetryer calls.
		_retryer = Suppliers.ofInstance($retryer);
	}

	protected Retryer getRetryer() {
		return _retryer.get();
	}

	private static String logElement(final Element $element) {
		// A table of contents is summarised by its slide count instead of its full content.
		if($element instanceof TableOfContents) {
			return String.format("<TableOfContents object, %s slides>", ((TableOfContents)$element).asList().size());
		}
		return $element.to("").getContent();
	}
}
