/*
 * Discovers Blackmagic capture inputs through a client that talks to a daemon over a command
 * socket and a data socket, publishes them as selectable device options, and builds capture
 * processors for a chosen video mode or audio connector. init must run first, because it creates
 * the client that every later call uses. getOptions and redetectDevices share the cached options
 * future under RESULT_LOCK; redetect replaces that future and completes it on the single-thread
 * executor once the client's card list arrives. make checks a config with verify, looks up a
 * reader by input ID, applies the plugin settings, records the reader in _activeReaders and wraps
 * it in a video or audio link, or wraps null when no reader is found.
 */
package com.obmevan.plugins.capture.blackmagic;

import com.obmevan.cattura_commons.utilities.StringUtilities;
import com.obmevan.cattura_media_commons.properties.ImageExtension;
import com.obmevan.cattura_xuggler_commons.utilities.XugglerImageUtilities;
import com.obmevan.plugins.capture.blackmagic.jni.BmdNative;
import com.obmevan.share.media.commons.PrimitiveStruct;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.ElementMap;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.elements.Group;
import com.obmevan.share.processor.data_provider.elements.Metadata;
import com.obmevan.share.processor.data_provider.elements.VideoFrame;
import com.obmevan.share.processor.data_provider.forms.ElementList;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.utils.settings.Settings;
import com.obmevan.share.utils.time.Time;
import com.obmevan.share.xuggler_commons.Packets;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.xuggle.xuggler.IVideoPicture;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.events.Init;

import org.newsclub.net.unix.AFUNIXSocketAddress;

@PluginImplementation
@Processor.Factory.AlsoKnownAs("com.obmevan.plugins.capture.blackmagic.BlackMagicCapturePlugin")
public final class BlackMagicVideoCapturePlugin extends Processor.Factory.Default {

    public static final String NAME = BlackMagicVideoCapturePlugin.class.getName();
    public static final Logger LOGGER = Logger.getLogger(NAME);
    /**
     * Both daemon sockets live in this directory; init builds the client from the command socket
     * and the data socket.
     */
    private static final File DEFAULT_SOCKET_DIR = new File("/run/blackmagic-daemon");
    public static final File DEFAULT_DATA_SOCKET = new File(DEFAULT_SOCKET_DIR, "data.sock");
    public static final File DEFAULT_COMMAND_SOCKET = new File(DEFAULT_SOCKET_DIR, "command.sock");

    /**
     * Together these describe 44.1 kHz, 16-bit, mono, signed, big-endian PCM; it is the only audio
     * format offered per connector, and make's audio path sets the reader to the matching channel
     * count, depth and rate.
     */
    public static final float SAMPLE_RATE = 44100;
    public static final int SAMPLE_RATE_AS_INT = (int) SAMPLE_RATE;
    public static final int SAMPLE_SIZE_IN_BITS = 16;
    public static final int NUMBER_OF_CHANNELS = 1;
    public static final boolean SIGNED = true;
    public static final boolean BIG_ENDIAN = true;
    public static final AudioFormat DEFAULT_AUDIO_FORMAT = new AudioFormat(SAMPLE_RATE, SAMPLE_SIZE_IN_BITS, NUMBER_OF_CHANNELS, SIGNED, BIG_ENDIAN);

    /**
     * Keys read from this plugin's own injected settings in make.
     */
    public static final class SettingNames {

        public static final String THROTTLE_FPS = "throttle-fps";
        public static final String RESCAN_ON_CAPTURE_START = "rescan-on-capture-start";

        private SettingNames() {
        }
    }

    /**
     * Keys of settings held by the daemon; getSettings exposes only the keys listed here.
     */
    public static final class DaemonSettingNames {

        public static final String DETECTION_TIMEOUT_MILLIS = "detection-timeout-millis";

        private DaemonSettingNames() {
        }
    }

    public static final class SettingDefaults {

        public static final boolean RESCAN_ON_CAPTURE_START = true;
        public static final boolean IS_DEBUG = false;
        /**
         * Used when no throttle setting exists; make throttles for any value above -1, so a
         * setting of -1 or lower turns throttling off.
         */
        public static final double THROTTLE_FPS = 30;

        private SettingDefaults() {
        }
    }

    private final Element.Serializer _serializer;

    /**
     * Assigned in init and null until then, so every method that reaches the client needs init to
     * have run.
     */
    private BlackmagicClient _magic;

    /**
     * The readers that are currently in action, keyed by card ID.
     */
    private final Map<String, Reader> _activeReaders;

    /**
     * Guards every read and write of _options in getOptions and redetectDevices.
     */
    private final Object RESULT_LOCK;

