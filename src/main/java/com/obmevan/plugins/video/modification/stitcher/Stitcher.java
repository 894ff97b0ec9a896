/*
 * Holds a fixed-size canvas and a list of rectangular layers, one per video source, and turns
 * incoming video packets into composed output pictures. addLayer only appends a layer, while pack
 * finds layers through _layersMap and composes only once output is unlocked. configure does both:
 * it sorts by layerIndex, drops fully covered layers, rebuilds the map and unlocks, so it must run
 * after layers are added. Each pack resamples the packet's picture into its layer, may drop the
 * frame by target FPS, and has the subclass compose the result. Ref-counted packets that a layer
 * keeps without copying stay retained, one per source, until a different packet replaces them.
 */
package com.obmevan.plugins.video.modification.stitcher;

import com.obmevan.cattura_commons.utilities.validators.NumericalValidator;
import com.obmevan.cattura_commons.vos.data_structures.RefCounted;
import com.obmevan.cattura_media_commons.vos.image.ImageUtilities;
import com.obmevan.cattura_xuggler_commons.vos.implementations.XugglerSafeVideoResamplerCache;
import com.obmevan.share.utils.data_structures.Tuple;
import com.obmevan.share.utils.interfaces.Callback;
import com.obmevan.share.utils.time.FPS;
import com.obmevan.share.utils.validate.Validate;
import com.obmevan.share.xuggler_commons.MediaDataUtils;
import com.obmevan.share.xuggler_commons.Packets;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.AllArgsConstructor;
import lombok.Data;

public abstract class Stitcher {

    public static final String NAME = Stitcher.class.getName();
    private static final Logger LOGGER = Logger.getLogger(NAME);

    protected final int _outW;
    protected final int _outH;
    protected final IPixelFormat.Type _outPxFmt;
    /**
     * Timestamp of the previously composed packet; it is stamped on the next output, then
     * replaced.
     */
    protected long _lastPTSNs;

    protected final Map<String, Integer> _layersMap;
    protected final List<Layer> _layers;

    private FPS.VO.TimestampCheckpoint _fpsCheckpoint;

    /**
     * Starts locked, so pack returns null until configure or unlockOutput runs; pack takes the
     * lock so only one caller composes at a time.
     */
    private final AtomicBoolean _outputLocked;

    private final Set<String> _srcIDs;
    /**
     * The one retained packet per source ID, released when a different packet replaces it.
     */
    private final Map<String, RefCounted> _packedRefCounteds;

    public Stitcher(final int $outW,
                    final int $outH,
                    final IPixelFormat.Type $pxFmt,
                    final float $targetFPS) {
        if ( ! NumericalValidator.isPositive($outW, $outH))
            throw new RuntimeException("Stitcher can't updateCanvas becasue the width (" +
                                       $outW + ") or height (" + $outH + ") isn't positive");
        // Odd sizes are rejected because the U and V planes are half width and half height.
        if ($outW % 2 != 0)
            throw new IllegalArgumentException("Stitcher frame width (" + $outW + ") must be divisible by 2");
        if ($outH % 2 != 0)
            throw new IllegalArgumentException("Stitcher frame height (" + $outH + ") must be divisible by 2");

        _lastPTSNs = 0;
        _layersMap = new ConcurrentHashMap<>();
        _layers = new CopyOnWriteArrayList<>();
        _outputLocked = new AtomicBoolean(true);
        _srcIDs = Sets.newConcurrentHashSet();
        _packedRefCounteds = Maps.newConcurrentMap();
        _outW = $outW;
        _outH = $outH;
        _outPxFmt = $pxFmt;

        // A target of zero or less leaves the checkpoint null, so no frame is dropped for rate.
        if ($targetFPS > 0) {
            _fpsCheckpoint = new FPS.VO.TimestampCheckpoint(0);
            _fpsCheckpoint.targetFPS($targetFPS);
        }
    }

    // subclass override
    protected abstract IVideoPicture compose(List<Layer> $layers);

    // subclass override
    protected abstract <T extends Layer> T newLayer(final String $id,
                                                    final int $layerIndex,
                                                    final Rectangle $bounds,
                                                    final IPixelFormat.Type $pxFmt,
                                                    final Color $bgColor);

