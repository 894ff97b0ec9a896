/*
 * Downloads one or more source assets on a single background thread. When a downloaded asset is
 * JSON, it also fetches the screenshots of its scene changes and tables of contents into
 * per-element folders under the working directory. onRegister must run before onStart: it builds
 * the executor and the downloader, whose callback records per-job progress, registers each target
 * asset as an output and moves the processor to RUNNING. onStart launches a tracker that publishes
 * average progress and submits one job per source asset. Each job's listener sends an OUTPUT
 * message or stores the exception, and the completion that brings the count up to the number of
 * sources shuts down and sets the final status.
 */
package com.obmevan.plugins.asset_downloader;

import com.obmevan.cattura_commons.utilities.StringUtilities;
import com.obmevan.cattura_commons.vos.concurrent.Runner;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.elements.RemoteAsset;
import com.obmevan.share.processor.data_provider.elements.SceneChange;
import com.obmevan.share.processor.data_provider.elements.TableOfContents;
import com.obmevan.share.processor.data_provider.messages.OutputMessage;
import com.obmevan.share.processor.event.Dispatcher;
import com.obmevan.share.processor.output.ProcessorOutput;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.utils.time.Clock;
import com.obmevan.share.utils.time.Time;
import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.Files;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import jodd.io.FileNameUtil;

public class AssetDownloaderProcessor extends Processor.Default<Asset, Asset>
{
	@Processor.Inject.WorkingDirectory
	private File _workingDir;

	@Processor.Inject.Logger
	private Logger _logger;

	@Processor.Inject.Clock
	private Clock.Pausable _clock;

	@Processor.Inject.Dispatcher
	private Dispatcher _dispatcher;

	@Processor.Inject.ExceptionHandler
	private Thread.UncaughtExceptionHandler _handler;

	@Processor.Inject.ParentProcessors
	private List<Processor> _parents;

	@Processor.Inject.ThreadFactory
	private ThreadFactory _threadFactory = Executors.defaultThreadFactory();

	@Processor.Inject.Output
	private ProcessorOutput _processorOutput;

	private final Element.Serializer _serializer = new Element.Serializer.Default();

	/**
	 * Stays null when built from a RemoteAsset alone; it is passed to every downloadAsset call,
	 * including screenshot downloads.
	 */
	private String _baseSourceURL;
	/**
	 * Its size is the number of completed jobs that ends the processor, so sources added after
	 * onStart raise that target without getting a job.
	 */
	private Set<Element> _sourceAssets = Sets.newConcurrentHashSet();

	private ListeningExecutorService _executor;
	private AssetDownloader _downloader;
	private Set<ListenableFuture<Asset>> _downloadJobs = Sets.newConcurrentHashSet();
	private AtomicInteger _numberOfCompletedJobs = new AtomicInteger(0);
	/**
	 * Filled by job listeners, which run on the single-thread executor and so add one at a time;
	 * the first entry becomes the status exception.
	 */
	private List<Exception> _exceptions = Lists.newArrayList();
	/**
	 * Keyed by element ID, or by file name when the asset has no ID; getTotalProgress averages the
	 * values.
	 */
	private Map<String, Double> _jobProgress = Maps.newConcurrentMap();
	private Runner _progressTracker = new Runner.Atomic(this.getClass().getSimpleName() + " progress tracker", true);
	private Time.VO.Duration _progressTrackerTimeout = Time.VO.Duration.of(3, TimeUnit.SECONDS);

	/**
	 * Read only in onRegister, so setCache must be called before registration to have any effect.
	 */
	private File _cache;

	public AssetDownloaderProcessor(final RemoteAsset sourceAsset)
	{
		super(AssetDownloaderPlugin.NAME, Processor.TYPE.READ);
		_sourceAssets.add(sourceAsset);
	}

	public AssetDownloaderProcessor(final String baseSourceURL)
	{
		super(AssetDownloaderPlugin.NAME, Processor.TYPE.READ);
		_baseSourceURL = baseSourceURL;
	}

	public AssetDownloaderProcessor(final String baseSourceURL, final Asset sourceAsset)
	{
		this(baseSourceURL);
		_sourceAssets.add(sourceAsset);
	}

	@Processor.Factory.Service
	public void cancel()
	{
		// Interrupts running jobs and marks the processor TERMINATED at once, without waiting for
		// the jobs to end.
		for (final ListenableFuture<Asset> downloadJob : _downloadJobs)
			downloadJob.cancel(true);

		setState(Processor.STATE.TYPE.TERMINATED);
	}

	@Override
	public String toString()
	{
		return "AssetDownloaderProcessor@" + System.identityHashCode(this);
	}

