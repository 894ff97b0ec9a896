/*
 * Probes the capture boards once through the native BmdNative layer, wraps each as a Card with its
 * VideoInputs, and hands out one cached Reader per Card, configured from a parsed "bmd:" input id.
 * An id string becomes a BlackMagicConfiguration. getReaderForConfiguration then matches a card by
 * index, takes that card's shared Reader, and applies the audio connector, video input and display
 * mode. With rollback requested, a Reader whose test() fails is retried through a Tester on the
 * same connector: first with the modes already tested, then with the card's other supported modes.
 * The singleton, the card list and the reader cache are shared state, so every configuration call
 * for one card mutates the same Reader.
 */
package com.obmevan.plugins.capture.blackmagic;

import com.obmevan.plugins.capture.blackmagic.jni.BmdNative;
import com.obmevan.share.media.commons.PrimitiveStruct;
import com.obmevan.share.utils.validate.Validate;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Entry point for discovering the BlackMagic capture cards installed on the system
 * and obtaining readers for them.
 */
public class BlackMagic
{
    public static final String NAME = BlackMagic.class.getSimpleName();

    //
    // Default BmdNative pixel format
    //
    public static final BmdNative.EPixelFormat DEFAULT_PX_FMT = BmdNative.EPixelFormat.PIX_FMT_YUV420P;

    private static final Logger LOGGER = Logger.getLogger(BlackMagic.class.getName());

    // Supported video connectors, keyed by card model.
    private static final Map<String, Set<BmdNative.EVideoConnector>> VIDEO_CONNECTORS_FOR_CARDS = ImmutableMap
            .<String, Set<BmdNative.EVideoConnector>>builder()
            .put("DeckLink SDI", EnumSet.of(BmdNative.EVideoConnector.V_CONN_SDI))
            .put("DeckLink Studio 2", EnumSet.complementOf(EnumSet.of(BmdNative.EVideoConnector.V_CONN_OPTICAL_SDI)))
            .put("Intensity Pro", EnumSet.of(BmdNative.EVideoConnector.V_CONN_HDMI,
                                             BmdNative.EVideoConnector.V_CONN_COMPONENT,
                                             BmdNative.EVideoConnector.V_CONN_SVIDEO,
                                             BmdNative.EVideoConnector.V_CONN_COMPOSITE)).build();

    // Supported video display modes, keyed by connector type.
    private static final Map<BmdNative.EVideoConnector, Set<BmdNative.EDisplayMode>> DISPLAY_MODES_FOR_VIDEO_CONNECTORS = ImmutableMap
            .<BmdNative.EVideoConnector, Set<BmdNative.EDisplayMode>>builder()
            .put(BmdNative.EVideoConnector.V_CONN_HDMI, EnumSet.allOf(BmdNative.EDisplayMode.class))
            .put(BmdNative.EVideoConnector.V_CONN_SDI, EnumSet.allOf(BmdNative.EDisplayMode.class))
            .put(BmdNative.EVideoConnector.V_CONN_OPTICAL_SDI, EnumSet.allOf(BmdNative.EDisplayMode.class))
            .put(BmdNative.EVideoConnector.V_CONN_COMPONENT, EnumSet.allOf(BmdNative.EDisplayMode.class))
            .put(BmdNative.EVideoConnector.V_CONN_COMPOSITE, EnumSet.of(BmdNative.EDisplayMode.DISP_MODE_PAL,
                                                                        BmdNative.EDisplayMode.DISP_MODE_NTSC,
                                                                        BmdNative.EDisplayMode.DISP_MODE_NTSC2398))
            .put(BmdNative.EVideoConnector.V_CONN_SVIDEO, EnumSet.of(BmdNative.EDisplayMode.DISP_MODE_PAL,
                                                                     BmdNative.EDisplayMode.DISP_MODE_NTSC,
                                                                     BmdNative.EDisplayMode.DISP_MODE_NTSC2398))
            .build();

