/*
 * Captures audio and video from a capture card through native calls and delivers them to
 * registered listeners. The constructor of Default picks an initial input and display mode. Each
 * start builds a native callback that stamps every arriving frame with elapsed and system times
 * and pushes it into one of two FrameBuffers. Each buffer's reader thread fans frames out to its
 * listeners. Audio is regrouped into fixed 2048-byte chunks with generated timestamps, while each
 * video frame is passed whole with the display mode's size. start, stop, close and isRunning share
 * START_STOP_LOCK and the session id, which is -1 while idle.
 */
package com.obmevan.plugins.capture.blackmagic;

import com.obmevan.cattura_commons.vos.concurrent.FrameBuffer;
import com.obmevan.cattura_commons.vos.concurrent.Runner;
import com.obmevan.cattura_media_commons.vos.audio.TimestampGenerator;
import com.obmevan.plugins.capture.blackmagic.jni.BmdNative;
import com.obmevan.share.media.commons.MediaData;
import com.obmevan.share.media.commons.PrimitiveStruct;
import com.obmevan.share.utils.interfaces.Callback;
import com.obmevan.share.utils.time.Clock;
import com.obmevan.share.utils.time.FPS;
import com.obmevan.share.utils.validate.Validate;
import com.google.common.collect.ImmutableList;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;

/**
 * Setters return the reader itself so configuration calls chain, and start, stop and close drive
 * one native capture session at a time.
 */
public interface Reader {

    public Reader setVideoInput(final BlackMagic.VideoInput input);
    public Reader setAudioConnector(final BmdNative.EAudioConnector aConnector);
    public Reader setAudioSampleRate(final BmdNative.EAudioSampleRate sampleRate);
    public Reader setAudioSampleDepth(final BmdNative.EAudioSampleType sampleDepth);
    public Reader setAudioChannelsNum(final int numberOfChannels);
    public Reader setDisplayMode(final BmdNative.EDisplayMode displayMode);
    public Reader registerAListener(final AudioListener listener);
    public Reader unregisterAListener(final AudioListener listener);
    public Reader registerVListener(final VideoListener listener);
    public Reader unregisterVListener(final VideoListener listener);
    /**
     * In Default, video frames beyond the target rate are dropped in the native callback, before
     * they reach the video buffer.
     */
    public Reader throttleVideoIn(final double fps);
    public void start();
    public void stop();
    public boolean isRunning();
    public void close();
    /**
     * In Default, a running capture is stopped for the test and restarted afterwards.
     */
    public boolean test();

    public BmdNative.EPixelFormat getPixelFormat();
    public BmdNative.EDisplayMode getDisplayMode();
    public BmdNative.EAudioConnector getAudioConnector();
    public BlackMagic.Card getCard();
    public BmdNative.EVideoConnector getVideoConnector();
    public AudioFormat getAFmt();
    /**
     * Byte length of every chunk passed to AudioListener.onASamples.
     */
    public int getAOutLen();

    public static interface AudioListener {
        /**
         * Called with audio chunks of {@link Reader#getAOutLen()} bytes each.
         * @param dataOfExactlyLength
         */
        public void onASamples(final PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata dataOfExactlyLength);
    }

    /**
     * Each call carries one whole frame's bytes, its elapsed and system timestamps, the display
     * mode's width and height, and the pixel format.
     */
    public static interface VideoListener {
        public void onVPic(final PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata dataOfPicLength );
    }

    /**
     * Holds one card, at most one native session, and two frame buffers whose reader threads call
     * the listeners.
     */
    public static final class Default implements Reader {

        // <editor-fold desc="Private Constants">
        /**
         * Starting/stopping the card, buffers, etc. is done in a synchronized block;
         * this lock is that object.
         */
        private final Object START_STOP_LOCK = new Object();
        // </editor-fold>

        // <editor-fold desc="Private Fields">
        private final BlackMagic.Card _card;
        /**
         * -1 while no capture is running; see {@link #isRunning()}.
         */
        private int _sessionId = -1;
        /**
         * Copy-on-write sets let the reader threads iterate listeners while other threads register
         * or unregister without extra locking. Registering the same listener twice has no effect,
         * since these are sets.
         */
        private final Set< AudioListener > _aListeners =
                new CopyOnWriteArraySet<AudioListener>();
        private final Set< VideoListener > _vListeners =
                new CopyOnWriteArraySet<VideoListener>();
        // </editor-fold>