    public IVideoPicture pack(Packets $pkt) {
        final Packets.Packet.VideoPicture vPkt = $pkt.asVideoPicturePacket();

        //
        // 1) Extract the metdata from the packet
        Set<String> srcIDs = vPkt.sourceIDS();

        // 2) Cache that data in compositor
        _srcIDs.addAll(srcIDs);

        // 3) Edit the referenced layer in the compositor
        //
        //  3<-We allow just 1 source.
        String srcID = new ArrayList<>(srcIDs).get(0);
        // Only the first source ID is used; with several IDs, which comes first depends on the
        // set's iteration order.
        Integer i = _layersMap.get(srcID);

        // Also the path for layers added but not yet mapped by configure.
        if (i == null) {
            LOGGER.log(Level.WARNING, "Source ID [{0}] is unknown to this compositor.", srcID);
            return null;
        }

        boolean isRefCounted = $pkt instanceof RefCounted;

        // The callback is stored in the layer and runs from its invalidate, after compose has read
        // the data.
        PackResult result = _layers.get(i).pack(vPkt.content(), ($wasCached, $options) -> {
            if ( ! $wasCached)
                return; // nothing cached, no ref to manage

            if ( ! isRefCounted)
                return; // no ref to retain anyway

            // The layer keeps this packet now; release the one it replaces.

            RefCounted rc = (RefCounted)$pkt;
            // One retained packet per layer source. The put swaps in the new one, and the old one
            // is released unless it is the same object.
            RefCounted previousRc = _packedRefCounteds.put(srcID, rc);

            if (previousRc == null) // first cached packet for this layer
                return;

            if (previousRc != rc)
                previousRc.decrement(); // release the previously cached packet
        });

        // Retains once per cached pack; the callback's decrement on the replaced packet balances
        // it.
        if (isRefCounted && result.isWasCached()) {
            RefCounted rc = (RefCounted)$pkt;
            rc.increment();
        } // else nothing to do, it is to be picked up by the GC

        // 4) Ask the compositor to recompose and update timestamp
        long ptsNs = vPkt.timestampInNs();

        // A frame rejected here is still packed into its layer and shows up in the next composed
        // output.
        if (_fpsCheckpoint != null && !_fpsCheckpoint.checkTimestamp(ptsNs))
            return null;

        if ( ! _outputLocked.compareAndSet(false, true))
            return null;

        IVideoPicture output = compose(_layers);

        // Output carries the previous packet's time: a packet at 2,000,000,000 ns after one at
        // 1,960,000,000 ns yields a picture stamped 1,960,000 µs.
        output.setComplete(true, _outPxFmt, _outW, _outH,
                           TimeUnit.MICROSECONDS.convert(_lastPTSNs, TimeUnit.NANOSECONDS));

        unlockOutput();

        _lastPTSNs = ptsNs;

        return output;
    }

    public boolean addLayer(final String $id,
                            final Rectangle $bounds,
                            final Color $color,
                            final int $layerIndex,
                            final IVideoPicture $bg,
                            final IPixelFormat.Type $pxFmt) {
        if (!Validate.isValid($id)) {
            LOGGER.log(Level.WARNING, "{0} can't add YUV420P Image because ID is invalid: {1}.", new Object[]{ NAME, $id });

            return false;
        }

        // The canvas size is checked too, as the layer rectangle is fitted within it next.
        if ( ! NumericalValidator.isPositive($bounds.width, $bounds.height, _outW, _outH)) {
            LOGGER.log(Level.WARNING, "{0} can't add YUV420P Frame because width or height is zero.", NAME);

            return false;
        }

        final IPixelFormat.Type pxFmt = Validate.assureValid($pxFmt, IPixelFormat.Type.YUV420P);
        final Rectangle rectangle = ImageUtilities.evenScaledRectangleWithinBoundary($bounds, _outW, _outH);
        // The layer does not enter _layersMap here; pack reaches it only after configure.
        Layer layer = newLayer($id, $layerIndex, rectangle, pxFmt, $color);

        // Packing then invalidating leaves the initial picture as the layer's data and the layer
        // ready for the next pack.
        if ($bg != null) {
            layer.pack($bg, Callback.noop);
            layer.invalidate();
        }

        _layers.add(layer);

        return true;
    }

