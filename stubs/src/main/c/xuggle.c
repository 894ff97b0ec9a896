/*
 * Stand-in for Xuggler's native library "xuggle" (it can't be had), which Xuggler.load() loads:
 * only what the IVideoPicture stand-in needs to hand its pixels to native code, the address of
 * its direct buffer (getMyCPtr()).
 */
#include <jni.h>
#include <stdint.h>

JNIEXPORT jlong JNICALL Java_com_xuggle_xuggler_IVideoPicture_address(JNIEnv *env, jclass cls, jobject buffer) {
	return (jlong) (intptr_t) (*env)->GetDirectBufferAddress(env, buffer);
}
