/*
 * Stand-in for the native frame compositor library "framecompositor" behind
 * com.obmevan.plugins.modification.compositor.NativeFrameCompositor (that library can't be had).
 * It copies a packed YUV420P layer (its Y plane, then U, then V, each chroma plane ceil(w/2) by
 * ceil(h/2)) into the packed YUV420P canvas at the layer's rectangle, clipped to the canvas. The
 * pointers are the pictures' getMyCPtr().
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>

/* Copies a w by h plane into an outW by outH plane at (x, y), leaving out what falls off it */
static void copyPlane(uint8_t *out, int outW, int outH, const uint8_t *in, int x, int y, int w, int h) {
	const int left = x < 0 ? -x : 0, width = (x + w > outW ? outW - x : w) - left;
	for (int row = y < 0 ? -y : 0; width > 0 && row < h && y + row < outH; row++)
		memcpy(out + (size_t) (y + row) * outW + x + left, in + (size_t) row * w + left, width);
}

/* Returns 0, or -1 for a missing picture or an empty layer */
JNIEXPORT jint JNICALL Java_com_obmevan_plugins_modification_compositor_NativeFrameCompositor_xuggler_1compose_1yuv420p(JNIEnv *env,
		jclass cls, jint outW, jint outH, jlong outPtr, jint x, jint y, jint w, jint h, jlong layerPtr) {
	uint8_t *out = (uint8_t *) (intptr_t) outPtr;
	const uint8_t *in = (const uint8_t *) (intptr_t) layerPtr;
	if (out == NULL || in == NULL || w <= 0 || h <= 0)
		return -1;
	const int outCW = (outW + 1) / 2, outCH = (outH + 1) / 2, cw = (w + 1) / 2, ch = (h + 1) / 2;
	copyPlane(out, outW, outH, in, x, y, w, h);
	copyPlane(out + (size_t) outW * outH, outCW, outCH, in + (size_t) w * h, x / 2, y / 2, cw, ch);
	copyPlane(out + (size_t) outW * outH + (size_t) outCW * outCH, outCW, outCH, in + (size_t) w * h + (size_t) cw * ch, x / 2, y / 2, cw, ch);
	return 0;
}