    public void removeLayer(final String $id) {
        // An ID that is not mapped makes the unboxing throw NullPointerException.
        int i = _layersMap.remove($id);
        Layer layer = _layers.remove(i);
        layer.cleanup();
        // The layers after it move down one position, and so do their map entries.
        for (int j = i; j < _layers.size(); ++j)
            _layersMap.put(_layers.get(j).id(), j);
    }

    public boolean configure() {
        // 1st sort & compact by layer "depth"
        Collections.sort(_layers, ($l, $r) -> $l.layerIndex() - $r.layerIndex());

        // 2nd remove hidden frames
        final List<Integer> coveredIndexes = new ArrayList<>();

        // Each layer is compared with every other; a layer entirely inside the bounds of a
        // higher-indexed layer is marked once, thanks to the break.
        for (Layer lowerFrame : _layers)
            for (Layer higherFrame : _layers)
                if ((higherFrame.layerIndex() > lowerFrame.layerIndex()) &&
                        (higherFrame.bounds().contains(lowerFrame.bounds()))) {
                    // Indexes are collected in ascending list order, so removing them from the
                    // last one back keeps the earlier indexes valid.
                    coveredIndexes.add(_layers.indexOf(lowerFrame));
                    break;
                }

        // 3rd remove hidden frames& rewrite map
        for (int i = coveredIndexes.size() - 1; i >= 0; --i)
            _layers.remove((int) coveredIndexes.get(i)).cleanup();

        // The map is rebuilt from the positions after sorting and removal; removed layers leave it.
        _layersMap.clear();
        for (int i = 0; i < _layers.size(); ++i)
            _layersMap.put(_layers.get(i).id(), i);

        // Composition starts only after this point.
        unlockOutput();

        return true;
    }

    public void cleanup() {
        // Locking output makes every later pack return null.
        _outputLocked.set(true);
        _layersMap.clear();
        _layers.stream().forEach(Layer::cleanup);
    }

    public final double targetFPS() {
        // -1.0 means no rate limiting.
        return _fpsCheckpoint != null ? _fpsCheckpoint.targetFPS() : -1.0;
    }

    public final void targetFPS(final double $targetFPS) {
        if ($targetFPS > 0.0) {
            // The existing checkpoint is kept so its timestamp history carries over; a
            // non-positive value disables limiting.
            _fpsCheckpoint = _fpsCheckpoint != null ? _fpsCheckpoint : new FPS.VO.TimestampCheckpoint(0);
            _fpsCheckpoint.targetFPS($targetFPS);
        } else this._fpsCheckpoint = null;
    }

    public final int width() {
        return _outW;
    }

    public final int height() {
        return _outH;
    }

    public final IPixelFormat.Type outPxFmt() {
        return _outPxFmt;
    }

    public final long lastPTSNs() {
        return _lastPTSNs;
    }

    public final Set<String> sourceIDs() {
        return _srcIDs;
    }

    protected void unlockOutput() {
        _outputLocked.set(false);
    }

    public static abstract class Layer {
        protected final String _id;
        protected final int _layerIndex;
        protected final int _length;
        protected final Rectangle _bounds;
        protected final XugglerSafeVideoResamplerCache _resampler;
        /**
         * True while the layer accepts a pack; pack clears it, and invalidate sets it again once
         * the data has been composed.
         */
        protected final AtomicBoolean _isReadyToPack;

        /**
         * True only when the caller's picture was kept as is, neither resampled nor copied, so its
         * owner must stay alive.
         */
        protected volatile boolean _wasCached;
        protected volatile FrameData _data;
        protected volatile Callback<Boolean> _onComposed;