        // <editor-fold desc="Default Settings">
        private BmdNative.EPixelFormat _pxFmt = BlackMagic.DEFAULT_PX_FMT;
        /**
         * Chosen by the constructor and replaceable through the setters. The video reader reads it
         * on every frame to size the picture.
         */
        private BmdNative.EDisplayMode _displayMode;
        private BlackMagic.VideoInput _vInput;
        private BmdNative.EAudioConnector _aConnector = BmdNative.EAudioConnector.A_CONN_EMBEDDED;
        private BmdNative.EAudioSampleRate _aSampleRate = BmdNative.EAudioSampleRate.AUDIO_SAMPLE_RATE_48000;
        private BmdNative.EAudioSampleType _aSampleDepth = BmdNative.EAudioSampleType.AUDIO_SAMPLE_TYPE_16BIT_INT;
        private int _aNumChannels = 2;
        /**
         * Receives raw audio frames from the native callback and hands them to a reader thread,
         * which regroups them into chunks.
         */
        private final FrameBuffer< BmdNative.Frame > _aBuffer;
        private final FrameBuffer< BmdNative.Frame > _vBuffer;
        /**
         * Null means no throttling. Each throttleVideoIn call replaces it.
         */
        private FPS.VO.AnalyzeTimestampsCounter _vFPSThrottle;
        /**
         * Chunk size in bytes, also passed to the timestamp generator. With the default 48 kHz,
         * 16-bit, 2-channel format, one sample frame is 4 bytes, so a chunk holds 512 sample
         * frames, about 10.67 ms.
         */
        private final  int  _aOutLen = 2048;
                   /**
                    * Null until makeAudioFormat builds it from valid settings. start builds it if
                    * it is still null.
                    */
                   private AudioFormat                         _aFmt;
        /**
         * Recreated on each start with _aOutLen as its bound. The audio reader feeds it raw
         * payloads and sends on the arrays it returns.
         */
        private PrimitiveStruct.Chunk.Utils.BoundedBuffer.ByteArr   _aBoundedBuffer;
        private TimestampGenerator                  _aTsGenerator;
        // </editor-fold>