    /* BlackMagic is a singleton */
    private BlackMagic() { }
    /**
     * Suppliers.memoize builds the single instance lazily on first get() and returns that same
     * object on every later call, including calls from concurrent threads.
     */
    private static final Supplier<BlackMagic> _instance = Suppliers.memoize(new Supplier<BlackMagic>() {
        @Override public BlackMagic get() {
            return new BlackMagic();
        }
    });
    public static BlackMagic getInstance() {
        return _instance.get();
    }

    /* Cards detected on the system, probed once on first access */
    private final Supplier<List<Card>> _cards = Suppliers.memoize(new Supplier<List<Card>>() {
        // Runs once per BlackMagic instance, so boards attached after the first getCards() call
        // are never seen. For a board with ID 0 and model "Intensity Pro", the id is "bmd:0" and
        // the alias and description are both "Intensity Pro (card #1)"; the alias numbers cards
        // from one.
        @Override public List<Card> get() {
            List<Card> cards = Lists.newArrayList();

            for (BmdNative.BmdBoard board : BmdNative.bmdGetBoards()) {
                String deviceID = "bmd:" + board.getID();
                String boardModel = board.getModel();
                String deviceAlias = boardModel + " (card #" + (board.getID() + 1) + ")";

                Card card = new Card(board.getID(), deviceID, deviceAlias, deviceAlias);

                Set<BmdNative.EDisplayMode> supportedDisplayModes = Sets.newHashSet();
                List<String> unparsableDisplayModes = Lists.newArrayList();
                // A mode whose getDisplayMode() throws IllegalArgumentException is dropped from
                // the supported set and only its name is kept, so a single unknown mode cannot
                // abort probing of the whole card.
                for (BmdNative.DisplayMode mode : board.getDisplayModes()) {
                    try {
                        supportedDisplayModes.add(mode.getDisplayMode());
                    }
                    catch (IllegalArgumentException ex) {
                        unparsableDisplayModes.add(mode.getName());
                    }
                }
                card.setSupportedDisplayModes(supportedDisplayModes);
                if (!unparsableDisplayModes.isEmpty()) {
                    // One warning per card lists every unparsable mode name joined with commas
                    // through the {0} placeholder.
                    LOGGER.log(Level.WARNING, "The BlackMagic library was unable to parse " + "EDisplayMode enum for the " +
                            "given DisplayMode names: {0}.", Joiner.on(',').join(unparsableDisplayModes));
                }

                // Get list of video connectors for this card and build up corresponding VideoInput
                // list. If card model not found in the map, assume all VideoConnectors are supported.
                Set<BmdNative.EVideoConnector> vConnectors = VIDEO_CONNECTORS_FOR_CARDS
                        .containsKey(boardModel) ? VIDEO_CONNECTORS_FOR_CARDS.get(boardModel)
                        : EnumSet.allOf(BmdNative.EVideoConnector.class);
                // Every input built here starts with an empty tested-modes map. Its
                // getTestedDisplayModes() is therefore empty, and getPreferredDisplayModeForInput
                // returns null for it.
                List<VideoInput> vInputs = Lists.newArrayList();
                for (BmdNative.EVideoConnector connector : vConnectors) {
                    vInputs.add(new VideoInput(card, connector, Collections.<BmdNative.EDisplayMode, PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata>emptyMap()));
                }
                card.setVideoInputs(vInputs);

                cards.add(card);
            }

            return Collections.unmodifiableList(cards);
        }
    });

    /**
     * Card does not override equals or hashCode, so the reader cache keys on object identity. That
     * works only because the memoized card list always hands back the same Card objects.
     */
    public static final class Card
    {
        private final int _index;
        public  int getIndex() { return _index; }

        private final String _id;
        public  String getID() { return _id; }

        private final String _alias;
        public  String getAlias() { return _alias; }

        private final String _description;
        public  String getDescription() { return _description; }

