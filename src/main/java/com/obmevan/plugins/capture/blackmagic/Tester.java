package com.obmevan.plugins.capture.blackmagic;

import static com.obmevan.plugins.capture.blackmagic.BlackMagic.DEFAULT_PX_FMT;
import static com.obmevan.plugins.capture.blackmagic.jni.BmdNative.bmdCaptureConfigure;
import static com.obmevan.plugins.capture.blackmagic.jni.BmdNative.bmdCaptureInit;
import static com.obmevan.plugins.capture.blackmagic.jni.BmdNative.bmdCaptureStart;
import static com.obmevan.plugins.capture.blackmagic.jni.BmdNative.bmdCaptureStop;
import static com.obmevan.plugins.capture.blackmagic.jni.BmdNative.bmdCaptureUninit;

import com.obmevan.plugins.capture.blackmagic.BlackMagic.Card;
import com.obmevan.plugins.capture.blackmagic.BlackMagic.VideoInput;
import com.obmevan.plugins.capture.blackmagic.jni.BmdNative;
import com.obmevan.plugins.capture.blackmagic.jni.BmdNative.CallBacks;
import com.obmevan.plugins.capture.blackmagic.jni.BmdNative.EAudioConnector;
import com.obmevan.plugins.capture.blackmagic.jni.BmdNative.EAudioSampleRate;
import com.obmevan.plugins.capture.blackmagic.jni.BmdNative.EAudioSampleType;
import com.obmevan.plugins.capture.blackmagic.jni.BmdNative.EDisplayMode;
import com.obmevan.plugins.capture.blackmagic.jni.BmdNative.EStreamType;
import com.obmevan.plugins.capture.blackmagic.jni.BmdNative.EVideoConnector;
import com.obmevan.plugins.capture.blackmagic.jni.BmdNative.EVideoInputFlags;
import com.obmevan.plugins.capture.blackmagic.jni.BmdNative.Frame;
import com.obmevan.share.media.commons.PrimitiveStruct;
import com.obmevan.share.utils.Callbacks;
import com.obmevan.share.utils.bytes.PrimitiveUtils;
import com.obmevan.share.utils.interfaces.Callback;
import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** I am responsible for testing a certain {@link BlackMagic.Card}.  I query
    the card's descriptor and attempt to start a capture on every <b>reported</b> input.

 @see BlackMagic, BlackMagic.Card */
public final class Tester {
    /** The default duration in ms that we wait for video before concluding that a signal is not present. */
    public static final long DEFAULT_VIDEO_DETECTION_TIMEOUT_MS = 600;

    private final BlackMagic.Card _card;

    private long _detectionTimeoutMillis = DEFAULT_VIDEO_DETECTION_TIMEOUT_MS;

    /** Whether or not to test an input no matter what it reports. */
    private final boolean _testEveryDisplayMode = false;

    /** Which video connectors to test. */
    private Set<EVideoConnector> _vConnectorsToTest = EnumSet.allOf(EVideoConnector.class);

    /** Which display modes to test. */
    private Set<EDisplayMode> _displayModesToTest = EDisplayMode.ALL_EXCEPT_UNKNOWN;

    private final List<VideoInput> _vInputs = Lists.newArrayList();
    private final Set<EAudioConnector> _aConnectors = Sets.newEnumSet(Collections.<EAudioConnector> emptySet(),
                                                                      EAudioConnector.class);

    Tester(final Card card) {
        _card = card;
    }

    public AggregateTesterResult test() {
        return test(Callbacks.<Progress> noop());
    }

