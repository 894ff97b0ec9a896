/*
 * Keeps a client connection to a Blackmagic capture daemon and exposes its cards and media
 * streams, using a command channel for IPC messages and a data address for media frames. A
 * background loop checks the command connection every 2.5 s, reconnects when it drops, and resends
 * any card request that was still pending. Card lists reach callers through a SettableFuture that
 * the CARDS_DETECTED handler completes after it fetches one preview frame per display mode over
 * the data address. Readers are cached per card index. Each reader opens its own data connection,
 * sends a text request line built from its settings, and routes audio and video frames through
 * separate buffers to its registered listeners. OPTIONS_LOCK guards the creation and replacement
 * of the _cards future.
 */
package com.obmevan.plugins.capture.blackmagic;

import com.obmevan.cattura_commons.utilities.parsing.DataStructure;
import com.obmevan.cattura_commons.vos.concurrent.FrameBuffer;
import com.obmevan.cattura_commons.vos.concurrent.Runner;
import com.obmevan.ipc_plugin.AnnotatedHandler;
import com.obmevan.ipc_plugin.impl.IPCWithResponses;
import com.obmevan.ipc_plugin.impl.SocketsIPC;
import com.obmevan.media_protocol.MediaProtocol;
import com.obmevan.media_protocol.MediaReader;
import com.obmevan.plugins.capture.blackmagic.BlackMagic.BlackMagicConfiguration;
import com.obmevan.plugins.capture.blackmagic.jni.BmdNative.EAudioConnector;
import com.obmevan.plugins.capture.blackmagic.jni.BmdNative.EAudioSampleRate;
import com.obmevan.plugins.capture.blackmagic.jni.BmdNative.EAudioSampleType;
import com.obmevan.plugins.capture.blackmagic.jni.BmdNative.EDisplayMode;
import com.obmevan.plugins.capture.blackmagic.jni.BmdNative.EPixelFormat;
import com.obmevan.plugins.capture.blackmagic.jni.BmdNative.EVideoConnector;
import com.obmevan.share.media.commons.PrimitiveStruct;
import com.obmevan.share.utils.interfaces.Callback;
import com.obmevan.share.utils.time.Time;
import com.obmevan.share.utils.validate.Validate;
import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.awt.Dimension;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;

import lombok.SneakyThrows;

import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;