        private List<VideoInput> _vInputs = Collections.emptyList();
        /**
         * Returns the immutable copy made by setVideoInputs, or an empty list before the probe
         * sets it.
         */
        public  List<VideoInput> getVideoInputs() {
            return _vInputs;
        }
        public  void setVideoInputs(List<VideoInput> videoInputs) {
            _vInputs = ImmutableList.copyOf(videoInputs);
        }
        /**
         * Linear scan that returns the first input on the given connector. It is absent when the
         * card's model map leaves that connector out.
         */
        public  Optional<VideoInput> getVideoInput(BmdNative.EVideoConnector connector) {
            for (VideoInput input : _vInputs) {
                if (input.getConnector() == connector) {
                    return Optional.of(input);
                }
            }
            return Optional.absent();
        }

        /**
         * The probe in this class never sets audio connectors, so this stays empty unless a caller
         * sets it.
         */
        private Set<BmdNative.EAudioConnector> _aConnectors = Collections.emptySet();
        public  Set<BmdNative.EAudioConnector> getAudioConnectors() {
            return _aConnectors;
        }
        public  void setAudioConnectors(Set<BmdNative.EAudioConnector> audioConnectors) {
            _aConnectors = ImmutableSet.copyOf(audioConnectors);
        }

        private Set<BmdNative.EDisplayMode> _supportedDisplayModes = Collections.emptySet();
        public  Set<BmdNative.EDisplayMode> getSupportedDisplayModes() {
            return _supportedDisplayModes;
        }
        public  void setSupportedDisplayModes(Set<BmdNative.EDisplayMode> displayModes) {
            _supportedDisplayModes = ImmutableSet.copyOf(displayModes);
        }

        public Card(int index, String id, String alias, String description) {
            _index = index;
            _id = id;
            _alias = Validate.assureValid(alias, "");
            _description = Validate.assureValid(description, "");
        }
    }

    /**
     * A single video input (connector) of a Card, along with the display modes
     * tested on it and their previews.
     */
    public static final class VideoInput {
        private final BmdNative.EVideoConnector _connector;
        public  BmdNative.EVideoConnector getConnector() {
            return _connector;
        }

        /**
         * The keys are the modes that have been tested on this input, and each value is the
         * preview captured for that mode. An empty map means nothing has been tested yet.
         */
        private final Map<BmdNative.EDisplayMode, PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata> _displayModes;
        public  List<BmdNative.EDisplayMode> getTestedDisplayModes() {
            // The list order follows the insertion order of the ImmutableMap copied in the
            // constructor. findPreferredDisplayMode depends on this order to break ties.
            return ImmutableList.copyOf(_displayModes.keySet());
        }

        private final Card _card;
        public  Set<BmdNative.EDisplayMode> getSupportedDisplayModes() {
            // Returns a live Sets.intersection view of the modes this connector type allows and
            // the modes the card reported. For example, composite on a card reporting PAL, NTSC
            // and an HD mode yields just PAL and NTSC.
            return Sets.intersection(DISPLAY_MODES_FOR_VIDEO_CONNECTORS.get(_connector), _card.getSupportedDisplayModes());
        }

        /**
         * Extends the card id with the translated connector type, so inputs on one card differ
         * only in that suffix.
         */
        public String getID() {
            return _card.getID() + ":" + getConnectorType();
        }

        public String getAlias() {
            return _card.getAlias() + " (" + getConnectorType() + ")";
        }

        /**
         * Returns null for any mode that is not in the tested map.
         */
        public PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata getPreviewForDisplayMode(BmdNative.EDisplayMode displayMode) {
            return _displayModes.get(displayMode);
        }

        public VideoInput(Card card, BmdNative.EVideoConnector connector,
                Map<BmdNative.EDisplayMode, PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata> displayModes) {
            _card = card;
            _connector = connector;
            // ImmutableMap.copyOf takes a snapshot, so later changes to the caller's map do not
            // affect this input; it also rejects null keys or values.
            _displayModes = ImmutableMap.copyOf(displayModes);
        }

        private String getConnectorType() {
            return BmdNative.EVideoConnector.translateConnectorType(_connector);
        }