    public AggregateTesterResult test(final Callback<Progress> callback) {        
        // Clearing first makes each call replace, not extend, the results of the previous run.
        _vInputs.clear();
        _aConnectors.clear();

        System.err.println("Testing card: " + _card.getID());

        final ImmutableList<VideoInput> inputs = ImmutableList.copyOf(_card.getVideoInputs());

        // Compute a map from the video connectors to the right display modes

        final Multimap<VideoInput, EDisplayMode> displayModesToTest = LinkedHashMultimap.create();

        for (VideoInput input : inputs) {
            if (!_vConnectorsToTest.contains(input.getConnector())) {
                continue;
            }
            for (EDisplayMode displayMode : _displayModesToTest) {
                if (_testEveryDisplayMode ||
                    input.getSupportedDisplayModes().contains(displayMode)) {
                    displayModesToTest.put(input, displayMode);
                }
            }
        }
        
        int numTestedConfigurations = 0;
        
        final AggregateTesterResult retval = new AggregateTesterResult();
        final Map<VideoInput, Map<EDisplayMode, TesterResult>> testResults = Maps.newLinkedHashMap(); 
        
        for (VideoInput input : inputs) {
            final Map<EDisplayMode, TesterResult> displayModes = Maps.newLinkedHashMap(); 
            
            // Inputs with nothing to test keep their previously tested previews instead of being
            // retested; inputs that are tested get fresh previews in the loop below from their
            // successful results only.
            if (!displayModesToTest.get(input).isEmpty()) {
                
                for (EDisplayMode displayMode : displayModesToTest.get(input)) {
                    // This repeats the support check so that, if every display mode was queued
                    // regardless of support, unsupported modes are counted for progress but never
                    // actually captured.
                    if (input.getSupportedDisplayModes().contains(displayMode)) {
                        final TesterResult result = test(_card, input.getConnector(), displayMode, _detectionTimeoutMillis);
                        
                        // Every attempt, failed or not, goes into the aggregate; only successful
                        // ones supply previews.
                        retval.add(result);
                        
                        if (result.isSuccessful()) {
                            displayModes.put(displayMode, result);
                        }
                    }

                    // Counted per queued display mode, tested or not, so the final progress
                    // reaches the multimap's total size.
                    callback.on(new Progress(displayModesToTest.size(), ++numTestedConfigurations));
                }

                testResults.put(input, displayModes);
            } else {
                // Reports unchanged progress so the callback still hears about inputs that are
                // skipped.
                callback.on(new Progress(displayModesToTest.size(), numTestedConfigurations));
                
                // We only need to copy if we are not planning on testing it
                // if / when we do, we will copy in the loop -- below
                
                final Map<EDisplayMode,PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata> displayModePictures = Maps.newLinkedHashMap();
                for (EDisplayMode displayMode : input.getTestedDisplayModes()) {
                    displayModePictures.put(displayMode, input.getPreviewForDisplayMode(displayMode));
                }

                // Skipped inputs are added to the detected list before any tested input, since
                // tested inputs are only added after this loop finishes.
                _vInputs.add(new VideoInput(_card, input.getConnector(), displayModePictures));
            }
        }

        for (Map.Entry<VideoInput, Map<EDisplayMode, TesterResult>> entry : testResults.entrySet()) {
            final VideoInput input = entry.getKey();
            
            final Map<EDisplayMode, PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata> displayModePictures = Maps.newLinkedHashMap();
            for (Map.Entry<EDisplayMode, TesterResult> dataEntry : entry.getValue().entrySet()) {
                displayModePictures.put(dataEntry.getKey(), dataEntry.getValue().asChunk());
            }

            _vInputs.add(new VideoInput(_card, input.getConnector(), displayModePictures));
        }
        
        // Audio connectors are not probed; both are reported as present after every run.
        _aConnectors.add(EAudioConnector.A_CONN_ANALOG);
        _aConnectors.add(EAudioConnector.A_CONN_EMBEDDED);
        
        return retval;
    }

    /** Sets the detection timeout for video frames, in milliseconds. */
    public Tester setDetectionTimeoutMillis(long detectionTimeoutMillis) {
        _detectionTimeoutMillis = detectionTimeoutMillis;

        return this;
    }

    /** Sets the video connectors to test, if they are previously detected. */
    public Tester setVideoConnectorsToTest(Iterable<EVideoConnector> connectors) {
        _vConnectorsToTest = Sets.newEnumSet(connectors,
                                             EVideoConnector.class);

        return this;
    }