public class BlackmagicClient
{
    private static final Logger LOGGER = Logger.getLogger(BlackmagicClient.class.getName());
    /**
     * Serves both as the reconnect loop's period and as the one-time wait in getCards before it
     * gives up on an absent connection.
     */
    private static final long RECONNECT_INTERVAL_MS = 2500;
    /**
     * Held while _cards is replaced and the matching request is sent, so two concurrent requests
     * cannot interleave their future and message.
     */
    private final Object OPTIONS_LOCK = new Object();
    /**
     * Records which card request is outstanding, so the reconnect loop knows whether to resend
     * REDETECT, REQUEST_CARDS or nothing after a reconnect.
     */
    private enum REDETECTION_STATE
    {
        NONE,
        REQUESTING,
        REDETECTING
    }
    private REDETECTION_STATE _redetectionState = REDETECTION_STATE.NONE;
    private SocketsIPC.IPCClient _ipc;
    private IPCWithResponses _ipcWithResponses;
    private final SocketAddress _commandAddress, _dataAddress;
    /**
     * In the code shown, the only task submitted here is the endless reconnect loop, which
     * occupies one pool thread for the client's lifetime.
     */
    private final ListeningExecutorService _executor = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool());
    /**
     * Stays null until the first request or an unsolicited CARDS_DETECTED. Each request replaces
     * it with a fresh future, so callers holding an earlier future are never completed by later
     * results.
     */
    private SettableFuture<List<BlackMagic.Card>> _cards;
    /**
     * No size or expiry limit is configured, so each card index keeps its one lazily built reader
     * for as long as the client exists.
     */
    private final LoadingCache<Integer, Reader> _clientReaders = CacheBuilder.newBuilder().build(
            new CacheLoader<Integer, Reader>()
            {
                @Override
                public Reader load(Integer key) throws Exception
                {
                    return new ReaderImpl(key, _dataAddress);
                }
            });
    /**
     * Starts at 1.0, meaning no detection is running. DETECTION_PROGRESS messages overwrite it,
     * and a successful CARDS_DETECTED resets it to 1.0.
     */
    private volatile double _detectionProgress = 1.0;

    public BlackmagicClient(SocketAddress commandAddress, SocketAddress dataAddress) throws IOException
    {
        _commandAddress = commandAddress;
        _dataAddress = dataAddress;
        // Only submits the background loop and returns at once, so isConnected can still be false
        // right after construction.
        connect();
    }

    public ListenableFuture<List<BlackMagic.Card>> requestCards()
    {
        return msgCards(false);
    }

    public ListenableFuture<List<BlackMagic.Card>> redetect()
    {
        return msgCards(true);
    }

    /**
     * When disconnected it returns an already completed empty list and leaves _cards and the
     * redetection state unchanged, so nothing is resent later.
     */
    private ListenableFuture<List<BlackMagic.Card>> msgCards(boolean isRedetecting)
    {
        if (!isConnected())
        {
            return Futures.immediateFuture(Collections.<BlackMagic.Card>emptyList());
        }

        synchronized (OPTIONS_LOCK)
        {
            _cards = SettableFuture.create();
            _redetectionState = isRedetecting ? REDETECTION_STATE.REDETECTING : REDETECTION_STATE.REQUESTING;
            _ipc.transmit(isRedetecting ? "REDETECT" : "REQUEST_CARDS", null);

            return _cards;
        }
    }

    /**
     * Waits one reconnect interval for the background loop to connect, for example just after
     * construction, and returns an empty list if it still has not. The first successful call
     * triggers a card request. All calls then block on the current future.
     */
    @SneakyThrows
    public List<BlackMagic.Card> getCards()
    {
        if (!isConnected())
        {
            Time.sleep(RECONNECT_INTERVAL_MS);
            if (!isConnected()) return Collections.emptyList();
        }
        synchronized (OPTIONS_LOCK)
        {
            if (_cards == null) requestCards();
        }
        // Blocks until CARDS_DETECTED completes the future. A preview failure set on the future
        // comes back as an ExecutionException, which @SneakyThrows rethrows unchecked.
        return _cards.get();
    }

    private void connect() throws IOException
    {
        _executor.submit(new Runnable()
        {
            @Override
            public void run()
            {
                // Never exits. The check runs once per RECONNECT_INTERVAL_MS whether the previous
                // attempt succeeded or failed.
                while (true)
                {
                    if (!isConnected())
                    {
                        // Clearing the stale references here means the lost-connection warning is
                        // logged once per drop, not on every failed retry.
                        if (_ipc != null)
                        {
                            _ipc = null;
                            _ipcWithResponses = null;
                            LOGGER.log(Level.WARNING, "Lost connection with Blackmagic daemon at [{0}]!", new Object[]{_commandAddress});
                        }

                        try
                        {
                            // Using this object as the handler target routes incoming messages to
                            // the annotated methods, such as onCardsDetected and
                            // onDetectionProgress.
                            _ipc = SocketsIPC.createClient(openClient(_commandAddress), AnnotatedHandler.forTarget(BlackmagicClient.this));
                            _ipcWithResponses = new IPCWithResponses(_ipc);
                            LOGGER.log(Level.INFO, "Connected to Blackmagic daemon at [{0}].", new Object[]{_commandAddress});
                            // Resend a request that was pending when the connection dropped
                            switch (_redetectionState)
                            {
                                case REDETECTING: _ipc.transmit("REDETECT", null); break;
                                case REQUESTING: _ipc.transmit("REQUEST_CARDS", null); break;
                            }
                        }
                        catch (IOException e)
                        {
                            LOGGER.log(Level.WARNING, "Failed to connect to Blackmagic daemon at [{0}]; retrying.", new Object[]{_commandAddress});
                        }
                    }
                    Time.sleep(RECONNECT_INTERVAL_MS);
                }
            }
        });
    }

    /**
     * This can arrive without a request, for example after a reconnect resend. In that case a
     * future is created so the result is not lost. Every display mode of every input opens its own
     * data connection to fetch a preview, so this handler blocks until all previews return. A
     * preview failure fails _cards with its exception.
     */
    @AnnotatedHandler.Handles("CARDS_DETECTED")
    public void onCardsDetected(Object message)
    {
        // Clearing the state first means a reconnect during the slow preview fetching below will
        // not resend the request.
        _redetectionState = REDETECTION_STATE.NONE;
        DataStructure data = DataStructure.create(message);
        List<BlackMagic.Card> cardsList = Lists.newArrayList();
        // Each top-level key is a card alias, and its entry carries the card's index, display
        // alias and video inputs.
        for (String cardAlias: data.keys())
        {
            BlackMagic.Card card = new BlackMagic.Card(
                    (int) data.get(cardAlias).get("index").toInt().getOrRethrow(),
                    cardAlias,
                    data.get(cardAlias).get("alias").toString(),
                    "");
            List<BlackMagic.VideoInput> videoInputs = Lists.newArrayList();
            for (DataStructure videoInputData: data.get(cardAlias).get("videoInputs").values())
            {
                // A placeholder with an empty mode map, used only to build the preview request ID.
                // The line that adds to videoInputs replaces it with an input holding the
                // collected previews.
                BlackMagic.VideoInput videoInput = new BlackMagic.VideoInput(card,
                        videoInputData.get("videoConnector").to(EVideoConnector.class).getOrRethrow(),
                        Collections.<EDisplayMode, PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata>emptyMap());
                // The LinkedHashMap keeps display modes in the order the daemon listed them.
                Map<EDisplayMode, PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata> displayModes = Maps.newLinkedHashMap();
                for (DataStructure dispMode: videoInputData.get("displayModes").values())
                {
                    EDisplayMode mode = dispMode.to(EDisplayMode.class).getOrRethrow();
                    try
                    {
                        displayModes.put(mode, requestPreviewForInput(videoInput, mode));
                    }
                    catch (RuntimeException e)
                    {
                        // Cards already built are discarded, and _detectionProgress is not reset
                        // to 1.0 on this path.
                        synchronized (OPTIONS_LOCK) { if (_cards == null) _cards = SettableFuture.create(); }
                        _cards.setException(e);
                        return;
                    }
                }
                videoInputs.add(new BlackMagic.VideoInput(card, videoInput.getConnector(), displayModes));
            }
            card.setVideoInputs(videoInputs);
            cardsList.add(card);
        }
        _detectionProgress = 1.0;
        synchronized (OPTIONS_LOCK) { if (_cards == null) _cards = SettableFuture.create(); }
        _cards.set(cardsList);
    }

    public double getDetectionProgress()
    {
        return _detectionProgress;
    }

    @AnnotatedHandler.Handles("DETECTION_PROGRESS")
    public void onDetectionProgress(double progress)
    {
        _detectionProgress = progress;
    }

    /**
     * The rollback flag is ignored, and the call behaves exactly like the single-argument
     * overload.
     */
    @Deprecated public Optional<Reader> getReaderForInputId(String inputId, boolean rollback)
    {
        return getReaderForInputId(inputId);
    }

    /**
     * Returns absent when the ID does not parse, when no detected card has its index, or when
     * building the reader fails. Finding the card goes through getCards, so this can block until
     * detection finishes.
     */
    public Optional<Reader> getReaderForInputId(String inputId)
    {
        BlackMagicConfiguration config = BlackMagicConfiguration.parse(inputId).orNull();
        if (config == null) return Optional.absent();
        BlackMagic.Card card = getCard(config.getIndex()).orNull();
        if (card == null) return Optional.absent();
        try
        {
            // The same cached reader is returned for every ID with this card index, so the
            // settings applied below affect every holder of it. Null settings leave earlier values
            // in place.
            Reader reader = _clientReaders.get(config.getIndex());
            if (config.getDisplayMode() != null) reader.setDisplayMode(config.getDisplayMode());
            if (config.getAudioConnector() != null) reader.setAudioConnector(config.getAudioConnector());
            if (config.getVideoConnector() != null) reader.setVideoInput(card.getVideoInput(config.getVideoConnector()).get());
            return Optional.<Reader>of(reader);
        }
        catch (ExecutionException e)
        {
            return Optional.absent();
        }
    }

    public boolean isConnected()
    {
        // Also false before the background loop makes its first connection, because _ipc is still
        // null then.
        return _ipc != null && _ipc.isConnected();
    }

    public ListenableFuture<Map<String, Object>> requestSettings()
    {
        if (!isConnected())
        {
            return Futures.immediateFuture(Collections.<String, Object>emptyMap());
        }
        // The returned future is completed by IPCWithResponses when the daemon answers this
        // request.
        return _ipcWithResponses.transmitGetResponse("REQUEST_SETTINGS", null);
    }

    public void setSettings(Map<String, Object> map)
    {
        if (!isConnected()) return;
        // Sent without waiting for a reply, and silently dropped when disconnected.
        _ipc.transmit("SET_SETTINGS", map);
    }

    /**
     * Opens a short-lived data connection, sends one request line, reads one frame and closes the
     * socket. For a display mode with ordinal 3 the line is input=<inputID>:3;preview=true. The
     * chunk is labeled YUV420p with timestamp 0. Any failure is rethrown as a RuntimeException
     * whose message ends with the request line.
     */
    private PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata requestPreviewForInput(BlackMagic.VideoInput videoInput, EDisplayMode dispMode)
    {
        String reqString = "input=" + videoInput.getID() + ":" + dispMode.ordinal() + ";preview=true\n";
        try
        {
            Socket client = openClient(_dataAddress);
            try
            {
                client.getOutputStream().write(reqString.getBytes(Charsets.UTF_8));
                MediaProtocol.Frame frame = new MediaProtocol.Default().deserialize(client.getInputStream());
                return new PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata(frame.getData(), frame.getSize(), 0,
                            new Dimension(frame.getVideoFormat().getWidth(), frame.getVideoFormat().getHeight()),
                            PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata.PIX_FMT.YUV420p);
            }
            finally { if (client != null) client.close(); }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.getLocalizedMessage() + " [" + reqString + "]", e);
        }
    }

    /**
     * Unix-domain addresses connect through AFUNIXSocket. Other addresses use a plain Socket whose
     * connect call has no timeout.
     */
    private static Socket openClient(SocketAddress address) throws IOException
    {
        if (address instanceof AFUNIXSocketAddress)
        {
            return AFUNIXSocket.connectTo((AFUNIXSocketAddress) address);
        }
        Socket socket = new Socket();
        socket.connect(address);
        return socket;
    }

    /**
     * Performs a linear scan over getCards, so it can wait or block for detection just as that
     * method does.
     */
    private Optional<BlackMagic.Card> getCard(int cardIndex)
    {
        for (BlackMagic.Card card: getCards())
        {
            if (card.getIndex() == cardIndex) return Optional.of(card);
        }
        return Optional.absent();
    }

    /**
     * Streams media for one card index over its own data connection, delivering frames through an
     * audio buffer and a video buffer to separate listener lists.
     */
    private class ReaderImpl implements Reader
    {
        /**
         * Wraps each audio frame as a chunk carrying the frame's system timestamp and audio
         * format, then passes it to every registered audio listener in turn.
         */
        private final FrameBuffer<MediaProtocol.Frame> _aBuffer = new FrameBuffer<>(100, 100,
                new FrameBuffer.Listener.Mixin<MediaProtocol.Frame>()
                {
                    @Override
                    public void onRead(MediaProtocol.Frame frame, Callback<MediaProtocol.Frame> whenDone)
                    {
                        PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata chunk =
                                new PrimitiveStruct.Chunk.ByteArr.WithAudioMetadata(
                                        frame.getData(), frame.getSize(), -1, frame.getSysTimestampNs(),
                                        frame.getAudioFormat().asAudioFormat());
                        for (AudioListener aListener: _aListeners)
                            aListener.onASamples(chunk);
                    }
                });
        /**
         * Builds a separate chunk for each video listener over the same frame data. The frame is
         * skipped entirely when no listeners are registered.
         */
        private final FrameBuffer<MediaProtocol.Frame> _vBuffer = new FrameBuffer<>(100, 100,
                new FrameBuffer.Listener.Mixin<MediaProtocol.Frame>()
                {
                    @Override
                    public void onRead(MediaProtocol.Frame frame, Callback<MediaProtocol.Frame> whenDone)
                    {
                        final int numListeners = _vListeners.size();
                        if (numListeners == 0) return;
                        final long sysNs = frame.getSysTimestampNs(); // this is the same for all listeners
                        for (VideoListener vListener: _vListeners)
                        {
                            PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata pic = new PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata(frame.getData(),
                                    frame.getSize(), -1, sysNs,
                                    new Dimension(frame.getVideoFormat().getWidth(), frame.getVideoFormat().getHeight()),
                                    PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata.PIX_FMT.YUV420p);
                            vListener.onVPic(pic);
                        }
                    }
                });
        private final int _cardIndex;
        private final CopyOnWriteArrayList<AudioListener> _aListeners = Lists.newCopyOnWriteArrayList();
        private final CopyOnWriteArrayList<VideoListener> _vListeners = Lists.newCopyOnWriteArrayList();
        private final SocketAddress _address;
        private final AtomicBoolean _isRunning = new AtomicBoolean(false);
        /**
         * A value of -1 means no throttling, and only values above 0 add an fps field to the
         * request.
         */
        private volatile double _vTargetFPS = -1;
        private final Runner _runner;
        /**
         * Null until makeAudioFormat runs, and null again if the current depth and rate fail
         * validation.
         */
        private AudioFormat _aFmt;
        /**
         * Audio defaults are the embedded connector, 48000 Hz, 16-bit integer samples and 2
         * channels.
         */
        private EAudioConnector _aConnector = EAudioConnector.A_CONN_EMBEDDED;
        private EAudioSampleRate _aSampleRate = EAudioSampleRate.AUDIO_SAMPLE_RATE_48000;
        private EAudioSampleType _aSampleDepth = EAudioSampleType.AUDIO_SAMPLE_TYPE_16BIT_INT;
        private int _aNumChannels = 2;
        /**
         * Null until setVideoInput is called. While null, the request omits v from mediaType, so
         * no video is asked for.
         */
        private EVideoConnector _vConnector;
        private EDisplayMode _dispMode;

        ReaderImpl(final int cardIndex, SocketAddress address) throws IOException
        {
            _cardIndex = cardIndex;
            _address = address;
            _runner = new Runner.Atomic("Blackmagic reader for bmd:" + _cardIndex, true);
            // The listener owns the socket and media reader. onStart (re)opens the stream, onCycle
            // reads and dispatches one frame, and onShutdown closes the socket.
            _runner.register(new Runner.Listener.Mixin()
            {
                private Socket _socket;
                private MediaReader _reader;

                @Override
                @SneakyThrows
                public void onStart() {
                    // Closes the previous socket when onStart is re-entered after a read failure.
                    if (_socket != null && _socket.isConnected()) _socket.close();
                    _socket = connect();
                    InputStream in = new BufferedInputStream(_socket.getInputStream());
                    _reader = new MediaReader(in);
                    // Settings are read only here, so changes made while running take effect on
                    // the next (re)connect. With video set, default audio and fps 25, the line is
                    // input=<id>;mediaType=va;channels=2;sampleDepth=<depth>;sampleRate=<rate>;fps=25.0.
                    // With both connectors null, mediaType is empty.
                    String request = "input=" + createInputId() + ";mediaType=";
                    if (_vConnector != null) request += "v";
                    if (_aConnector != null) request += "a;channels=" + _aNumChannels + ";sampleDepth=" + _aSampleDepth.value() + ";sampleRate=" + _aSampleRate.value();
                    if (_vTargetFPS > 0.0) request += ";fps=" + _vTargetFPS;
                    request += "\n";
                    _socket.getOutputStream().write(request.getBytes(Charsets.UTF_8));
                }

                @Override
                @SneakyThrows
                public void onCycle() {
                    MediaProtocol.Frame frame;
                    try
                    {
                        // On an IOException the frame is lost and onStart is called directly,
                        // which blocks until the data address accepts a new connection.
                        frame = _reader.read();
                    }
                    catch (IOException e)
                    {
                        System.err.println("Failed to read frame because " + e.getMessage() + "; reconnecting");
                        onStart();
                        return;
                    }
                    // Frames of any other stream type are dropped.
                    if (frame.getStreamType() == MediaProtocol.Frame.TYPE.AUDIO)
                    {
                        _aBuffer.push(frame, Callback.noop);
                    }
                    else if (frame.getStreamType() == MediaProtocol.Frame.TYPE.VIDEO)
                    {
                        _vBuffer.push(frame, Callback.noop);
                    }
                }

                @Override
                @SneakyThrows
                public void onShutdown() {
                    _socket.close();
                }
            });
        }

        @Override
        public Reader setAudioSampleRate(EAudioSampleRate sampleRate)
        {
            _aSampleRate = sampleRate;
            // Recomputing the format right away keeps getAFmt current. A running stream keeps its
            // old parameters until it reconnects.
            makeAudioFormat();
            return this;
        }

        @Override
        public Reader setAudioSampleDepth(EAudioSampleType sampleDepth)
        {
            _aSampleDepth = sampleDepth;
            makeAudioFormat();
            return this;
        }

        @Override
        public Reader setAudioChannelsNum(int channelsNum)
        {
            _aNumChannels = channelsNum;
            makeAudioFormat();
            return this;
        }

        @Override
        public Reader registerAListener(AudioListener listener)
        {
            _aListeners.add(listener);
            return this;
        }

        @Override
        public Reader unregisterAListener(AudioListener listener)
        {
            _aListeners.remove(listener);
            return this;
        }

        @Override
        public Reader registerVListener(VideoListener listener)
        {
            _vListeners.add(listener);
            return this;
        }

        @Override
        public Reader unregisterVListener(VideoListener listener)
        {
            _vListeners.remove(listener);
            return this;
        }

        @Override
        public Reader throttleVideoIn(double targetFPS)
        {
            _vTargetFPS = targetFPS;
            return this;
        }

        @Override
        public void start()
        {
            // Stopping first turns start into a restart for a running reader. The compareAndSet
            // then lets only one concurrent caller proceed.
            stop();
            if (!_isRunning.compareAndSet(false, true)) return;
            // Buffer options are set before startup on every start.
            _aBuffer.dropFramesWhilePaused(true);
            _aBuffer.flushBufferOnShutdown(true);
            _aBuffer.logReadTimeouts(false);
            _vBuffer.dropFramesWhilePaused(true);
            _vBuffer.flushBufferOnShutdown(true);
            _vBuffer.logReadTimeouts(false);
            // Ensures a format exists even when no audio setter has been called, using the
            // defaults above.
            if (_aFmt == null) makeAudioFormat();
            _aBuffer.startup("BMClient audio buffer");
            _vBuffer.startup("BMClient video buffer");
            _runner.requestStartup();
        }

        @Override
        public void stop()
        {
            // Returns without action when not running, so repeated stop or close calls are
            // harmless.
            if (!_isRunning.compareAndSet(true, false)) return;
            _aBuffer.shutdown();
            _vBuffer.shutdown();
            _runner.requestShutdown();
        }

        public void close()
        {
            stop();
        }

        public boolean isRunning()
        {
            return _isRunning.get();
        }

        public boolean test()
        {
            return true;
        }

        @Override
        public Reader setVideoInput(BlackMagic.VideoInput videoInput)
        {
            _vConnector = videoInput.getConnector();
            return this;
        }

        @Override
        public Reader setAudioConnector(EAudioConnector aConnector)
        {
            _aConnector = aConnector;
            return this;
        }

        public EAudioConnector getAudioConnector()
        {
            return _aConnector;
        }

        @Override
        public AudioFormat getAFmt()
        {
            return _aFmt;
        }

        @Override
        public int getAOutLen()
        {
            return -1;
        }

        public EVideoConnector getVideoConnector()
        {
            return _vConnector;
        }

        public EPixelFormat getPixelFormat()
        {
            // Fixed to match the YUV420p label that the video buffer puts on every chunk it
            // delivers.
            return EPixelFormat.PIX_FMT_YUV420P;
        }

        @Override
        public EDisplayMode getDisplayMode()
        {
            return _dispMode;
        }

        @Override
        public Reader setDisplayMode(EDisplayMode displayMode)
        {
            _dispMode = displayMode;
            return this;
        }

        @Override
        public BlackMagic.Card getCard()
        {
            // Looks the card up again through the outer client on each call. It can block like
            // getCards and returns null when no card has this index.
            return BlackmagicClient.this.getCard(_cardIndex).orNull();
        }

        private void makeAudioFormat()
        {
            boolean sampleTypesAreValid = Validate.isValid(_aSampleDepth, _aSampleRate);
            // Builds signed little-endian PCM. For 48000 Hz, 16-bit and 2 channels the frame size
            // is (16 + 7) / 8 × 2 = 4 bytes.
            _aFmt = sampleTypesAreValid ? new AudioFormat(_aSampleRate.value(), _aSampleDepth.value(), _aNumChannels, true, false) : null;
        }

        /**
         * Retries once per second with no limit, holding up the runner's onStart until the data
         * address accepts.
         */
        private Socket connect()
        {
            while (true)
            {
                try
                {
                    return openClient(_address);
                }
                catch (IOException e)
                {
                    System.err.println("Failed to connect, retrying");
                    Time.sleep(1000);
                }
            }
        }

        /**
         * Encodes the reader's current card index, connectors and display mode as a
         * BlackMagicConfiguration string for the request line.
         */
        private String createInputId()
        {
            BlackMagicConfiguration config = new BlackMagicConfiguration();
            config.setIndex(_cardIndex);
            config.setAudioConnector(_aConnector);
            config.setVideoConnector(_vConnector);
            config.setDisplayMode(_dispMode);
            return config.toString();
        }
    }
}