        public Layer(final String $id,
                     final int $layerIndex,
                     final Rectangle $bounds,
                     final IPixelFormat.Type $pxFmt,
                     final Color $bgColor) {
            _isReadyToPack = new AtomicBoolean(true);
            _wasCached = false;

            _id = $id;
            _layerIndex = $layerIndex;
            _bounds = $bounds;
            _resampler = new XugglerSafeVideoResamplerCache($bounds.width, $bounds.height, $pxFmt);

            // A layer without a colour is black, as the canvas is.
            Optional<IVideoPicture> maybeBg = MediaDataUtils.VideoPicture.Factory.makeAndFill($pxFmt, $bounds.width,
                                                                  $bounds.height, Optional.fromNullable($bgColor).or(Color.BLACK));

            if ( ! maybeBg.isPresent())
                throw new RuntimeException("Could not initialize background image of bounds [" + $bounds +
                                           "] and color [" + $bgColor + "]");
            IVideoPicture bg = maybeBg.get();
            // The length must be set before pack, since subclass ivpToData may size buffers from
            // it.
            _length = bg.getSize();
            // With a null callback, pack stores Callback.noop, so the invalidate right after is
            // harmless and leaves the layer ready.
            pack(bg, null);
            invalidate();
        }

        public final PackResult pack(final IVideoPicture $vPic,
                                     final Callback<Boolean> $onComposed) {
            // A second pack before invalidate is refused with (false,false), so data being
            // composed is never overwritten.
            if ( ! _isReadyToPack.compareAndSet(true, false))
                return new PackResult(false, false);

            boolean wasCopied;
            boolean isSameAsOutput = _resampler.isSameAsOutputPicture($vPic);
            IVideoPicture vPic;

            // Check if can avoid copy
            if ( isSameAsOutput )
                vPic = $vPic;
            else {
                // A failed resample rearms the layer at once, because no invalidate will follow.
                if ( ! _resampler.resample($vPic)) {
                    _isReadyToPack.set(true);
                    return new PackResult(false, false);
                }
                vPic = _resampler.getOutputVideoPicture();
            }

            Tuple.TwoTuple<Boolean, FrameData> tuple = ivpToData(vPic);
            wasCopied = tuple.first();
            _data = tuple.second();
            // Example: a picture already in the output format that ivpToData keeps without copying
            // gives true; a resampled or copied one gives false.
            _wasCached = isSameAsOutput && !wasCopied;
            _onComposed = $onComposed == null ? Callback.noop : $onComposed;

            return new PackResult(true, _wasCached);
        }

        public void cleanup() {
            _isReadyToPack.set(false);
            _resampler.clear();
        }

        // Subclass overrides, per-frame data representation, lets the
        // class deal with any buffer pooling to save memory reallocation
        public abstract Tuple.TwoTuple<Boolean, FrameData> ivpToData(final IVideoPicture $pic);

        public final String id() {
            return _id;
        }

        public final int layerIndex() {
            return _layerIndex;
        }

        public final Rectangle bounds()  {
            return _bounds;
        }

        public final FrameData output() {
            return _data;
        }

        public final int length() {
            return _length;
        }

        public final void invalidate() {
            // Reports to the pack's owner whether the data was cached, then reopens the layer for
            // packing.
            _onComposed.on(_wasCached);
            _isReadyToPack.set(true);
        }
    }

    @AllArgsConstructor
    @Data
    public static class FrameData {
        private final byte[ ] _byteData;
        private final IVideoPicture _ivp;

        public final byte[] byteData() {
            return _byteData;
        }

        public final IVideoPicture ivpData() {
            return _ivp;
        }

        /**
         * Byte form when no native picture is held.
         */
        public final boolean isByte() {
            return _ivp == null;
        }

        /**
         * Only a held native picture needs freeing; byte arrays are left to the garbage collector.
         */
        public final void free() {
            if ( ! isByte())
                _ivp.delete();
        }
    }

    @AllArgsConstructor
    @Data
    public static class PackResult {
        /**
         * wasUsed is false when the layer was busy or resampling failed; wasCached mirrors the
         * layer's _wasCached.
         */
        private final boolean _wasUsed, _wasCached;

        public final boolean wasUsed() {
            return _wasUsed;
        }

        public final boolean wasCached() {
            return _wasCached;
        }
    }
}