    /** Sets the display modes to test, if they are previously detected. */
    public Tester setDisplayModesToTest(Iterable<EDisplayMode> displayModes) {
        _displayModesToTest = Sets.newEnumSet(displayModes,
                                              EDisplayMode.class);

        return this;
    }

    /** Returns the set of detected video inputs.

     ST: {@link #test() or #test(Callback<Progress>) has previously been called}
     */
    public List<VideoInput> getVideoInputs() {
        return ImmutableList.copyOf(_vInputs);
    }

    /** Returns the set of detected audio inputs.

     ST: {@link #test() or #test(Callback<Progress>) has previously been called}
     */
    public Set<EAudioConnector> getAudioConnectors() {
        return ImmutableSet.copyOf(_aConnectors);
    }

    /** Returns the video input for the given connector.

     @param connector the desired connector
     @precondition {@link #test() or #test(Callback<Progress>) has previously been called}
     @postcondition The returned object, if present, is the first video input with the given
     connector among those that have previously been detected
     @return an object representing the video input, or absent if it was not detected.
     */
    public Optional<VideoInput> getVideoInput(EVideoConnector connector) {
        for (VideoInput input : _vInputs) {
            if (input.getConnector() == connector) {
                return Optional.of(input);
            }
        }

        return Optional.absent();
    }
    
    public final static class AggregateTesterResult {
        private List<TesterResult> _results = Lists.newArrayList();
        private TesterResult _longestSuccessfulTest;

        public void add(TesterResult result) {
            _results.add(result);
            // Keeps the successful result with the greatest duration; on ties the earlier result
            // is kept because the comparison is strict.
            if (result.isSuccessful() && (_longestSuccessfulTest == null || _longestSuccessfulTest.getDurationNs() < result.getDurationNs())) {
                _longestSuccessfulTest = result;
            } 
        }
        
        public long getLongestSuccessfulDurationNs() {
            // Returns -1 when no test succeeded, which no real duration can equal.
            return _longestSuccessfulTest != null ? _longestSuccessfulTest.getDurationNs() : -1;
        }
    }

    /** I tell you the result of an attempt to test an input. */
    public static final class TesterResult {
        private final long _durationNs;
        private byte[] _data;
        private EDisplayMode _displayMode;
        private EVideoConnector _videoConnector;

        /**
         * Memoized so the chunk is built at most once per result, even if previews are requested
         * repeatedly; a failed result memoizes null.
         */
        private final Supplier<PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata> _vPic =
            Suppliers.memoize(new Supplier<PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata>() {
                    public PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata get() {
                        if (_data == null) {
                            return null;
                        } else {
                            return toChunk(_data, _displayMode).get();
                        }
                    }
                });

        TesterResult(long durationNs,
                  byte[] data,
                  EVideoConnector connector,
                  EDisplayMode displayMode) {
            _durationNs = durationNs;
            _data = data;
            _videoConnector = connector;
            _displayMode = displayMode;
        }

        /** Copy-accesses the internal byte array used in this test.
         @precondition the test was successful
         @return the byte array data, if the test was successful (e.g. if the test returned a frame
         of the display type in question)  */
        public byte[] getData() {
            // Returns a copy so callers cannot change the bytes behind the memoized chunk.
            return PrimitiveUtils.deepCopy(_data);
        }

        /**
         @precondition the test was successful
         @postcondition the returned array  data, if the test was successful (e.g. if the test returned a frame
         of the display type in question)  */
        public PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata asChunk() {
            return _vPic.get();
        }

        /** Accesses the duration of the capture attempt. */
        public long getDurationNs() {
            return _durationNs;
        }

        /** Accesses the display mode that was attempted. */
        public EDisplayMode getDisplayMode() {
            return _displayMode;
        }

        /** Accesses the vide connector that was attempted. */
        public EVideoConnector getVideoConnector() {
            return _videoConnector;
        }

        /** Returns whether the capture attept was successful. */
        public boolean isSuccessful() {
            // Success is defined purely by having frame data; the duration is not consulted.
            return _data != null;
        }
    }

