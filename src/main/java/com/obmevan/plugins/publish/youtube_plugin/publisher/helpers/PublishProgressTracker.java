/*
 * Reports the overall upload progress of a media package to a callback as uploaded bytes over the
 * total size of the tracked files. start registers the package's files at zero bytes, then starts
 * a runner whose listener reports 0.0 on start, the current fraction on each cycle and 1.0 on
 * shutdown. Upload code feeds per-file byte totals through updateProgress while the runner reads
 * the same concurrent map, and stop requests the shutdown.
 */
package com.obmevan.plugins.publish.youtube_plugin.publisher.helpers;

import com.obmevan.cattura_commons.vos.concurrent.Runner;
import com.obmevan.plugins.publish.youtube_plugin.publisher.helpers.mediapackage.MediaPackageOutputFinder;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.elements.TableOfContents;
import com.obmevan.share.processor.data_provider.media_package.MediaPackage;
import com.obmevan.share.utils.time.Time;
import com.google.common.collect.Maps;

import java.io.File;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.function.DoubleConsumer;

public class PublishProgressTracker
{
	private final Map<File, Long> _uploadProgress = Maps.newConcurrentMap();
	private final Runner _progressTracker = new Runner.Atomic(getClass().getSimpleName() + " progress tracker", true);
	private final Duration _progressTrackerTimeout = Duration.of(3, ChronoUnit.SECONDS);
	/**
	 * Both flags are read only inside add, so they must be set before start or add to change which
	 * files are counted.
	 */
	private boolean _trackTOC = false;
	private boolean _trackSpeakerFiles = false;

	public PublishProgressTracker()
	{
	}

	public void start(MediaPackage mediaPackage, DoubleConsumer callback)
	{
		add(mediaPackage);
		_progressTracker.register(new Runner.Listener()
		{
			@Override
			public void onStart()
			{
				callback.accept(0.0);
			}

			@Override
			public void onCycle()
			{
				// Each cycle recomputes the fraction from the shared map, and the sleep that
				// follows spaces reports by the three-second timeout.
				double progress = calculateProgress();
				callback.accept(progress);
				Time.sleep(_progressTrackerTimeout.toMillis());
			}

			@Override
			public void onShutdown()
			{
				callback.accept(1.0);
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

	public void updateProgress(File file, long totalUploaded)
	{
		// Replaces the previous value, so callers pass the running total for the file rather than
		// the bytes added since the last call.
		_uploadProgress.put(file, totalUploaded);
	}

	public void stop()
	{
		_progressTracker.requestShutdown();
	}

	public void add(MediaPackage mediaPackage)
	{
		MediaPackageOutputFinder finder = new MediaPackageOutputFinder(mediaPackage);
		finder.getPrimaryVideo()
			.map(Asset::getFile)
			.ifPresent(this::addFile);
		finder.getSourceVideos().values().stream()
			.map(Asset::getFile)
			.forEach(this::addFile);
		// A table-of-contents screenshot is counted only when it is an Asset whose file exists on
		// disk, since a missing file would add zero length.
		if (_trackTOC)
		{
			finder.getTableOfContents()
				.filter(toc -> !toc.isEmpty())
				.ifPresent(toc ->
				{
					System.err.println(toc.asList());
					toc.asList()
						.stream()
						.map(TableOfContents.Entry::getScreenshot)
						.filter(Asset.class::isInstance)
						.map(Asset.class::cast)
						.map(Asset::getFile)
						.filter(File::exists)
						.forEach(this::addFile);
				});
		}
		if (_trackSpeakerFiles)
		{
			finder.getSpeakerFiles().stream()
				.map(Asset::getFile)
				.forEach(this::addFile);
		}
	}

	protected double calculateProgress()
	{
		long totalSize = 0;
		long totalUploaded = 0;
		for (Map.Entry<File, Long> entry : _uploadProgress.entrySet())
		{
			// Lengths are read from disk on every call; for example, files of 100 and 300 bytes
			// with 50 and 150 uploaded give 200 / 400 = 0.5, while a file not yet reported holds
			// the fraction down with 0 uploaded.
			totalSize += entry.getKey().length();
			totalUploaded += entry.getValue();
		}

		// Returns 0 when nothing is tracked or every file has zero length, which avoids dividing
		// by zero.
		return totalSize > 0 ? ((double) totalUploaded / totalSize) : 0;
	}

	protected void addFile(File file)
	{
		// An existing entry is kept, so adding a package again never resets a file's reported
		// bytes to zero.
		if (_uploadProgress.containsKey(file))
		{
			return;
		}

		_uploadProgress.put(file, 0L);
	}

	public void setTrackTOC(boolean _trackTOC)
	{
		this._trackTOC = _trackTOC;
	}

	public void setTrackSpeakerFiles(boolean _trackSpeakerFiles)
	{
		this._trackSpeakerFiles = _trackSpeakerFiles;
	}

}