        public @Override String toString() {
            return String.format("VideoInput(id=%s alias=%s connector=%s supportedDisplayModes=%s testedDisplayModes=%s)",
                                 getID(),
                                 getAlias(),
                                 getConnector(),
                                 getSupportedDisplayModes(),
                                 getTestedDisplayModes());
        }
    }

    /**
     * Only YUV420P has a byte-array equivalent. Every other pixel format throws
     * UnsupportedOperationException instead of returning a default.
     */
    public static PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata.PIX_FMT toByteArrPxFmt(BmdNative.EPixelFormat pxFmt)
    {
        switch (pxFmt) {
            case PIX_FMT_YUV420P: {
                return PrimitiveStruct.Chunk.ByteArr.WithVideoMetadata.PIX_FMT.YUV420p;
            }
            default: { throw new UnsupportedOperationException(pxFmt + " not implemented yet"); }
        }
    }

    /**
     * Only 16-bit integer samples map to a bit count. Any other sample type throws
     * UnsupportedOperationException.
     */
    public static int toNumBits(BmdNative.EAudioSampleType type)
    {
        switch (type) {
            case AUDIO_SAMPLE_TYPE_16BIT_INT: {
                return 16;
            }
            default: { throw new UnsupportedOperationException(type + " not implemented yet"); }
        }
    }

    public List<Card> getCards()
    {
        return _cards.get();
    }

    /**
     * Returns null for an empty collection. Otherwise the larger width times height wins: among
     * 1280x720 and 1920x1080, the 1080 mode is kept. On equal area, a later mode replaces the
     * current one only if its constant name contains a lowercase "i" and the current name contains
     * a lowercase "p". In every other tie the first mode in iteration order stays chosen.
     */
    public static BmdNative.EDisplayMode findPreferredDisplayMode(Collection<BmdNative.EDisplayMode> displayModes) {
        // Select highest resolution display mode
        BmdNative.EDisplayMode chosenFmt = null;
        for (BmdNative.EDisplayMode fmt : displayModes) {
            if (chosenFmt == null) {
                chosenFmt = fmt;
                continue;
            }

            int dims = fmt.getWidth() * fmt.getHeight();
            int chosenDims = chosenFmt.getWidth() * chosenFmt.getHeight();
            if (dims > chosenDims) {
                chosenFmt = fmt;
                continue;
            }

            // otherwise, at the same resolution, prefer an interlaced mode over a progressive one
            if (dims == chosenDims && fmt.name().contains("i") && chosenFmt.name().contains("p")) {
                chosenFmt = fmt;
            }
        }

        return chosenFmt;
    }

    /**
     * Considers only the modes already tested on the input, not all supported ones, so an untested
     * input yields null.
     */
    public BmdNative.EDisplayMode getPreferredDisplayModeForInput(VideoInput input) {
        return findPreferredDisplayMode(input.getTestedDisplayModes());
    }

    /**
     * Holds one Reader.Default per Card, created on the first request. No eviction is configured,
     * so each Reader lives as long as this singleton, and every caller asking for a card gets and
     * mutates the same object.
     */
    private final LoadingCache<Card, Reader> _readerCache = CacheBuilder.newBuilder().build(new CacheLoader<Card, Reader>() {
        @Override public Reader load(Card card) throws Exception {
            return new Reader.Default(card);
        }
    });

    public Reader getReaderForCard(Card card)
    {
        // getUnchecked rethrows any failure from the loader as an unchecked exception instead of
        // returning null.
        return _readerCache.getUnchecked(card);
    }