    public static final class Progress {
        private final int _numAvailableConfigs;
        private final int _numTestedConfigs;

        Progress(int numAvailableConfigurations, int numTestedConfigurations) {
            _numAvailableConfigs = numAvailableConfigurations;
            _numTestedConfigs = numTestedConfigurations;
        }

        public int getNumAvailableConfigurations() {
            return _numAvailableConfigs;
        }

        public int getNumTestedConfigurations() {
            return _numTestedConfigs;
        }

        public double getProgress() {
            // With nothing to test and nothing tested, the run counts as complete, giving 1.0;
            // e.g. 3 of 4 configurations tested gives 0.75.
            return _numTestedConfigs == 0 && _numAvailableConfigs == 0 ? 1.0 :
                _numAvailableConfigs == 0 ? 0.0 :
                (double)_numTestedConfigs / _numAvailableConfigs;
        }
    }

    /**
     @precondition The card has not been initted, and is not being used.
     @postcondition The card has NOT been initted, and is STILL not being used.  */
    public static TesterResult test(
                                    BlackMagic.Card card,
                                    EVideoConnector connector,
                                    EDisplayMode displayMode,
                                    long detectionTimeoutMillis) {
        // Start the capture session

        final int cardIndex = card.getIndex();
        final int sessionID = bmdCaptureInit(cardIndex);

        // A negative session ID means init failed; returning here skips the finally blocks, so no
        // stop or uninit is issued for a session that never existed.
        if (sessionID < 0) {
            System.err.println("Card " + cardIndex + " failed to get a valid sessionID.\n");
            return new TesterResult(0, null, connector, displayMode);
        }

        // Used to bracket this attempt's log output, e.g. "0/connector/mode".
        final String sessionName = cardIndex + "/" + connector + "/" + displayMode;

        System.err.println("[" + sessionName + "]");
        System.err.println("Testing card:" + card.getID());
        System.err.println("     ...connector:" + connector);
        System.err.println("     ...display mode:" + displayMode);

        try {
            final CachedFrameCallback callback = new CachedFrameCallback();
            // pass the callback functor as a 'function pointer' to native layer
            if (callback.bmdCaptureSetCallback(cardIndex, sessionID) < 0) {
                System.err.println("     ...but SetCallback() failed!");
                return new TesterResult(0, null, connector, displayMode);
            }

            // The display mode and pixel format are passed by ordinal, so the native side must
            // list them in the same order as these enums.
            if (bmdCaptureConfigure(cardIndex, // Int32 cardIdx
                                   sessionID, // Int32 vDevIdx
                                   displayMode.ordinal(), // Int32 vDispModeIdx
                                   DEFAULT_PX_FMT.ordinal(), // Int32 pxFmtIdx
                                   EAudioSampleRate.AUDIO_SAMPLE_RATE_48000.value(), // Int32 audioSampleRateIdx
                                   EAudioSampleType.AUDIO_SAMPLE_TYPE_16BIT_INT.value(), // Int32 audioSampleDepthIdx
                                   2, // Int32 audioChannelCount
                                   connector.value(), // Int32 vConnectorIdx
                                   EAudioConnector.A_CONN_EMBEDDED.ordinal(), // Int32 aConnectorIdx
                                   EVideoInputFlags.VIDEO_INPUT_FLAG_DEFAULT.ordinal()) // Int32 vInputFlagIdx
                < 0) {
                System.err.println("     ...but configure() failed!");
                return new TesterResult(0, null, connector, displayMode);
            }

            if (bmdCaptureStart(cardIndex, sessionID) < 0) {
                System.err.println("     ...but startCapture() failed!");
                return new TesterResult(0, null, connector, displayMode);
            }

            // Test the session
            final long startTimeNs = System.nanoTime();
            try {
                System.err.println("Test beginning... ");

                // Resolves only once five video frames have arrived, so a signal that delivers
                // fewer frames within the timeout falls through to the last-frame check below.
                final BmdNative.Frame frame = callback.toFuture().get(detectionTimeoutMillis, TimeUnit.MILLISECONDS);

                System.err.println("     ...and succeeded.");

                return new TesterResult(System.nanoTime() - startTimeNs,
                                        frame.getData(),
                                        connector, displayMode);
            } catch (java.util.concurrent.TimeoutException exception) {
                // A timeout is not yet a failure: if at least one video frame arrived before the
                // fifth, that frame is used and the test still succeeds, with its duration
                // measured up to this point.
                final Optional<BmdNative.Frame> lastFrame = callback.getLastFrame();
                for (BmdNative.Frame frame : lastFrame.asSet()) {
                    System.err.println("     ...and succeeded.");

                    return new TesterResult(System.nanoTime() - startTimeNs,
                                            frame.getData(),
                                            connector, displayMode);
                }

                System.err.println("    ...but failed to grab frame.");
            } finally {
                // Stop the capture session
                System.err.println("Test took " + (System.nanoTime() - startTimeNs) + " [ns]");

                System.err.println("Stopping capture session...");
                // Runs whether the frame wait succeeded, timed out or threw, and always before the
                // outer finally uninitializes the session, so stop precedes uninit.
                bmdCaptureStop(cardIndex, sessionID);
            }
        } catch (Exception exception) {
            // Any checked exception from the wait (interruption, execution failure) is rethrown
            // unchecked; the finally blocks still stop and uninit the session first.
            throw new RuntimeException(exception);
        } finally {
            System.err.println("Uninitializing session...");
            System.err.println("[/" + sessionName + "]\n");
            // Reached on every path after a valid session ID, including the early returns after a
            // failed callback, configure or start, so the session is always released.
            bmdCaptureUninit(cardIndex, sessionID);
        }

        // Only reached when the wait timed out and no video frame at all had arrived; a zero
        // duration marks failure together with the null data.
        return new TesterResult(0, null, connector, displayMode);
    }

