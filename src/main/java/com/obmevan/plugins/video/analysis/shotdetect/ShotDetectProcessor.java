package com.obmevan.plugins.video.analysis.shotdetect;

import com.obmevan.cattura_commons.vos.data_structures.RefCounted;
import com.obmevan.cattura_xuggler_commons.vos.implementations.XugglerSafeVideoResamplerCache;
import com.obmevan.packet.Packet;
import com.obmevan.packet.adapters.LegacyPacketUtils;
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
import com.obmevan.share.utils.time.FPS;
import com.obmevan.share.xuggler_commons.Packets;
import com.obmevan.shotdetect.ShotDetect;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Takes video frames, compares each with the frame before it using the native ShotDetect, and for
 * each scene change writes a screenshot. It then rewrites scene_change.json and sends the frame
 * and the entry downstream. State changes to the resampler, the detector and _previousFrame happen
 * under the _resampler lock; detect is synchronized as a whole, so the shot files and the last
 * timestamp are handled one frame at a time.
 */
public class ShotDetectProcessor implements Processor<Packets, com.obmevan.packet.Packets>
{
    //<editor-fold desc="## Setting Names">
    /**
     * Segment output name prefix.
     */
    private final static String SEGMENTER_PREFIX = "segments@";
    //</editor-fold>

    //<editor-fold desc="Member Instances, Variables">
    private final Processor.Default<Packets, com.obmevan.packet.Packets> _processorDelegate = new Processor.Default<>();

    @Inject.Logger
    private Logger _logger = Logger.getLogger(ShotDetectProcessor.class.getName());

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
     * Keep a map of parent states, they hopefully all terminate before we do.
     */
    private final Map<Processor, Processor.STATE.TYPE> _parentStates = Maps.newConcurrentMap();

    /**
     * The main class that does the processing, backed by the native library.
     */
    private final ShotDetect _detector;

    /**
     * We resample the incoming images to this since ShotDetect uses it.
     */
    private final XugglerSafeVideoResamplerCache _resampler = new XugglerSafeVideoResamplerCache(IPixelFormat.Type.RGB24);

    /**
     * Where we store each detected scene change as an image.  ShotDetect can't be told exactly what to name
     * the slide image it saves, so we have to do some hacky things to pull in the returned images.
     */
    private File _shotDetectShotsDirectory;

    /**
     * The previous frame we last detected.
     */
    private IVideoPicture _previousFrame;

    /**
     * Counts incoming frames so that anything beyond the maximum rate we process at is dropped.
     */
    private final FPS.VO.Counter _fpsCounter = new FPS.VO.Counter();

    /**
     * Maximum number of frames per second we process; a value of 0 or less disables the limit.
     * Frames that are excess for the time period they occur in are just dropped.
     */
    private int _inputFPS = 30;

    /**
     * Scene change entries collected so far, written out as JSON.
     */
    private SceneChange _sceneChange = new SceneChange();

    /**
     * Element Serializer/Deserializer for output data.
     */
    private final Element.Serializer _serializer = new Element.Serializer.Default();

    /**
     * Need an ID for ShotDetect, so it can uniquely deal with analyzing each image.
     */
    private final String _id;

    /**
     * Timestamp in seconds of the last scene change we kept; later ones at or before it are discarded.
     */
    private long _lastTimestampSeconds = -1;
    //</editor-fold>

    //<editor-fold desc="Constructor">
    public ShotDetectProcessor(final String id, final int threshold)
    {
        //<editor-fold desc="Set ID, create ShotDetect instance">
        _id = id;
        // Each processor has its own native detector. Two processors with the same id would write
        // into the same shots directory and mix up the images they find there.
        _detector = new ShotDetect();
        //</editor-fold>

        //<editor-fold desc="Configure ShotDetect; only the shot images are drawn.">
        _detector.setThreshold(threshold);
        // The newest file in the shots directory is taken as this frame's screenshot, so exactly
        // one image must be saved per detection. Turning on middle or last images, or thumbnails,
        // would add more files.
        _detector.setDrawFirstImage(true);
        _detector.setDrawMiddleImage(false);
        _detector.setDrawLastImage(false);
        _detector.setGenerateAudioXML(false);
        _detector.setGenerateVideoXML(false);
        _detector.setDrawShot(true);
        _detector.setDrawThumb(false);
        _detector.setDrawYuvGraph(false);
        _detector.setDrawHsvGraph(false);
        _detector.setDrawRgbGraph(false);

        // The id names the per-processor subfolder. It must match the _id + "/shots" path built in
        // onRegister.
        _detector.setAlphaId(id);
        //</editor-fold>
    }
    //</editor-fold>