        Default( final BlackMagic.Card card ){
            // The card's inputs must be non-empty. vInputs.get(0) fails on an empty list when no
            // input has tested modes.
            this._card = card;

            // We'll go ahead and init the capture format as follows:
            //      1.  We try to find the first input with a non-empty tested display modes list
            //      2.  Failing that, we set the _vInput to the first enumerated input
            //          and set the _displayMode to the first tested mode if available or the
            //          first found mode of all if not.
            final List< BlackMagic.VideoInput > vInputs = card.getVideoInputs();

            // The first input, in list order, that has any tested modes wins, together with its
            // first tested mode.
            for( final BlackMagic.VideoInput vInput : vInputs )
                if( !vInput.getTestedDisplayModes().isEmpty() ){
                    this._vInput     = vInput;
                    this._displayMode = this._vInput.getTestedDisplayModes().get( 0 );
                    break;
                }

            if( this._vInput == null ){
                this._vInput = vInputs.get( 0 );
                // The supported modes are copied into a list so their first element, in iteration
                // order, can be taken. That element is used only when the input has no tested
                // modes.
                this._displayMode =
                        !this._vInput.getTestedDisplayModes().isEmpty()
                     ?  this._vInput.getTestedDisplayModes().get( 0 )
                     : ImmutableList.copyOf(
                             this._vInput.getSupportedDisplayModes()
                       ).get( 0 );
            }

            this._aBuffer = new FrameBuffer<BmdNative.Frame>(
                    100,
                    100L,
                    new FrameBuffer.Listener.Mixin<BmdNative.Frame>(){
                        // Runs on the audio buffer's reader thread for each pushed audio frame.
                        @Override
                        public void onRead(
                                final  BmdNative.Frame    nextItem,
                                final  Callback onReadComplete
                        ){
                            // The system stamp marks when the frame arrived, the end of its
                            // payload. Subtracting the payload's duration, computed from its size
                            // and _aFmt, moves ts to the payload's start. For example, 4096 bytes
                            // in the default format are 1024 sample frames, about 21.33 ms.
                            long ts = nextItem.getSysTimestampNs();
                            final long amtReadNs =
                                    MediaData.
                                            Utils.
                                            Audio.
                                            bytesToNs(
                                                    nextItem.getSize(),
                                                    Default.this._aFmt
                                            );
                            ts -= amtReadNs;
                            // Every array returned by put is sent as one chunk. If put returns
                            // none for this frame, no listener is called.
                            final List < byte[] > bytesOfLength =
                                    Default.this._aBoundedBuffer.put( nextItem.getData() );
                            long eTs ;
                            for( final byte[] arr : bytesOfLength ){
                                // The elapsed stamp is read before incTsNs, so each chunk carries
                                // the generator's value from before its own increment.
                                eTs = Default.this._aTsGenerator.prevElapsedTsNs();
                                for( final AudioListener l : Default.this._aListeners )
                                    l.onASamples(
                                        new PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata(
                                                arr,
                                                Default.this._aOutLen,
                                                eTs,
                                                ts,
                                                Default.this._aFmt
                                        )
                                    );
                                Default.this._aTsGenerator.incTsNs();
                                // Advancing by one period per chunk gives consecutive chunks from
                                // one payload increasing system timestamps, starting at the
                                // payload's start.
                                ts += Default.this._aTsGenerator.periodNs();
                            }
                        }
                    }
            );

            // Both buffers get the same four settings, here and after the video buffer is built.
            this._aBuffer.dropFramesUntilThreadRunning( true );
            this._aBuffer.dropFramesWhilePaused( true );
            this._aBuffer.flushBufferOnShutdown( true );
            this._aBuffer.logReadTimeouts( false );

            this._vBuffer = new FrameBuffer<BmdNative.Frame>(
                    100,
                    100L,
                    new FrameBuffer.Listener.Mixin<BmdNative.Frame>(){

                        // The pixel format is fixed, so we can
                        //  simply compute this mapping once.
                        private final PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata.PIX_FMT _byteArrPxFmt =
                                com.obmevan.plugins.capture.blackmagic.
                                BlackMagic.toByteArrPxFmt(
                                    Default.this._pxFmt
                                );

                        // Runs on the video buffer's reader thread for each pushed video frame.
                        @Override
                        public void onRead(
                                final BmdNative.Frame    nextItem,
                                final Callback onReadComplete
                        ){

                            // With no listeners the frame is skipped before any wrapper or
                            // Dimension is allocated.
                            final int numberOfListeners = Default.this._vListeners.size();
                            if( numberOfListeners == 0 )
                                return;
                            final long eTs = nextItem.getElapsedTimestampNs();
                            final long ts  = nextItem.getSysTimestampNs();
                            // Every listener gets its own wrapper, but all wrappers take the array
                            // returned by the same nextItem.getData() call.
                            for( final VideoListener l : Default.this._vListeners )
                                l.onVPic(
                                    new PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata(
                                            nextItem.getData(),
                                            nextItem.getSize(),
                                            eTs,
                                            ts,
                                            new Dimension(
                                                    Default.this._displayMode.getWidth(),
                                                    Default.this._displayMode.getHeight()
                                            ),
                                            this._byteArrPxFmt
                                    )
                                );
                        }
                    }
            );
            this._vBuffer.dropFramesUntilThreadRunning( true );
            this._vBuffer.dropFramesWhilePaused( true );
            this._vBuffer.flushBufferOnShutdown( true );
            this._vBuffer.logReadTimeouts( false );
        }