    private static Optional<PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata> toChunk(byte[] data,
                                                                                     EDisplayMode displayMode) {
        if (data == null) {
            return Optional.absent();
        }

        final PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata.PIX_FMT pxFmt =
            BlackMagic.toByteArrPxFmt(DEFAULT_PX_FMT);

        // The preview assumes the frame was captured in the default pixel format and at the
        // display mode's full size, matching the configure call.
        return Optional.of(new PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata(data,
                                                            data.length,
                                                            0,
                                                            0,
                                                            new java.awt.Dimension(displayMode.getWidth(),
                                                                                   displayMode.getHeight()),
                                                            pxFmt));
    }

    /** Caches incoming video frames from the native capture callback. */
    private static class CachedFrameCallback extends CallBacks {
        /** The number of frames to obtain before we lock in our {@link #_bestFrame}. */
        private final int _targetNumFrames = 5;

        /** Whether or not we should lock the current {@link #_lastFrame}. */
        private volatile boolean _isLocked = false;

        /** The current number of frames that have been entered into this callback. */
        private int _numFrames = 0;
        /**
         * Held atomically so the timeout path in the testing thread sees the latest frame written
         * by the callback thread.
         */
        private AtomicReference<Frame> _lastFrame = new AtomicReference<Frame>();

        private SettableFuture<Frame> _bestFrame = SettableFuture.create();

        public void onInputFrameArrived(BmdNative.Frame frame) {
            // Audio and null frames are ignored, so only video frames count toward the target.
            if (_isLocked || frame == null || frame.getStreamType() != EStreamType.STREAM_TYPE_VIDEO) {
                return;
            }

            _numFrames++;
            _lastFrame.set(frame);

            // Completes the future with the fifth video frame, e.g. frames one to four only update
            // the last frame.
            if (_numFrames >= _targetNumFrames) {
                _bestFrame.set(frame);
                _isLocked = true;
            }
        }

        public ListenableFuture<Frame> toFuture() {
            return _bestFrame;
        }

        public Optional<Frame> getLastFrame() {
            return Optional.fromNullable(_lastFrame.get());
        }
    }
}