    //<editor-fold desc="### Interface Methods">
    @Override
    public String getID()
    {
        return ShotDetectPlugin.NAME;
    }

    @Override
    public TYPE getType()
    {
        return Processor.TYPE.ADAPT;
    }

    @Override
    public final Processor.STATE getState()
    {
        return _processorDelegate.getState();
    }

    @Override
    public final Processor.STATUS getStatus()
    {
        return _processorDelegate.getStatus();
    }

    @Override
    public String getPluginID()
    {
        return ShotDetectPlugin.NAME;
    }

    @Override
    public long getFinishTimeout()
    {
        return _processorDelegate.getFinishTimeout();
    }

    @Override
    public final StringMimeType getOutput(final Element.TYPE type)
    {
        try
        {
            if (type == Element.TYPE.ASSET || type == Element.TYPE.listOf())
            {
            }
        }
        catch (Exception ex)
        {
        }

        return new VideoFrame().to("");
    }

    @Subscribe(event = "start")
    public final void onStart()
    {
        _processorDelegate.setState(Processor.STATE.TYPE.RUNNING);
    }

    @Subscribe(event = "stop")
    public final void onStop()
    {
        //<editor-fold desc="Release the resampler and previous frame, then terminate">
        synchronized (_resampler)
        {
            // This runs under the same lock as detect, so a frame in progress cannot use the
            // resampler or _previousFrame after they are released. After TERMINATED, detect
            // returns at once.
            _resampler.clear();
            if (_previousFrame != null)
                _previousFrame.delete();
            // _previousFrame is not set to null here. The TERMINATED check in detect is what stops
            // later frames from using it.
            _processorDelegate.setState(Processor.STATE.TYPE.TERMINATED);
        }
        //</editor-fold>
    }

    @Subscribe(event = "pause")
    public final void onPause()
    {
        // Pausing the counter keeps the paused time out of the rate average. Otherwise frames
        // after a resume would be let through in a burst.
        _fpsCounter.pause();
        _processorDelegate.setState(Processor.STATE.TYPE.PAUSED);
    }

    @Subscribe(event = "resume")
    public final void onResume()
    {
        _fpsCounter.resume();
        _processorDelegate.setState(Processor.STATE.TYPE.RUNNING);
    }

    /**
     * Helps "bridge the gap" for how older outputs are handled; converts them and handles them like {@link #onPacket(Event)}.
     *
     * @param event Event containing information Packets data structure.
     */
    @Subscribe(event = "OUTPUT", type = Packets.class)
    public final void onLegacyPacket(final Event<Packets> event)
    {
        final Packets input = event.getBody();
        // Legacy packets with no video picture are ignored.
        if (!input.asVideoPicturePacket().isPopulated())
            return;

        //Forward all packets on and let the parent filter them...we don't know anything about these packets so we
        //just have to trust the parent's filters worked.
        handleVideoPicturePacket(LegacyPacketUtils.convert(input.asVideoPicturePacket()));
    }

    @Subscribe(event = "OUTPUT", type = com.obmevan.packet.Packets.class)
    public final void onPacket(final Event<com.obmevan.packet.Packets> event)
    {
        //Only handle the video picture packet, if there is one.
        event.getBody()
                .getPacket(IVideoPicture.class)
                .ifPresent(this::handleVideoPicturePacket);
    }