        /**
         * Settings are read here, so changes made through the setters reach the native capture on
         * the next start.
         */
        @Override
        public void start(){

            // A new clock per start gives each session its own elapsed timeline. It is invalidated
            // and read once before the callback can use it.
            final Clock.MonotonicFromZero wallClock = new Clock.MonotonicFromZero();
            wallClock.invalidate();
            wallClock.getElapsed( TimeUnit.NANOSECONDS );

            // At this point the user (might not) have overriden defaults;
            // We finally create the audio format to use and its associated utils
            if( this._aFmt == null ){
                this.makeAudioFormat();
            }
            // Stamps each non-null frame, then routes it by stream type to the audio or video
            // buffer. Frames of other types, or for a buffer not targeted to run, are dropped.
            final BmdNative.CallBacks bmCallback =
                    new BmdNative.CallBacks() {
                @Override
                public void onInputFrameArrived(
                        final BmdNative.Frame frame
                ){
                    if( frame == null )
                        return;
                    final long elapsedNs = wallClock.getElapsed( TimeUnit.NANOSECONDS );
                    final long sysNs     = System.nanoTime();
                    // Note that the sysNs retrieved above is actually in the past,
                    //      meaning that it represents the timestamp of the *system*
                    //      at the moment the frame arrived; therefore, the datetime
                    //      associated with the frame's data spans frame.getSize()
                    //      in the past.
                    frame.setElapsedTimestampNs( elapsedNs );
                    frame.setSysTimestampNs( sysNs );

                    // There's only one audio buffer, regardless of number of channels,
                    // so this throttling is valid.
                    if(     Default.this.isProcessingAudio()
                         && frame.getStreamType() ==
                                BmdNative.EStreamType.STREAM_TYPE_AUDIO
                    ){
                        System.err.println(
                                "[" + Default.this.getCard().getID() + "] " +
                                        "Pushing an " +
                                        frame.getStreamType() + " " +
                                        "frame; " +
                                        "buffer size " +
                                        Default.this._aBuffer.size()
                        );
                        Default.this._aBuffer.push(
                                frame,
                                Callback.noop
                        );
                    } else if(
                            Default.this.isProcessingVideo()
                            &&
                            frame.getStreamType() == BmdNative.EStreamType.STREAM_TYPE_VIDEO
                    ){
                        // The throttle sees only video frames, with the elapsed stamp. Frames it
                        // rejects are dropped before the buffer, so they take no buffer slot.
                        if(     Default.this._vFPSThrottle != null
                             && ! Default.this._vFPSThrottle.shouldUseWithUpdateInternals(
                                    elapsedNs
                                )
                        )
                            return;
                        System.err.println(
                                "[" + Default.this.getCard().getID() + "] " +
                                        "Pushing an " +
                                        frame.getStreamType() + " " +
                                        "frame; " +
                                        "buffer size " +
                                        Default.this._vBuffer.size()
                        );
                        Default.this._vBuffer.push(
                                frame,
                                Callback.noop
                        );
                    }
                }
            };

            // Restarting, buffer startup and all native session calls happen under this lock, so
            // two starts or a start and a stop cannot interleave.
            synchronized( this.START_STOP_LOCK ){
                if( this.isRunning() ){
                    System.err.println( "Capture is already running! Stopping the current one." );
                    // stop takes START_STOP_LOCK again. Java monitors are reentrant, so the nested
                    // call proceeds on this thread.
                    this.stop();
                }
                // The regrouping buffer and timestamp generator are recreated on every start, once
                // a running capture has stopped, so leftover bytes and timestamp counts from a
                // previous session do not carry over.
                this._aBoundedBuffer = new PrimitiveStruct.Chunk.Utils.BoundedBuffer.ByteArr( this._aOutLen );
                this._aTsGenerator =
                        new TimestampGenerator( this._aOutLen, this._aFmt );

                // Each buffer's reader thread starts only if listeners of its kind are registered
                // at this point.
                if( ! this._aListeners.isEmpty() )
                    this._aBuffer.startup(
                            "BMAudioBuffer@" +
                            this._card.getID()
                    );
                if( ! this._vListeners.isEmpty() )
                    this._vBuffer.startup(
                            "BMVideoBuffer@" +
                            this._card.getID()
                    );

                final int cardIndex = this._card.getIndex();
                // The returned id marks the session as running for isRunning. Callback, configure
                // and start then all use it, and stop undoes the session with stop followed by
                // uninit.
                this._sessionId =
                        BmdNative.bmdCaptureInit(
                                cardIndex
                        );
                bmCallback.bmdCaptureSetCallback(
                        cardIndex,
                        this._sessionId
                );

                // Configure the capture
                final int pxFmt      = this._pxFmt.ordinal();
                final int dispMode   = this._displayMode.ordinal();
                // With no selected input, the HDMI connector is used.
                final int vConn      =
                                this._vInput == null
                                ? BmdNative.EVideoConnector.V_CONN_HDMI.value()
                                : this._vInput.getConnector().value();
                final int aConn      = this._aConnector.ordinal();
                final int vInputFlag = BmdNative.EVideoInputFlags.VIDEO_INPUT_FLAG_DEFAULT.ordinal();

                BmdNative.bmdCaptureConfigure(
                        cardIndex,
                        this._sessionId,
                        dispMode,
                        pxFmt,
                        this._aSampleRate.value(),
                        this._aSampleDepth.value(),
                        this._aNumChannels,
                        vConn,
                        aConn,
                        vInputFlag
                );
                BmdNative.bmdCaptureStart(
                        cardIndex,
                        this._sessionId
                );
            }
        }

