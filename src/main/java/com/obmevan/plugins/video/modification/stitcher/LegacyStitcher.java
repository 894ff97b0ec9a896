/*
 * Builds composed frames by copying each layer's planar YUV bytes into one canvas byte array,
 * which the constructor first fills with the background colour. Stitcher.pack calls compose, which
 * runs packInto over the layers in list order, so a later layer overwrites an earlier one where
 * they overlap. compose then builds a picture of the stitcher's size and format from the canvas
 * bytes. The nested Layer copies every incoming picture into one reusable buffer, so its pack
 * results never report a cached picture.
 */
package com.obmevan.plugins.video.modification.stitcher;

import com.obmevan.share.utils.data_structures.Tuple;
import com.obmevan.share.xuggler_commons.MediaDataUtils;
import com.google.common.base.Optional;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.builder.ToStringBuilder;

@Deprecated
public final class LegacyStitcher extends Stitcher {
    public static final String NAME = LegacyStitcher.class.getName();
    private static final Logger LOGGER = Logger.getLogger(NAME);

    /**
     * Canvas bytes kept across compose calls: pixels that no layer covers keep whatever was last
     * written there, which starts as the background colour.
     */
    private final byte[] _output;
    private final int _len;

    public LegacyStitcher(int $outW, int $outH, IPixelFormat.Type $pxFmt, float $targetFPS, Color $bgColor) {
        super($outW, $outH, $pxFmt, $targetFPS);

        IVideoPicture tmpBgCanvas =
            MediaDataUtils.VideoPicture.Factory.makeAndFill($pxFmt, _outW, _outH,
                                             Optional.fromNullable($bgColor).or(Color.BLACK)).get();

        _len = tmpBgCanvas.getSize();
        _output = new byte[_len];
        // Only the bytes are kept, so the native background picture is deleted once they are
        // copied out.
        tmpBgCanvas.get(0, _output, 0, _len);

        tmpBgCanvas.delete();

    }

    @Override
    protected IVideoPicture compose(final List<Stitcher.Layer> $layers) {
        packInto(_output, _outW, _outH, $layers);

        final IVideoPicture outPic = IVideoPicture.make(outPxFmt(), width(), height());
        MediaDataUtils.VideoPicture.Factory.make(outPic, _output);

        return outPic;
    }

    @Override
    protected Layer newLayer(final String $id, final int $layerIndex,
                             final Rectangle $bounds,
                             final IPixelFormat.Type $pxFmt,
                             final Color $bgColor) {
        return new Layer($id, $layerIndex, $bounds, $pxFmt, $bgColor);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    /**
     * Assumes YUV420P planar layout: a Y plane of w*h bytes, then U and V planes of w*h/4 each;
     * for a 640x480 canvas U starts at 307200 and V at 384000.
     */
    private static void packInto(final byte[] $outData,
                                 final int $outW,
                                 final int $outH,
                                 final List<Stitcher.Layer> $layers) {
        final int canvasWidthD2 = $outW / 2;
        final int canvasUOffset = $outW * $outH;
        final int canvasVOffset = canvasUOffset + (int)(0.25 * canvasUOffset);

        for (final Stitcher.Layer layer : $layers) {
            final int frameX = layer.bounds().x;
            final int frameY = layer.bounds().y;
            final int frameWidth = layer.bounds().width;
            final int frameHeight = layer.bounds().height;

            final int frameXD2 = frameX / 2;
            final int frameWidthD2 = frameWidth / 2;
            final int frameUOffset = frameWidth * frameHeight;
            final int frameVOffset = frameUOffset + (int)(0.25 * frameUOffset);

            final byte[] frameData = layer.output().getByteData();

            int yIndex = 0;
            int uvIndex = 0;

            try {
                // Each frame row goes to canvas row frameY + yIndex at column frameX; layer bounds
                // must lie inside the canvas or the copy overruns.
                for (; yIndex < frameHeight; ++yIndex) {
                    final int yIndexInCanvas = frameY + yIndex;

                    // copy frame Ys to canvas Ys at frameX,frameY
                    System.arraycopy(frameData, yIndex * frameWidth,
                                     $outData,  $outW * yIndexInCanvas + frameX,
                                     frameWidth);

                    // Chroma is copied on even rows only, half a row wide; uvIndex steps by 2 so
                    // uvIndex*0.5 counts chroma rows. For a 320x240 frame at (100,50) on a
                    // 640-wide canvas, chroma row 0 goes to canvasUOffset + 50*320*0.5 + 50 =
                    // canvasUOffset + 8050.
                    if (yIndex % 2 == 0) {
                        // copy Us to canvas Us
                        System.arraycopy(frameData, frameUOffset + (int)(uvIndex * frameWidthD2 * 0.5),
                                         $outData,  canvasUOffset + (int)(yIndexInCanvas * canvasWidthD2 * 0.5) + frameXD2,
                                         frameWidthD2);

                        // copy Vs to canvas Vs
                        System.arraycopy(frameData, frameVOffset + (int)(uvIndex * frameWidthD2 * 0.5),
                                         $outData,  canvasVOffset + (int)(yIndexInCanvas * canvasWidthD2 * 0.5) + frameXD2,
                                         frameWidthD2);

                        uvIndex += 2;
                    }
                }
            } catch (ArrayIndexOutOfBoundsException $warnButContinue) {
                LOGGER.log(Level.WARNING, $warnButContinue.getLocalizedMessage(), $warnButContinue);
                // Continue
            }

            // Runs the layer's composed callback and rearms it for the next pack, even after a
            // failed copy.
            layer.invalidate();
        }
    }

    private static final class Layer extends Stitcher.Layer {
        /**
         * Set lazily during the base constructor's first pack; with no initializer, that array
         * survives once the subclass constructor runs.
         */
        private byte[] _bytes;

        public Layer(final String $id,
                     final int $layerIndex,
                     final Rectangle $bounds,
                     final IPixelFormat.Type $pxFmt,
                     final Color $bgColor) {
            super($id, $layerIndex, $bounds, $pxFmt, $bgColor);
        }

        @Override
        public Tuple.TwoTuple<Boolean, FrameData> ivpToData(IVideoPicture $pic) {
            // The same buffer is reused, so every FrameData from this layer shares it, and the
            // next pack overwrites it.
            final byte[] bytes = getOutputData();
            $pic.get(0, bytes, 0, _length);

            // Reporting true (copied) makes Layer.pack leave _wasCached false.
            return Tuple.TwoTuple.make(true, new FrameData(bytes, null));
        }

        private byte[] getOutputData() {
            if (_bytes == null) {
                _bytes = new byte[_length];
            }
            return _bytes;
        }
    }
}