    @Subscribe(event = "state")
    public final void onParentState(final Event<STATE> event) throws Exception
    {
        //<editor-fold desc="Record the parent's state; stop once all parents have terminated">
        _parentStates.put(event.getOrigin(), event.getBody().getType());
        // A parent that has never sent a state is not in the map, so every parent must have
        // reported before we stop.
        if (_parentStates.keySet().containsAll(_parents) && areParentsTerminated())
            onStop();
        //</editor-fold>
    }

    @Override
    public ERROR_ACTION onError(final Throwable error)
    {
        return _processorDelegate.onError(error);
    }

    @Override
    public final void onRegister(final File workingDir, final Clock systemClock, final Collection<Processor> parents)
    {
        try
        {
            //<editor-fold desc="Configure Processor">
            _processorDelegate.onRegister(workingDir, systemClock, parents);
            //</editor-fold>

            //<editor-fold desc="Configure output directories for ShotDetect">
            final File shotDetectOutput = new File(workingDir, "shotdetect");
            // The layout must be <workingDir>/shotdetect/<id>/shots, because that is where the
            // native detector saves the shot images, given the output path and alpha id below.
            _shotDetectShotsDirectory = new File(shotDetectOutput, _id + File.separator + "shots");
            java.nio.file.Files.createDirectories(_shotDetectShotsDirectory.toPath());
            _detector.setOutputPath(shotDetectOutput.getAbsolutePath());
            _detector.createMainDirectory();
            //</editor-fold>

        }
        catch (IOException ex)
        {
            // If createDirectories fails the path is already set, so the message shows it.
            throw new RuntimeException("Failed to create ShotDetect output directory: " + _shotDetectShotsDirectory, ex);
        }
    }
    //</editor-fold>

    //<editor-fold desc="### Utility Methods">
    /**
     * Checks whether this packet is within the FPS limit.
     *
     * @param packet Packet to match against determination
     * @return True if it should be handled; false if not.
     */
    private boolean shouldHandle(final Packet<IVideoPicture> packet)
    {
        //We can process as many frames as are sent to us if this isn't specified (or is invalid)
        if (_inputFPS <= 0)
            return true;


        // The counter restarts only on a packet with a zero timestamp. A stream that starts later
        // counts from whatever start the counter had before.
        if (packet.getTimestamp().equals(Duration.ZERO))
            _fpsCounter.startInNs(System.nanoTime());

        //Make sure that the FPS average since the timer started is less than our limit.
        if (_fpsCounter.getCountPerUnit(TimeUnit.SECONDS) <= _inputFPS)
        {
            // Only frames that are accepted are counted. The average stays at or just above
            // _inputFPS, for example a limit of 30 lets at most about 31 frames per second
            // through.
            _fpsCounter.increment(1);
            return true;
        }

        return false;
    }

    /**
     * Performs actual handling of an incoming frame.
     *
     * @param packet Packet of data we are handling
     */
    private void handleVideoPicturePacket(final Packet<IVideoPicture> packet)
    {
        //<editor-fold desc="Perform FPS limiting iff required">
        if (!shouldHandle(packet))
        {
            _logger.log(Level.FINER, "Dropping packet at {0} ns because it exceeds internal FPS limit of {1}", new Object[]{packet.getTimestamp().toNanos(), _inputFPS});
            return;
        }
        _logger.log(Level.FINER, "Handling packet at {0} ns; incoming FPS count is {1}", new Object[]{packet.getTimestamp().toNanos(), _fpsCounter.getCountPerUnit(TimeUnit.SECONDS)});
        //</editor-fold>

        //Only run if our analysis thinks there is a scene change detected.
        detect(packet) //First detect a scene change
                .ifPresent( //If there is a scene change detected then:
                        entry ->
                        {
                            _logger.log(Level.INFO, "ShotDetect Link transmitting detected scene change {0}", new Object[]{entry.to("").getContent()});
                            transmit(packet, entry); //Transmit the scene change entry
                        }
                );
    }