    /**
     * Returns absent for a null config or when no card has the config's index; the default index
     * of -1 matches nothing. Settings go onto the shared cached Reader: a null audio or video
     * connector leaves the Reader's previous value unchanged. A display mode is applied only when
     * the video connector is set and exists on the card. The config's own mode wins over the
     * preferred tested mode, and if neither is available the Reader keeps its earlier mode.
     */
    public Optional<Reader> getReaderForConfiguration(BlackMagicConfiguration config)
    {
        if (config == null) {
            return Optional.absent();
        }

        for (Card card : getCards()) {
            if (card.getIndex() != config.getIndex()) continue;
            Reader reader = getReaderForCard(card);

            if (config.getAudioConnector() != null) reader.setAudioConnector(config.getAudioConnector());

            if (config.getVideoConnector() != null) {
                for (VideoInput input : card.getVideoInputs()) {
                    if (input.getConnector() != config.getVideoConnector()) continue;
                    reader.setVideoInput(input);

                    BmdNative.EDisplayMode preferredDefaultDisplayMode = getPreferredDisplayModeForInput(input);

                    if (config.getDisplayMode() != null) {
                        reader.setDisplayMode(config.getDisplayMode());
                    }
                    else if (preferredDefaultDisplayMode != null) {
                        reader.setDisplayMode(preferredDefaultDisplayMode);
                    }
                }
            }

            return Optional.of(reader);
        }

        return Optional.absent();
    }

    public Optional<Reader> getReaderForConfiguration(BlackMagicConfiguration config, boolean attemptRollback)
    {
        if (config == null) {
            return Optional.absent();
        }

        // Without rollback, or when no reader matched, this just returns the plain configuration
        // result.
        Optional<Reader> maybeReader = getReaderForConfiguration(config);
        if (attemptRollback &&
            maybeReader.isPresent()) {
            // Rollback runs only when the configured Reader's own test() reports failure; a
            // passing Reader is returned unchanged.
            if (!maybeReader.get().test()) {
                Card card = maybeReader.get().getCard();
                BmdNative.EVideoConnector videoConnector = maybeReader.get().getVideoConnector();

                Tester tester = tester(card);
                Set<BmdNative.EDisplayMode> supportedDisplayModes = card.getSupportedDisplayModes();
                // The first round of testing is limited to the configured connector and to the
                // modes already tested on the card's stored input for that connector.
                Set<BmdNative.EDisplayMode> detectedDisplayModes = ImmutableSet.copyOf(card.getVideoInput(videoConnector).get().getTestedDisplayModes());
                tester.setVideoConnectorsToTest(Arrays.asList(videoConnector));
                tester.setDisplayModesToTest(detectedDisplayModes);
                LOGGER.log(Level.INFO, "Testing previously detected display modes: {0}", detectedDisplayModes);
                tester.test();

                // We first try detected display modes
                BmdNative.EDisplayMode preferredDisplayMode = getPreferredDisplayModeForInput(tester.getVideoInput(videoConnector).get());
                if (preferredDisplayMode == null) {
                    // Second round: Sets.difference gives the card's supported modes that were not
                    // in the first round. For example, with supported {A, B, C} and detected {A},
                    // only B and C are tried.
                    Set<BmdNative.EDisplayMode> undetectedModes = Sets.difference(supportedDisplayModes, detectedDisplayModes);
                    LOGGER.log(Level.INFO, "Testing previously undetected display modes: {0}", undetectedModes);
                    tester.setDisplayModesToTest(undetectedModes);
                    tester.test();

                    preferredDisplayMode = getPreferredDisplayModeForInput(tester.getVideoInput(videoConnector).get());
                    // If neither round yields a tested mode, the original Reader comes back as it
                    // was, even though its test failed.
                    if (preferredDisplayMode == null) {
                        return maybeReader;
                    }
                }

                LOGGER.log(Level.INFO, "Using display mode: {0}", preferredDisplayMode);
                // This is the same cached instance as the original Reader, so only its display
                // mode changes; the connectors set earlier are kept.
                Reader reader = getReaderForCard(card);
                reader.setDisplayMode(preferredDisplayMode);
                return Optional.of(reader);
            }
            else {
                return maybeReader;
            }
        }
        else {
            return maybeReader;
        }
    }