    /**
     * Null until the first getOptions or redetectDevices call; each redetect replaces it with a
     * fresh future.
     */
    private SettableFuture<StringMimeType> _options;

    /**
     * A single thread, so detection listeners run one at a time in the order their futures
     * complete.
     */
    private final ExecutorService _executor;

    @Processor.Factory.Inject.Settings
    private Settings _settings;

    public BlackMagicVideoCapturePlugin() {
        super(NAME, Processor.TYPE.READ);
        this._serializer = new Element.Serializer.Default();
        this._activeReaders = Maps.newConcurrentMap();
        this.RESULT_LOCK = new Object();
        this._executor = Executors.newSingleThreadExecutor();
        // Gives _settings a usable value from construction, so make can read settings even before
        // any injected instance replaces it.
        this._settings = new Settings.Default();
    }

    @Init
    public boolean init() throws IOException {
        LOGGER.log(Level.INFO, "Before getInstance()");

        // AFUNIXSocketAddress.of gives each socket its own address (the constructor shares one per thread)
        _magic = new BlackmagicClient(
            AFUNIXSocketAddress.of(DEFAULT_COMMAND_SOCKET),
            AFUNIXSocketAddress.of(DEFAULT_DATA_SOCKET));
            
        LOGGER.log(Level.INFO, "After getInstance()");
        return true;
    }

    @Override
    public boolean verify(final StringMimeType configString) {
        // A null or invalid config string is rejected before any parsing.
        if (configString == null || !configString.isValid()) {
            return false;
        }
        // An unparsable string becomes an empty map, which then fails the device check below.
        final ElementMap config = _serializer.mapFromString(configString).or(ElementMap.EMPTY);
        final Group device = config.getElement(RESERVED_KEYS.DEVICE, Group.class).orNull();
        if (device == null) {
            return false;
        }
        final VideoFrame videoFrame = device.getElementOfType(VideoFrame.class).orNull();
        final com.obmevan.share.processor.data_provider.elements.AudioFormat audioFormat = device.getElementOfType(com.obmevan.share.processor.data_provider.elements.AudioFormat.class).orNull();
        Metadata metadata = device.getElementOfType(Metadata.class).orNull();
        // True only when metadata exists, at least one of audio or video exists, and the metadata
        // holds a name or a device path. For example, a device group with a VideoFrame and
        // Metadata holding only "Device Path" passes, while one with an AudioFormat but no
        // Metadata fails.
        return ! ((audioFormat == null && videoFrame == null) || metadata == null) && (metadata.has(RESERVED_KEYS.NAME) || metadata.has(RESERVED_KEYS.DEVICE_PATH));
    }