    private synchronized Optional<SceneChange.Entry> detect(final Packet<IVideoPicture> packet)
    {
        final IVideoPicture picture = packet.getContent();
        List<File> existingShots;

        //Guard the resampler, the detector and the previous frame against concurrent use and stopping.
        synchronized (_resampler)
        {
            //Ignore data that we receive if our processor is no longer supposed to exist.
            if (_processorDelegate.getState().isAtLevel(Processor.STATE.TYPE.TERMINATED))
                return Optional.empty();

            //<editor-fold desc="Ensure we have a valid picture in RGB 24 format; convert if needed">
            //If this is the first frame we resample, do all our initializations on it.
            if (_previousFrame == null)
            {
                // The resampler is sized from the first frame only. A later change in frame size
                // is not picked up.
                _resampler.updateSize(picture.getWidth(), picture.getHeight());
                _resampler.resumeProcessing();
            }

            _resampler.resample(picture);
            final IVideoPicture rgbPicture = _resampler.getOutputVideoPicture();
            if (rgbPicture == null || !rgbPicture.isComplete())
            {
                _logger.log(Level.WARNING, "Cannot convert packet into RGB24 picture; ignoring!");

                //This can happen if our resampler spits out bad data, just return an empty optional result.
                if (rgbPicture != null)
                    rgbPicture.delete();

                return Optional.empty();
            }
            //</editor-fold>

            //<editor-fold desc="Save img from ShotDetect">
            //Remember the shots that already exist, so the newly saved one can be found afterwards.
            existingShots = Arrays.asList(_shotDetectShotsDirectory.isDirectory() ? _shotDetectShotsDirectory.listFiles() : new File[]{});

            final boolean detected;

            //Set frame fed in as first image if we haven't done so yet.
            if (_previousFrame == null)
            {
                // The first frame always counts as a scene change, so its image becomes the first
                // entry.
                _detector.saveFirstShot(rgbPicture);
                detected = true;

                //Copy the frame rather than keeping the resampler's picture.
                _previousFrame = IVideoPicture.make(rgbPicture);
            }
            else
            {
                // The frame is compared with a copy we own. The resampler reuses its output
                // picture, so holding that picture would compare a frame with itself.
                detected = _detector.compareFrame(rgbPicture, _previousFrame);

                //Copy the current frame into the previous frame slot for the next comparison.
                _previousFrame.copy(rgbPicture);
            }

            //No scene change, nothing to report.
            if (!detected)
                return Optional.empty();
            //</editor-fold>

        }

        // This part runs outside the _resampler lock, but detect is synchronized, so the new shot
        // file from the native call is still the only new one in the directory.
        try
        {
            // The new file is whatever is in the directory that was not there before. If there is
            // none, this fails with the index error mapped below. If there are several, the first
            // one listed wins.
            final File dest = _shotDetectShotsDirectory.listFiles(file -> !existingShots.contains(file))[0];

            //<editor-fold desc="Discard scene changes that are not later than the last kept one">
            long timestampSeconds = packet.getTimestamp().getSeconds();
            // Keeps at most one scene change per whole second. For example, changes at 12.2 s and
            // 12.9 s both give 12, so the second is dropped and its image deleted.
            if (timestampSeconds <= _lastTimestampSeconds)
            {
                dest.delete();
                _logger.log(Level.INFO, "Discarding excess scene change at {0}", timestampSeconds);
                return Optional.empty();
            }

            //Update last timestamps with our time if we are saving.
            _lastTimestampSeconds = timestampSeconds;
            //</editor-fold>

            return Optional.of(new SceneChange.Entry()
                    .setSourceID(packet.getSourceIds().iterator().next())
                    .setTimestamp(new Timestamp(packet.getTimestamp().toNanos(), TimeUnit.NANOSECONDS))
                    .setScreenshot(new Asset(
                            java.nio.file.Files.probeContentType(dest.toPath()),
                            dest
                    ))
            );
        }
        catch (ArrayIndexOutOfBoundsException ex)
        {
            throw new RuntimeException("Could not find saved slide image", ex);
        }
        catch (IOException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Registers the JSON dump as output and dispatches the scene change to downstream processors.
     */
    private void transmit(final Packet<IVideoPicture> input, final SceneChange.Entry detectedEntry)
    {
        // Only the first source id is used. A packet with no source ids throws
        // NoSuchElementException.
        final String sourceID = input.getSourceIds().iterator().next();

        //Create a new entry to hold the source id, timestamp and percentage values.
        final SceneChange.Entry entry = new SceneChange.Entry()
                .setPercentDifferent(detectedEntry.getPercentDifferent())
                .setSourceID(sourceID)
                .setTimestamp(new Timestamp(detectedEntry.getTimestamp().getTimestamp().toSeconds(), TimeUnit.SECONDS));

        //If we have a screenshot from our detection, put it on the new entry.
        Asset screenshot;
        // The entry's timestamp is cut to whole seconds, so 12.9 s is stored as 12 s.
        if (detectedEntry.getScreenshot() != null)
        {
            //The screenshot can only ever be an asset.
            screenshot = detectedEntry.getScreenshot();

            entry.setScreenshot(screenshot);
        }

        //Add entry to collected scene changes.
        _sceneChange.add(entry);

        //<editor-fold desc="Save timestamp and screenshot of scene change">
        try
        {
            //<editor-fold desc="Register output file and dispatch">
            _processorOutput.register(SEGMENTER_PREFIX + sourceID, generateJSONDump());

            //Dispatch the frame and the scene change entry to processors.
            final RefCounted refCounted = com.obmevan.packet.Packets.of(new Packet[]
                    {
                            input.copy(true),
                            packEntry(entry)
                    }
            );
            _dispatcher.send("OUTPUT", refCounted);
            // This releases the reference taken by Packets.of after sending. Receivers must take
            // their own references if they keep the packets.
            refCounted.decrement();
            //</editor-fold>
        }
        catch (IOException ex)
        {
            // A failure to write marks this processor FAILED and TERMINATED. Later frames are then
            // dropped by detect.
            getStatus().setException(ex);
            getStatus().setType(Processor.STATUS.TYPE.FAILED);
            getState().setType(Processor.STATE.TYPE.TERMINATED);
        }
        //</editor-fold>
    }

    /**
     * Writes all scene changes collected so far to the JSON file.
     *
     * @return Asset containing the info
     * @throws IOException If cannot be written
     */
    private Asset generateJSONDump() throws IOException
    {
        final Asset jsonFile = getJSONFile();
        com.google.common.io.Files.write(
                _serializer.elementToString(_sceneChange).get().getContent(),
                jsonFile.getFile(), Charsets.UTF_8
        );
        return jsonFile;
    }

    /**
     * Creates the Asset for the JSON output file.
     *
     * @return Asset of Json
     */
    private Asset getJSONFile()
    {
        final File jsonFile = new File(_workingDir, "scene_change.json");
        return new Asset("application/json", jsonFile, "Scene Change");
    }

    /**
     * Packs the entry into a metadata packet; a serialized copy of the entry gets its screenshot path made absolute.
     *
     * @param entry Entry to repackage
     * @return Repackaged entry
     */
    private Packet packEntry(final SceneChange.Entry entry)
    {
        //Copy the entry through the serializer.
        final SceneChange.Entry newEntry = _serializer.elementFromString(_serializer.elementToString(entry).get(), SceneChange.Entry.class).get();

        //Set absolute paths on the copy's screenshot.
        final Asset screenshot = newEntry.getScreenshot();
        // Only the serialized copy gets an absolute path, and the packet below carries it. A
        // relative path already holds the working directory, which the shots directory is in.
        if (!screenshot.getFile().isAbsolute())
            screenshot.setPath(screenshot.getFile().getAbsolutePath());

        //Return packet of the copied entry.
        return Packet.of(
                Packet.Type.METADATA,
                newEntry,
                Duration.of(entry.getTimestamp().getTimestamp().toSeconds(), ChronoUnit.SECONDS),
                ImmutableSet.of(entry.getSourceID())
        );
    }



    /**
     * Returns false if any of our parents aren't terminated.
     */
    private boolean areParentsTerminated()
    {
        for (final Processor.STATE.TYPE state : _parentStates.values())
        {
            if (state != Processor.STATE.TYPE.TERMINATED)
                return false;
        }
        return true;

    }
    //</editor-fold>
}