        @Override
        public void stop(){
            // Buffers are shut down and joined before the native session is stopped. An
            // interruption while joining is logged, and stopping continues.
            synchronized( this.START_STOP_LOCK ){
                if( ! this.isRunning() ){
                    System.err.println( "There is no capture currently running!" );
                    return;
                }
                try {
                    this._aBuffer.shutdownAndJoin();
                } catch( final InterruptedException ex ){
                    Logger.getLogger( Reader.class.getName() ).log(
                        Level.SEVERE,
                        null,
                        ex
                    );
                }
                try {
                    this._vBuffer.shutdownAndJoin();
                } catch( final InterruptedException ex ){
                    Logger.getLogger( Reader.class.getName() ).log( Level.SEVERE, null, ex );
                }
                BmdNative.bmdCaptureStop(
                    this._card.getIndex(),
                    this._sessionId
                );
                BmdNative.bmdCaptureUninit(
                    this._card.getIndex(),
                    this._sessionId
                );
                // Resetting to -1 makes isRunning false, so a second stop only prints a message.
                this._sessionId = -1;
            }
        }

        @Override
        public void close(){
            // Unlike stop, does nothing and prints nothing when idle.
            synchronized( this.START_STOP_LOCK ){
                if( this.isRunning() )
                    this.stop();
            }
        }

        @Override
        public boolean isRunning(){
            // Reading under the lock keeps the check consistent with start and stop, which change
            // the id under the same lock.
            synchronized( this.START_STOP_LOCK ){
                return this._sessionId > -1;
            }
        }

        /**
         * Runs a Tester on the card, limited to the current connector and display mode. A capture
         * running on entry is stopped first and started again before the result is read.
         */
        @Override
        public boolean test(){
            boolean stopAndAfterStart = false;
            if( this.isRunning() ){
                stopAndAfterStart = true;
                this.stop();
            }

            final Tester tester = new Tester( this._card );
            tester
                    .setVideoConnectorsToTest(
                            Arrays.asList(
                                this._vInput.getConnector()
                            )
                    )
                    .setDisplayModesToTest(
                            Arrays.asList(
                                this._displayMode
                            )
                    );
            tester.test();

            if( stopAndAfterStart )
                this.start();

            // The result is read from the tester's inputs: true only if the input with
            // the selected connector lists the selected mode as tested. This requires _vInput to
            // be non-null.
            for( final BlackMagic.VideoInput input : tester.getVideoInputs() )
                if( input.getConnector() == this._vInput.getConnector() )
                    return input.getTestedDisplayModes().contains(
                            this._displayMode
                    );

            return false;
        }

        /**
         * Leaves the display mode unchanged. With a null input, start uses HDMI and
         * getVideoConnector returns null.
         */
        @Override
        public Reader setVideoInput(
                final BlackMagic.VideoInput input
        ){
            this._vInput = input;
            return this;
        }

        @Override
        public Reader setAudioConnector(
                final BmdNative.EAudioConnector aConnector
        ){
            this._aConnector = aConnector;
            return this;
        }