    /**
     * Returns a processor handle based on config string, which can then be used to open the link for processing.
     * @param configString the config of the processor link to provide.
     * @return the link
     */
    @Override
    public Processor<Void, Packets> make(final StringMimeType configString, String... props) {
        if (!verify(configString)) {
            return Processor.Factory.Option.INVALID.make(configString);
        }
        final ElementMap config = _serializer.mapFromString(configString).or(new ElementMap());
        if (!config.has(RESERVED_KEYS.DEVICE)) {
            LOGGER.info("Could not parse BlackMagicCapturePlugin configuration!");
            return Processor.Factory.Option.INVALID.make(configString);
        }
        // These get() calls succeed because verify already required a device group with metadata.
        final Group deviceInfo = config.getElement(RESERVED_KEYS.DEVICE, Group.class).get();
        final Metadata deviceMetadata = deviceInfo.getElementOfType(Metadata.class).get();

        com.obmevan.share.processor.data_provider.elements.AudioFormat audio = deviceInfo.getElementOfType(com.obmevan.share.processor.data_provider.elements.AudioFormat.class).orNull();
        VideoFrame video = deviceInfo.getElementOfType(VideoFrame.class).orNull();
        LOGGER.info("Parsed out device information");
        boolean hasAudio = audio != null;
        boolean hasVideo = video != null;
        // The name wins over the device path. Video options set both to the same source ID, while
        // audio options set only the name, such as the card ID followed by ":analog".
        String inputID = null;
        if (hasAudio || hasVideo){
            if (deviceMetadata.has(RESERVED_KEYS.NAME)) {
                inputID = deviceMetadata.get(RESERVED_KEYS.NAME, "");
            } else {
                inputID = deviceMetadata.get(RESERVED_KEYS.DEVICE_PATH, "");
            }

            try {
                LOGGER.log(Level.INFO, "Waiting to finish Blackmagic device detection before creating capture processor for {0}...", inputID);
                waitForDetection(inputID);
                LOGGER.log(Level.INFO, "Has obtained Blackmagic options! Can proceed with creating the capture processor for {0}...", inputID);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            } catch (ExecutionException ex) {
                throw new RuntimeException(ex);
            }
        }
        if (hasVideo) {
            // The rescan flag is passed only on the video lookup; the audio lookup uses the
            // overload without it.
            boolean rescanOnCaptureStart = _settings.getBoolean(SettingNames.RESCAN_ON_CAPTURE_START).or(SettingDefaults.RESCAN_ON_CAPTURE_START);
            Reader reader = _magic.getReaderForInputId(inputID, rescanOnCaptureStart).orNull();
            if (reader != null) {
                double targetFPS = _settings.getDouble(SettingNames.THROTTLE_FPS).or(SettingDefaults.THROTTLE_FPS);
                // With the default of 30 this throttles to 30 FPS; a setting of -1 skips the call.
                if (targetFPS > -1) {
                    LOGGER.log(Level.INFO, "Throttling reader to {0} FPS", targetFPS);
                    reader.throttleVideoIn(targetFPS);
                }

                _activeReaders.put(reader.getCard().getID(), reader);
                return new BlackMagicVideoCaptureLink(NAME, inputID, reader.getDisplayMode(), reader);
            }
            // With no reader, the display mode comes from the fourth colon-separated field of the
            // input ID, read as an EDisplayMode ordinal. For example, "a:b:c:8" gives values()[8].
            // Fewer than four fields throws an index exception, and a non-numeric field throws
            // NumberFormatException.
            List<String> parts = ImmutableList.copyOf(Splitter.on(':').split(inputID));
            BmdNative.EDisplayMode displayMode = BmdNative.EDisplayMode.values()[Integer.parseInt(parts.get(3))];
            return new BlackMagicVideoCaptureLink(NAME, inputID, displayMode, null);
        }
        if (hasAudio) {
            // Audio inputs are looked up without the rescan flag.
            Reader reader = _magic.getReaderForInputId(inputID).orNull();
            if (reader != null) {
                double targetFPS = _settings.getDouble(SettingNames.THROTTLE_FPS).or(SettingDefaults.THROTTLE_FPS);
                if (targetFPS > -1) {
                    LOGGER.log(Level.INFO, "Throttling reader to {0} FPS", targetFPS);
                    reader.throttleVideoIn(targetFPS);
                }

                _activeReaders.put(reader.getCard().getID(), reader);
                // These three calls match the reader to DEFAULT_AUDIO_FORMAT: one channel, 16-bit
                // integer samples, 44100 Hz.
                reader.setAudioChannelsNum(NUMBER_OF_CHANNELS);
                reader.setAudioSampleDepth(BmdNative.EAudioSampleType.AUDIO_SAMPLE_TYPE_16BIT_INT);
                reader.setAudioSampleRate(BmdNative.EAudioSampleRate.AUDIO_SAMPLE_RATE_44100);
                return new BlackMagicAudioCaptureLink(NAME, inputID, reader);
            }
            return new BlackMagicAudioCaptureLink(NAME, inputID, null);
        }
        
        return Processor.Factory.Option.INVALID.make(configString);
    }

    @Override
    public List<Element.TYPE> getInputInterests() {
        // No input types, so the processor produces data but consumes none.
        return ImmutableList.of();
    }

    @Override
    public List<Element.TYPE> getOutputInterests() {
        return ImmutableList.of(Element.TYPE.VIDEO_FRAME, Element.TYPE.AUDIO_FORMAT);
    }

    @Override
    public ListenableFuture<StringMimeType> getOptions(StringMimeType... parentOutputs) {
        // parentOutputs is ignored. The first call starts a non-forced detection, and later calls
        // return the same future until redetectDevices replaces it.
        synchronized(RESULT_LOCK) {
            // The check and the detection are guarded together, so callers arriving together run one
            // detection and get its future.
            if (_options != null) { return _options; }
            LOGGER.info("Blackmagic plugin is getting options...");
            // Called while holding the lock, so a disconnected client can keep other callers
            // waiting through redetect's two-second sleep.
            redetect(false);
            LOGGER.info("Blackmagic plugin got options!");
            return _options;
        }
    }

    @Processor.Factory.Service
    public StringMimeType redetectDevices() {
        final ListenableFuture<StringMimeType> options;
        // The new future is captured under the lock, but the wait happens outside it, so
        // getOptions callers are not blocked for the whole detection.
        synchronized(RESULT_LOCK) {
            redetect(true);
            options = _options;
        }
        try {
            // Blocks until detection completes; an interruption or a failed detection both yield
            // INVALID.
            return options.get();
        } catch (InterruptedException ex) {
            return StringMimeType.Option.INVALID;
        } catch (ExecutionException ex) {
            return StringMimeType.Option.INVALID;
        }
    }