    public Optional<Reader> getReaderForInputId(String inputId)
    {
        // An id without the "bmd:" prefix, or with a non-numeric index, parses to null and so
        // yields absent.
        return getReaderForConfiguration(BlackMagicConfiguration.parse(inputId).orNull());
    }

    public Optional<Reader> getReaderForInputId(String inputId, boolean attemptRollback)
    {
        return getReaderForConfiguration(BlackMagicConfiguration.parse(inputId).orNull(), attemptRollback);
    }

    public Tester tester(Card card) {
        return new Tester(card);
    }

    /**
     * BlackMagicConfiguration constrains input selection to a particular card with a particular
     * video connector (such as composite, SDI, SVIDEO, etc...), audio connector and display mode.
     */
    public static class BlackMagicConfiguration
    {
        /**
         * Matches the prefix the probe puts on Card ids, so a card's id string parses back to its
         * own index.
         */
        private static final String BMD_PREFIX = "bmd:";
        private static final Splitter SPLITTER = Splitter.on(':');

        /**
         * The default -1 matches no card until setIndex is called.
         */
        private int _index = -1;
        public  int getIndex() { return _index; }
        public  void setIndex(int index) {
            this._index = index;
        }

        private BmdNative.EDisplayMode _displayMode;
        public  BmdNative.EDisplayMode getDisplayMode() {
            return _displayMode;
        }
        public  void setDisplayMode(BmdNative.EDisplayMode displayMode) {
            this._displayMode = displayMode;
        }

        private BmdNative.EAudioConnector _audioConnector;
        public  BmdNative.EAudioConnector getAudioConnector() {
            return _audioConnector;
        }
        public  void setAudioConnector(BmdNative.EAudioConnector audioConnector) {
            this._audioConnector = audioConnector;
        }

        private BmdNative.EVideoConnector _videoConnector;
        public  BmdNative.EVideoConnector getVideoConnector() {
            return _videoConnector;
        }
        public  void setVideoConnector(BmdNative.EVideoConnector videoConnector) {
            this._videoConnector = videoConnector;
        }

        /**
         * Builds "bmd:<index>", then optionally ":<connector type>", then ":<display mode
         * ordinal>", then ":analog" or ":embedded". The display mode is written only when a video
         * connector is set. Because the mode is stored by ordinal, reordering EDisplayMode
         * constants changes the meaning of ids that were saved earlier.
         */
        public @Override String toString() {
            StringBuilder builder = new StringBuilder(BMD_PREFIX).append(_index);

            if (_videoConnector != null) {
                builder.append(':').append(BmdNative.EVideoConnector.translateConnectorType(_videoConnector));
                if (_displayMode != null) {
                    builder.append(':').append(_displayMode.ordinal());
                }
            }

            if (_audioConnector != null) {
                // Every audio connector other than analog is written as "embedded".
                builder.append(':').append(_audioConnector == BmdNative.EAudioConnector.A_CONN_ANALOG
                                           ? "analog" : "embedded");
            }

            return builder.toString();
        }

