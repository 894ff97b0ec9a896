/*
 * Composites several video layers into one output picture through a native routine that receives
 * native picture pointers. The constructor builds one output picture filled with the background
 * colour. compose then draws each layer into it at the layer's bounds, in list order. The output
 * picture is reused and never refilled, so areas no layer covers keep earlier content.
 */
package com.obmevan.plugins.modification.compositor;

import com.obmevan.plugins.video.modification.stitcher.Stitcher;
import com.obmevan.share.utils.data_structures.Tuple;
import com.obmevan.share.utils.resources.NativeLoader;
import com.obmevan.share.xuggler_commons.MediaDataUtils;
import com.google.common.base.Optional;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;
import com.xuggle.xuggler.Xuggler;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.List;
import java.util.logging.Logger;

/**
 * Composes frames into one using the native routines.
 *
 */
public final class NativeFrameCompositor extends Stitcher
{
    //// CONSTANTS ////
    
    private static boolean _isLoaded;
    /**
     * NAME is set inside this static block, and Java runs static initializers in text order, so
     * LOGGER below must stay after the block to see a non-null NAME.
     */
    public static final String NAME; static
    {
        Xuggler.load();
        // Records whether the native library loaded rather than failing here; load() reports this
        // flag.
        _isLoaded = NativeLoader.load("framecompositor", NativeFrameCompositor.class);
        NAME = NativeFrameCompositor.class.getName();
    }

    private static final Logger LOGGER = Logger.getLogger(NAME);
    //// PROPERTIES ////
    
    private final IVideoPicture _outPic;

    //// CTORS ////
    
    public NativeFrameCompositor(int outWidth, int outHeight, IPixelFormat.Type pxFmt, float targetFPS, Color bgColor)
    {
        super(outWidth, outHeight, pxFmt, targetFPS);
        // A null bgColor falls back to black.
        Optional<IVideoPicture> maybeBg = MediaDataUtils.VideoPicture.Factory
            .makeAndFill(_outPxFmt, _outW, _outH, Optional.fromNullable(bgColor).or(Color.BLACK));
        // If the background cannot be built, construction aborts.
        if(!maybeBg.isPresent())
        {
            throw new RuntimeException(
                "Could not initialize background image of bounds [" + _outW + "x" + _outH + "] and color [" + bgColor + "]"
            );
        }
        _outPic = maybeBg
            .or(IVideoPicture.make(_outPxFmt, _outW, _outH));
        // Marks the picture as holding valid data for the output format and size, with timestamp
        // 0.
        _outPic.setComplete(true, outPxFmt(), _outW, _outH, 0);
    }
    

    //// OVERRIDES ////
    
    protected IVideoPicture compose(List<Stitcher.Layer> layers)
    {
        layers.stream()
              .forEach(layer -> {
                  Rectangle bounds = layer.bounds();
                  // Draws the layer's picture into the output picture at the layer's position and
                  // size, both passed as native pointers.
                  xuggler_compose_yuv420p(
                     _outW,
                     _outH,
                     _outPic.getMyCPtr(),
                     bounds.x,
                     bounds.y,
                     bounds.width,
                     bounds.height,
                     layer.output().getIvp().getMyCPtr()
                  );
                  // Invalidated only after the native call, which still reads the layer's picture.
                  layer.invalidate(); // can free layer image now
              });
        // Each call returns a new picture object made from the shared output picture.
        return IVideoPicture.make(_outPic); // hook volatile frame data
    }
    

    @Override
    protected NativeFrameCompositor.Layer newLayer(String id, int index, Rectangle bounds, IPixelFormat.Type pxFmt, Color bgColor)
    {
        return new NativeFrameCompositor.Layer(id, index, bounds, pxFmt, bgColor);
    }


    
    //// SUBCLASSES ////
    
    public static class Layer extends Stitcher.Layer
    {
        public Layer(String id, int index, Rectangle bounds, IPixelFormat.Type pxFmt, Color bgColor)
        {
            super(id, index, bounds, pxFmt, bgColor);
        }

        /**
         * Pairs false with the picture wrapped unchanged in FrameData, whose first field is null.
         */
        public Tuple.TwoTuple<Boolean, FrameData> ivpToData(IVideoPicture pic)
        {
            return Tuple.TwoTuple.make(false, new FrameData(null, pic));
        }
    }


    //// HELPERS ////
    
    public static boolean load() { return _isLoaded; }
    

    //// NATIVE ////
    
    private static native int xuggler_compose_yuv420p(
        int outWidth, int outHeight, long outPicPtr,
        int x, int y, int width, int height, long layerPicPtr
    );


}