	public final StringMimeType<?> getOutput(final com.obmevan.share.processor.data_provider.Element.TYPE type)
	{
		// Returns the first element of an unordered concurrent set and ignores the type argument;
		// an empty set makes next() throw NoSuchElementException.
		return _sourceAssets.iterator().next().to("");
	}

	public void addSourceAsset(final Element sourceAsset)
	{
		_sourceAssets.add(sourceAsset);
	}

	@Override
	public void onRegister(final File workingDir, final Clock systemClock, final Collection<Processor> parents)
	{
		super.onRegister(workingDir, systemClock, parents);
		_executor = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor(_threadFactory));

		_downloader = _cache == null ? new AssetDownloader(workingDir) : new AssetDownloader.WithCache(_cache, workingDir);

		if (_logger != null)
			_downloader.setLogger(_logger);

		// Tracks per-job progress and registers each downloaded asset as an output
		_downloader.addCallback((progress, optionsArg) ->
		{
			// The fallback gives assets without an ID a key, because both the progress map and
			// output registration need one.
			final String safeElementId =
				// If no ID was specified explicitly, we get ID from file name
				MoreObjects.firstNonNull(progress.getTargetAsset().getID(),
					FileNameUtil.getName(progress.getTargetFile().getName()));

			_jobProgress.put(safeElementId, progress.getProgress());

			// Progress callbacks repeat for the same asset, so the asset is registered as an
			// output only on its first callback.
			if (_processorOutput.getRegisteredOutputs().containsKey(safeElementId) == false)
				_processorOutput.register(safeElementId, progress.getTargetAsset());

			// Only the first progress moves NEW or STARTING to RUNNING; a PAUSED or STOPPING state
			// is left as it is.
			if (getState().isAny(Processor.STATE.TYPE.NEW, Processor.STATE.TYPE.STARTING))
				setState(Processor.STATE.TYPE.RUNNING);
		});
	}

	@Processor.Subscribe(event = "start")
	public final void onStart()
	{
		setState(Processor.STATE.TYPE.STARTING);
		prepareProgressUpdater();

		// The executor has one thread, so these jobs run one after another rather than in
		// parallel.
		for (final Element sourceAsset : _sourceAssets)
			addDownloadJob(sourceAsset);
	}

	@Processor.Subscribe(event = "pause")
	public final void onPause()
	{
		setState(Processor.STATE.TYPE.PAUSED);
	}

	@Processor.Subscribe(event = "resume")
	public final void onResume()
	{
		setState(Processor.STATE.TYPE.RUNNING);
	}

	@Processor.Subscribe(event = "stop")
	public final void onStop() throws InterruptedException, ExecutionException
	{
		// Returns early when cancel or the last job listener has already terminated the processor.
		if (getState().isAtLevel(Processor.STATE.TYPE.TERMINATED))
			return;

		setState(Processor.STATE.TYPE.STOPPING);

		// get blocks until each job ends; a failed job rethrows as ExecutionException and a
		// cancelled one as CancellationException, so stop does not reach TERMINATED.
		for (final ListenableFuture<Asset> downloadJob : _downloadJobs)
			downloadJob.get();

		setState(Processor.STATE.TYPE.TERMINATED);
	}

	private void prepareProgressUpdater()
	{
		_progressTracker.register(new Runner.Listener()
		{
			@Override
			public void onStart()
			{
			}

			@Override
			public void onCycle()
			{
				// Each cycle publishes the current average and then sleeps for
				// _progressTrackerTimeout before the next update.
				getState().setProgress(getTotalProgress());
				Time.safeSleep(_progressTrackerTimeout);
			}

			@Override
			public void onShutdown()
			{
				// Reports completion as 1 when the tracker is shut down, whatever the last average
				// was.
				getState().setProgress(1);
			}

			@Override
			public void onHalt()
			{
			}

			@Override
			public void onResume()
			{ 
			}
		});
		
		_progressTracker.requestStartup();
	}

	private double getTotalProgress()
	{
		double totalProgress = 0;
		
		for (final double progressEntry : _jobProgress.values())
			totalProgress += progressEntry;

		// Averages only jobs that have reported progress: entries 0.5 and 1.0 give 0.75. Before
		// any callback the map is empty, and 0.0 / 0 yields NaN.
		return totalProgress / _jobProgress.size();
	}

	private ListenableFuture<Asset> addDownloadJob(final Element sourceAsset)
	{
		final ListenableFuture<Asset> downloadJob = _executor.submit(() ->
		{
			// Attachments are fetched inside the same job, so the OUTPUT message is sent only
			// after the JSON file has been rewritten.
			final Asset asset = _downloader.downloadAsset(_baseSourceURL, sourceAsset);
			downloadAttachedAssets(asset);

			return asset;
		});

		// The listener runs on the executor once the job completes, and it is queued behind jobs
		// that were already submitted.
		downloadJob.addListener(() ->
		{
			try
			{
				final Asset asset = downloadJob.get();
				_dispatcher.send("OUTPUT", new OutputMessage(asset.to("")));
			}
			catch (InterruptedException | ExecutionException | CancellationException exception)
			{
				_logger.log(Level.SEVERE, "Error occurred while trying to download [" + sourceAsset.getID() + "]",
					exception);
				_exceptions.add(exception);
			}

			// With three sources, zero failures give SUCCEEDED, three give FAILED, and one or two
			// give PARTIALLY_SUCCEEDED.
			if (_numberOfCompletedJobs.incrementAndGet() >= _sourceAssets.size())
			{
				// Stops the executor from taking new tasks and ends the tracker, whose onShutdown
				// sets progress to 1.
				_executor.shutdown();
				_progressTracker.requestShutdown();
				setState(Processor.STATE.TYPE.TERMINATED);

				if (_exceptions.isEmpty())
					setStatus(Processor.STATUS.TYPE.SUCCEEDED);
				else if (_exceptions.size() == _numberOfCompletedJobs.get())
				{
					setStatus(Processor.STATUS.TYPE.FAILED);
					getStatus().setException(_exceptions.get(0));
				}
				else
				{
					setStatus(Processor.STATUS.TYPE.PARTIALLY_SUCCEEDED);
					getStatus().setException(_exceptions.get(0));
				}
			}
		}, _executor);

		_downloadJobs.add(downloadJob);

		return downloadJob;
	}

	private void downloadAttachedAssets(final Asset asset) throws IOException, InterruptedException
	{
		// Only JSON assets can hold elements with screenshots; other files are returned untouched.
		if (asset.getFile().getName().endsWith(".json") == false)
			return;

		final String assetContents = Files.toString(asset.getFile(), Charsets.UTF_8);
		final Set<Element> assetElements =
			_serializer.elementFromString(new StringMimeType<String>(StringMimeType.FORMAT_TYPE.JSON, assetContents)).asSet();

		for (final Element element : assetElements)
		{
			if (element instanceof SceneChange)
				downloadAttachedAssets((SceneChange) element);
			else if (element instanceof TableOfContents)
				downloadAttachedAssets((TableOfContents) element);

			// Serializes the element, whose entries now point at local screenshots, and writes it
			// to the asset's file, replacing that file's contents.
			Files.write(_serializer.elementToString(element).get().getContent(), asset.getFile(), Charsets.UTF_8);
		}
	}

	private void downloadAttachedAssets(final TableOfContents tableOfContents) throws InterruptedException
	{
		// One folder per element, named from the element ID after createSafeID, so screenshots of
		// different elements stay apart.
		final File screenshotsDirectory = new File(_workingDir,
			"screenshots" + File.separator + StringUtilities.createSafeID(tableOfContents.getID()));
		screenshotsDirectory.mkdirs();

		// A plain downloader with no cache and no callback, so screenshots neither count toward
		// progress nor become outputs.
		final AssetDownloader screenshotDownloader = new AssetDownloader(screenshotsDirectory);
		screenshotDownloader.setLogger(_logger);

		for (final TableOfContents.Entry entry : tableOfContents.asList())
			if (entry.getScreenshot() != null)
				try
				{
					// A failed screenshot is logged and its entry keeps the remote reference, so
					// the job still succeeds; an InterruptedException still ends the job.
					entry.setScreenshot(screenshotDownloader.downloadAsset(_baseSourceURL, entry.getScreenshot()));
				}
				catch (final IOException exception)
				{
					_logger.log(Level.WARNING, "Failed to download asset attached to a TableOfContents", exception);
				}
	}

	private void downloadAttachedAssets(final SceneChange sceneChange) throws InterruptedException
	{
		final File screenshotsDirectory = new File(_workingDir,
			"screenshots" + File.separator + StringUtilities.createSafeID(sceneChange.getID()));
		screenshotsDirectory.mkdirs();

		final AssetDownloader screenshotDownloader = new AssetDownloader(screenshotsDirectory);
		screenshotDownloader.setLogger(_logger);

		for (final SceneChange.Entry entry : sceneChange.asList())
			if (entry.getScreenshot() != null)
				try
				{
					// Same handling as for tables of contents: each screenshot reference is
					// swapped for its downloaded asset, and an IOException only produces a
					// warning.
					entry.setScreenshot(screenshotDownloader.downloadAsset(_baseSourceURL, entry.getScreenshot()));
				}
				catch (final IOException exception)
				{
					_logger.log(Level.WARNING, "Failed to download asset attached to a SceneChange", exception);
				}
	}

	public void setCache(final File cache)
	{
		_cache = cache;
	}
}