        /**
         * For example, "bmd:1:sdi:3:embedded" gives index 1, the SDI connector,
         * EDisplayMode.values()[3] and embedded audio. The prefix check is case-sensitive, but the
         * keywords are not. When a later piece sets the same kind of value as an earlier one, the
         * later piece wins.
         */
        public static Optional<BlackMagicConfiguration> parse(String inputId)
        {
            if (!inputId.startsWith(BMD_PREFIX)) {
                return Optional.absent();
            }

            BlackMagicConfiguration config = new BlackMagicConfiguration();

            // Splits only the text after the prefix, so the first piece is always the card index.
            List<String> pieces = SPLITTER.splitToList(inputId.substring(BMD_PREFIX.length()));

            try {
                // A missing or non-numeric index such as "bmd:" or "bmd:x" rejects the whole id,
                // while bad later pieces are only skipped.
                config.setIndex(Integer.parseInt(pieces.get(0)));
            }
            catch (NumberFormatException ex) {
                System.err.println("failed parse number");
                return Optional.absent();
            }
            catch (IndexOutOfBoundsException ex) {
                return Optional.absent();
            }

            // Connector keywords are matched first; any piece that is not a keyword is tried as a
            // display mode ordinal.
            for (String piece : pieces.subList(1, pieces.size())) {
                if (piece.equalsIgnoreCase("hdmi")) {
                    config.setVideoConnector(BmdNative.EVideoConnector.V_CONN_HDMI);
                    continue;
                }
                else if (piece.equalsIgnoreCase("sdi")) {
                    config.setVideoConnector(BmdNative.EVideoConnector.V_CONN_SDI);
                    continue;
                }
                else if (piece.equalsIgnoreCase("component")) {
                    config.setVideoConnector(BmdNative.EVideoConnector.V_CONN_COMPONENT);
                    continue;
                }
                else if (piece.equalsIgnoreCase("composite")) {
                    config.setVideoConnector(BmdNative.EVideoConnector.V_CONN_COMPOSITE);
                    continue;
                }
                else if (piece.equalsIgnoreCase("svideo")) {
                    config.setVideoConnector(BmdNative.EVideoConnector.V_CONN_SVIDEO);
                    continue;
                }

                else if (piece.equalsIgnoreCase("embedded")) {
                    config.setAudioConnector(BmdNative.EAudioConnector.A_CONN_EMBEDDED);
                    continue;
                }
                else if (piece.equalsIgnoreCase("analog")) {
                    config.setAudioConnector(BmdNative.EAudioConnector.A_CONN_ANALOG);
                    continue;
                }

                try {
                    // A negative or too-large ordinal throws an index exception, and a non-number
                    // throws NumberFormatException. Both are caught below, so the piece simply has
                    // no effect.
                    config.setDisplayMode(BmdNative.EDisplayMode.values()[Integer.parseInt(piece)]);
                }
                catch (Exception ex) {
                    // unrecognised pieces are ignored
                }
            }

            return Optional.of(config);
        }

        /**
         * Two configurations are equal only when index, display mode, audio connector and video
         * connector all match, with null matching only null. canEqual keeps the comparison
         * symmetric if a subclass narrows equality.
         */
        @Override public boolean equals(Object o) {
            if (o == this) return true;
            if (! (o instanceof BlackMagicConfiguration)) return false;
            BlackMagicConfiguration other = (BlackMagicConfiguration) o;
            if (!other.canEqual((Object) this)) return false;
            if (this.getIndex() != other.getIndex()) return false;
            Object this$_displayMode = this.getDisplayMode();
            Object other$_displayMode = other.getDisplayMode();
            if (this$_displayMode == null ? other$_displayMode != null : !this$_displayMode.equals(other$_displayMode)) return false;
            Object this$_audioConnector = this.getAudioConnector();
            Object other$_audioConnector = other.getAudioConnector();
            if (this$_audioConnector == null ? other$_audioConnector != null : !this$_audioConnector.equals(other$_audioConnector)) return false;
            Object this$_videoConnector = this.getVideoConnector();
            Object other$_videoConnector = other.getVideoConnector();
            if (this$_videoConnector == null ? other$_videoConnector != null : !this$_videoConnector.equals(other$_videoConnector)) return false;
            return true;
        }

        protected boolean canEqual(Object other) {
            return other instanceof BlackMagicConfiguration;
        }

        /**
         * Combines the same four fields as equals with multiplier 59, using 43 in place of null
         * fields, so equal configurations always hash alike.
         */
        @Override public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            result = result * PRIME + this.getIndex();
            Object _displayMode = this.getDisplayMode();
            result = result * PRIME + (_displayMode == null ? 43 : _displayMode.hashCode());
            Object _audioConnector = this.getAudioConnector();
            result = result * PRIME + (_audioConnector == null ? 43 : _audioConnector.hashCode());
            Object _videoConnector = this.getVideoConnector();
            result = result * PRIME + (_videoConnector == null ? 43 : _videoConnector.hashCode());
            return result;
        }
    }
}
