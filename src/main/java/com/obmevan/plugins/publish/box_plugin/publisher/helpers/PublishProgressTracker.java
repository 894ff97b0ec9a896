/*
 * Reports upload progress for a media package as a fraction from 0 to 1. Starting registers each
 * package file at zero bytes, then a background runner repeatedly reports the uploaded share
 * through the callback. Uploaders feed cumulative byte counts per file in between, and stopping
 * ends the runner, which reports 1. The map is concurrent because updates and progress reads
 * happen on different threads.
 */
package com.obmevan.plugins.publish.box_plugin.publisher.helpers;

import com.obmevan.cattura_commons.vos.concurrent.Runner;
import com.obmevan.plugins.publish.youtube_plugin.publisher.helpers.mediapackage.MediaPackageOutputFinder;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.elements.MediaAsset;
import com.obmevan.share.processor.data_provider.elements.TableOfContents;
import com.obmevan.share.processor.data_provider.media_package.MediaPackage;
import com.obmevan.share.utils.time.Time;
import com.google.common.collect.Maps;

import java.io.File;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.function.DoubleConsumer;

public class PublishProgressTracker {

    /**
     * Maps each file to its cumulative uploaded bytes; file sizes are read fresh from disk on each
     * progress calculation.
     */
    private final Map<File, Long> _uploadProgress = Maps.newConcurrentMap();

    private Runner _progressTracker = new Runner.Atomic(getClass().getSimpleName() + " progress tracker", true);
    /**
     * Pause after each progress report, spacing callbacks about three seconds apart.
     */
    private Duration _progressTrackerTimeout = Duration.of(3, ChronoUnit.SECONDS);

    public void start(final MediaPackage mediaPackage, final DoubleConsumer callback) {

        final MediaPackageOutputFinder finder = new MediaPackageOutputFinder(mediaPackage);
        finder.getPrimaryVideo().ifPresent(asset -> {
            _uploadProgress.put(asset.getFile(), 0L);
        });
        for (MediaAsset file : finder.getSourceVideos().values()) {
            _uploadProgress.put(file.getFile(), 0L);
        }
        final TableOfContents toc = finder
                .getTableOfContents()
                .orElse(new TableOfContents());
        if (!toc.isEmpty()) {
            for (final TableOfContents.Entry entry : toc.asList()) {
                // Screenshots count only when they are file-backed Assets whose file exists on
                // disk.
                if ((entry.getScreenshot() != null) && (entry.getScreenshot() instanceof Asset) && ((Asset) entry.getScreenshot()).getFile().exists()) {
                    _uploadProgress.put(((Asset) entry.getScreenshot()).getFile(), 0L);
                }
            }
        }
        for (Asset speakerFile : finder.getSpeakerFiles()) {
            _uploadProgress.put(speakerFile.getFile(), 0L);
        }

        // The listener reports 0 on start and 1 on shutdown regardless of the tracked bytes, so
        // the callback always ends at 1 after stop.
        _progressTracker.register(new Runner.Listener() {

            @Override
            public void onStart() {
                callback.accept(0);
            }

            @Override
            public void onCycle() {
                // Computed and sent before the sleep, so the first cycle reports at once and later
                // ones follow each three-second pause.
                final double progress = calculateProgress();
                callback.accept(progress);
                Time.sleep(_progressTrackerTimeout.toMillis());
            }

            @Override
            public void onHalt() {}

            @Override
            public void onResume() {}

            @Override
            public void onShutdown() {
                callback.accept(1);
            }

        });
        _progressTracker.requestStartup();

    }

    /**
     * Overwrites rather than adds, so callers pass the running total for the file; a file not
     * registered by start is added and its size joins the total.
     */
    public void updateProgress(final File file, final long totalUploaded) {
        _uploadProgress.put(file, totalUploaded);
    }

    public void stop() {
        _progressTracker.requestShutdown();
    }

    /**
     * Sums all sizes and uploaded counts, so larger files weigh more: files of 100 and 300 bytes
     * with 50 and 150 uploaded give 200 / 400 = 0.5.
     */
    protected double calculateProgress() {

        long totalSize = 0;
        long totalUploaded = 0;

        for (final Map.Entry<File, Long> entry : _uploadProgress.entrySet()) {
            totalSize += entry.getKey().length();
            totalUploaded += entry.getValue();
        }

        // A zero total (no files, or only empty or missing files) yields 0 instead of dividing by
        // zero.
        return totalSize > 0
            ? (double) totalUploaded / totalSize
            : 0;

    }

}