    @Processor.Factory.Service
    public double getRedetectionProgress() {
        return _magic.getDetectionProgress();
    }

    @Processor.Factory.Service( name = "settings.get", description = "Retrieves the settings of this plugin." )
    public Map<String, ?> getSettings() throws Exception {
        // Blocks on the daemon's reply; any failure escapes through the throws clause.
        Map<String, Object> daemonSettings = _magic.requestSettings().get();
        Map<String, Object> retval = Maps.newLinkedHashMap();

        // Daemon keys not named in DaemonSettingNames are dropped, and a missing key leaves the
        // map empty.
        if( daemonSettings.containsKey( DaemonSettingNames.DETECTION_TIMEOUT_MILLIS ) ) {
            retval.put( DaemonSettingNames.DETECTION_TIMEOUT_MILLIS, daemonSettings.get( DaemonSettingNames.DETECTION_TIMEOUT_MILLIS ) );
        }

        return Collections.unmodifiableMap( retval );
    }

    @Processor.Factory.Service( name = "settings.set", description = "Sets settings on this plugin." )
    public Map<String, ?> setSettings( @Processor.Factory.Service.Parameter( name = "settings" ) final Map<String, Object> settings ) throws Exception {
        // The whole map goes to the daemon unfiltered; the return value is a fresh read, so it
        // shows what the daemon reports after the change.
        _magic.setSettings( settings );
        return getSettings();
    }

    /**
     * Callers hold RESULT_LOCK. The new future is published before any waiting, so concurrent
     * callers get it rather than the old one.
     */
    private void redetect(final boolean forceRedetect) {
        final SettableFuture<StringMimeType> options = SettableFuture.create();
        _options = options;
        // The client gets a single two-second grace period. If it is still disconnected, the
        // future completes at once with an empty device list that still carries the no-signal
        // selector.
        if (!_magic.isConnected()){
            Time.sleep(2000L);
            if (!_magic.isConnected()){
                options.set(getOptionsFromDeviceList(Collections.EMPTY_LIST));
                return;
            }
        }

        // A forced call asks the daemon to rescan; otherwise the known card list is requested.
        final ListenableFuture<List<BlackMagic.Card>> future = forceRedetect ? _magic.redetect() : _magic.requestCards();

        future.addListener(new Runnable() {
            @Override
            public void run() {
                // This runs on the single-thread executor once the client future completes. It
                // completes the future made above, even when a later detection has replaced
                // _options, and a failed detection fails it, so its callers do not wait forever.
                try {
                    options.set(getOptionsFromDeviceList(future.get()));
                } catch (Exception ex) {
                    options.setException(ex);
                }
            }
        }, _executor);
    }

    /**
     * For each card this adds one video entry per input per tested display mode, then one audio
     * entry per EAudioConnector value. The device list sits beside a file-selector asset for the
     * no-signal image.
     */
    private StringMimeType getOptionsFromDeviceList(final List<BlackMagic.Card> cards) {

        final ElementList deviceList = new ElementList("Devices", ElementList.MODE.SINGLE);
        for (BlackMagic.Card card : cards) {
            for (BlackMagic.VideoInput input : card.getVideoInputs()) {
                for (BmdNative.EDisplayMode displayMode : input.getTestedDisplayModes()) {
                    deviceList.add(getOptionsFromVideoInput(input, displayMode));
                }
            }

            for( BmdNative.EAudioConnector connector : BmdNative.EAudioConnector.values() ) {
                Metadata metadata = new Metadata();
                // Every connector other than analog is labelled "embedded", so audio names take
                // the form cardID:analog or cardID:embedded.
                String connectorType = connector == BmdNative.EAudioConnector.A_CONN_ANALOG ? "analog" : "embedded";
                metadata.put(RESERVED_KEYS.NAME, card.getID() + ":" + connectorType);
                metadata.put("friendlyName", card.getAlias() + " (" + connectorType + ")");
                metadata.put("description", card.getAlias() + " (" + connectorType + ")");
                metadata.put("vendor", "Blackmagic");
                metadata.put("version", "?.?.?");
                metadata.put("isControllable", false);

                ElementList audioFormats = new ElementList("AudioFormats", ElementList.MODE.SINGLE);
                audioFormats.add(new com.obmevan.share.processor.data_provider.elements.AudioFormat(DEFAULT_AUDIO_FORMAT));

                deviceList.add(Group.of(metadata, audioFormats));
            }
        }
        final Asset noSignalImage = new Asset().setMode(Asset.MODE.FILE_SELECTOR);
        final ElementMap options = new ElementMap();
        options.put(RESERVED_KEYS.DEVICE, deviceList);
        options.put(RESERVED_KEYS.NO_SIGNAL_PATH, noSignalImage);
        return _serializer.mapToString(options).get();
    }