        /**
         * Not checked against the input's supported modes. The video reader also uses it to size
         * the delivered pictures.
         */
        @Override
        public Reader setDisplayMode(
                final BmdNative.EDisplayMode dispMode
        ){
            this._displayMode = dispMode;
            return this;
        }

        /**
         * Each call replaces any earlier throttle with a fresh counter.
         */
        @Override
        public Reader throttleVideoIn(
                final double targetFPS
        ){
            this._vFPSThrottle = new FPS.VO.AnalyzeTimestampsCounter( targetFPS );
            return this;
        }

        /**
         * Rebuilds _aFmt immediately. The timestamp generator and the native configuration take
         * the new rate on the next start.
         */
        @Override
        public Reader setAudioSampleRate(
                final BmdNative.EAudioSampleRate sampleRate
        ){
            this._aSampleRate = sampleRate;
            this.makeAudioFormat();
            return this;
        }

        @Override
        public Reader setAudioSampleDepth(
                final BmdNative.EAudioSampleType sampleDepth
        ){
            this._aSampleDepth = sampleDepth;
            this.makeAudioFormat();
            return this;
        }

        /**
         * The count is stored without checks and used as-is by the AudioFormat and the native
         * configuration.
         */
        @Override
        public Reader setAudioChannelsNum(
                final int numberOfChannels
        ){
            this._aNumChannels = numberOfChannels;
            this.makeAudioFormat();
            return this;
        }

        @Override
        public BmdNative.EPixelFormat getPixelFormat(){
            return this._pxFmt;
        }

        @Override
        public BmdNative.EDisplayMode getDisplayMode(){
            return this._displayMode;
        }

        @Override
        public BmdNative.EAudioConnector getAudioConnector(){
            return this._aConnector;
        }

        @Override
        public BlackMagic.Card getCard(){
            return this._card;
        }

        /**
         * Null when no input is selected.
         */
        @Override
        public BmdNative.EVideoConnector getVideoConnector(){
            return this._vInput != null ? this._vInput.getConnector() : null;
        }

        @Override
        public javax.sound.sampled.AudioFormat getAFmt(){
            return this._aFmt;
        }

        @Override
        public int getAOutLen(){
            return this._aOutLen;
        }

        /**
         * Adding does not start the audio buffer. Only start does that, when audio listeners
         * exist.
         */
        @Override
        public Reader registerAListener(
                final Reader.AudioListener listener
        ){
            this._aListeners.add( listener );
            return this;
        }

        @Override
        public Reader registerVListener(
                final Reader.VideoListener listener
        ){
            this._vListeners.add( listener );
            return this;
        }

        @Override
        public Reader unregisterAListener(
                final Reader.AudioListener listener
        ){
            this._aListeners.remove( listener );
            return this;
        }

        @Override
        public Reader unregisterVListener(
                final Reader.VideoListener listener
        ){
            this._vListeners.remove( listener );
            return this;
        }

        // <editor-fold desc="Private Implementation">
        private void makeAudioFormat(){
            // When Validate.isValid rejects the depth or rate, _aFmt becomes null instead of a
            // format.
            final boolean hasValidRequiredFields =
                    Validate.isValid(
                            this._aSampleDepth,
                            this._aSampleRate
                    );
            // Signed little-endian PCM with the depth's value as bits per sample. For 48000 Hz, 16
            // bits and 2 channels that is 4 bytes per sample frame.
            this._aFmt =
                    hasValidRequiredFields
                    ? new AudioFormat(
                            this._aSampleRate.value(),
                            this._aSampleDepth.value(),
                            this._aNumChannels,
                            true,
                            false
                      )
                    : null;
        }

        /**
         * Uses the target state rather than the current state, so frames can be pushed while the
         * buffer is still moving toward RUNNING.
         */
        private boolean isProcessingAudio(){
            return this._aBuffer.targetState() == Runner.Listener.STATE.RUNNING;
        }

        private boolean isProcessingVideo(){
            return this._vBuffer.targetState() == Runner.Listener.STATE.RUNNING;
        }
        // </editor-fold>

    }

}