    private Element getOptionsFromVideoInput(final BlackMagic.VideoInput input, final BmdNative.EDisplayMode displayMode) {
        // The input ID joined by a colon to the mode's ordinal; input "X" in the mode with ordinal
        // 5 gives "X:5". make later parses that trailing ordinal back into a display mode.
        final String sourceID = input.getID()+':'+displayMode.ordinal();
        Metadata metadata = new Metadata().put(RESERVED_KEYS.DEVICE_PATH, sourceID)
                .put(RESERVED_KEYS.NAME, sourceID)
                .put(RESERVED_KEYS.DRIVER, "Blackmagic")
                .put(RESERVED_KEYS.FRIENDLY_NAME, input.getAlias() + " (" + BmdNative.EDisplayMode.translateToFriendlyName(displayMode) + ")")
                .put(RESERVED_KEYS.USB_PORT, null);
        // Both the name and the device path hold the source ID, so make finds it whichever key it
        // prefers.
        metadata.put(RESERVED_KEYS.VALID, true);
        VideoFrame frame = new VideoFrame().setSize(displayMode.getWidth(), displayMode.getHeight()).setSourceID(sourceID);

        Group device = Group.of(metadata, frame);

        // Without a preview, the entry gets no thumbnail and no pixel format.
        PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata preview = input.getPreviewForDisplayMode(displayMode);

        if (preview != null) {
            final Asset asset = new Asset().setFileAlias("thumbnail for device " + input.getAlias());
            // Writes the PNG during option building, on the executor thread that completes the
            // options future.
            asset.update("image/png", dumpDeviceThumbnailToFile(input, displayMode));
            device.add(asset);

            frame.setPixelFormat(preview.pixFmt.name());
        }

        // The frame rate is always reported as 30 FPS.
        frame.setFPS( ( float ) 30 );

        return device;
    }

    private File getDeviceThumbnailFile(final BlackMagic.VideoInput input, final BmdNative.EDisplayMode displayMode) {
        // The name depends only on the input ID and display mode, so repeated detections target
        // the same path in the plugin's temp directory.
        return new File(getLoadedFromTempDir().get().getAbsolutePath() + File.separator + getFilenameForDeviceThumbnail(input, displayMode) + '.' + ImageExtension.png.toString());
    }

    private File dumpDeviceThumbnailToFile(final BlackMagic.VideoInput input, final BmdNative.EDisplayMode displayMode) {
        File file = getDeviceThumbnailFile(input, displayMode);
        // The preview is fetched again here rather than passed in from the caller.
        IVideoPicture vPic = XugglerImageUtilities.getIVideoPictureFromVideoData(input.getPreviewForDisplayMode(displayMode));
        XugglerImageUtilities.save(vPic, file);
        // Releases the picture's native resources once it has been saved.
        vPic.delete();
        return file;
    }

    private String getFilenameForDeviceThumbnail(final BlackMagic.VideoInput input, final BmdNative.EDisplayMode displayMode) {
        // createSafeID is applied to the combined input ID and mode name to form the file name
        // stem.
        return "thumbnail_" + StringUtilities.createSafeID(input.getID() + '_' + displayMode.name());
    }

    /**
     * Walks the cards known to the client; no further waiting is done per matching card.
     */
    private void waitForDetection(String inputId) throws ExecutionException, InterruptedException {
        for( BlackMagic.Card card : _magic.getCards() ) {
            if (card.getID().equals(inputId) || !card.getID().startsWith(inputId + ':')) {
                continue;
            }
        }
    }

    /**
     * Keys shared by verify, make and the option builders, so the option maps built here carry the
     * keys make reads back.
     */
    private interface RESERVED_KEYS {

        String NAME = "name";
        String DEVICE_PATH = "Device Path";
        String FRIENDLY_NAME = "Friendly Name";
        String DRIVER = "Driver";
        String USB_PORT = "USB Port";
        String DEVICE = "device";
        String PATH = "path";
        String FILENAME = "filename";
        String OUTPUT = "output";
        String VIDEO_CODEC = "video_codec";
        String EXTENSION = "extension";
        String NO_SIGNAL_PATH = "no_signal_path";
        String NO_SIGNAL_COLOR = "no_signal_color";
        String VALID = "valid";
        String ERROR = "error";
    }

}
