/*
 * Stand-in for the native scene-change detector library "native_scd" behind
 * com.obmevan.scene_change_detection.NativeScd (that library can't be had). It compares each
 * frame's Y plane with the previous frame's: the probability is the mean absolute difference of
 * the luma samples, from 0 (same) to 1 (black to white). It reports a result for every frame that
 * follows one of the same size and differs from it at all; NativeScd's callers apply the threshold.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
	unsigned char *previous;
	int width, height;
	int frames;    /* frames seen since creation or reset */
	int lastFrame; /* frame number of the last result */
} Scd;

JNIEXPORT jlong JNICALL Java_com_obmevan_scene_1change_1detection_NativeScd_scdCreate(JNIEnv *env, jclass cls) {
	return (jlong) (intptr_t) calloc(1, sizeof(Scd));
}

JNIEXPORT void JNICALL Java_com_obmevan_scene_1change_1detection_NativeScd_scdReset(JNIEnv *env, jclass cls, jlong handle) {
	Scd *scd = (Scd *) (intptr_t) handle;
	free(scd->previous);
	memset(scd, 0, sizeof(Scd));
}

JNIEXPORT void JNICALL Java_com_obmevan_scene_1change_1detection_NativeScd_scdDestroy(JNIEnv *env, jclass cls, jlong handle) {
	Scd *scd = (Scd *) (intptr_t) handle;
	free(scd->previous);
	free(scd);
}

/*
 * Returns 1 and fills the result when the frame differs from the previous one, 0 when it does not
 * or there is none of its size, and -1 when the plane is smaller than its size and line size say.
 */
JNIEXPORT jint JNICALL Java_com_obmevan_scene_1change_1detection_NativeScd_scdDetect(JNIEnv *env, jclass cls, jlong handle,
		jbyteArray planeY, jint lineSizeY, jlong timestamp, jint width, jint height, jobject result) {
	Scd *scd = (Scd *) (intptr_t) handle;
	if (width <= 0 || height <= 0 || lineSizeY < width || (*env)->GetArrayLength(env, planeY) < (jlong) (height - 1) * lineSizeY + width)
		return -1;
	unsigned char *frame = malloc((size_t) width * height);
	for (int y = 0; y < height; y++)
		(*env)->GetByteArrayRegion(env, planeY, y * lineSizeY, width, (jbyte *) frame + (size_t) y * width);
	scd->frames++;
	double sum = 0;
	const int comparable = scd->previous != NULL && scd->width == width && scd->height == height;
	if (comparable)
		for (size_t i = 0; i < (size_t) width * height; i++)
			sum += abs(frame[i] - scd->previous[i]);
	free(scd->previous);
	scd->previous = frame;
	scd->width = width;
	scd->height = height;
	if (!comparable || sum == 0)
		return 0;
	jclass type = (*env)->GetObjectClass(env, result);
	(*env)->SetIntField(env, result, (*env)->GetFieldID(env, type, "FrameNumber", "I"), scd->frames);
	(*env)->SetFloatField(env, result, (*env)->GetFieldID(env, type, "Probability", "F"), (jfloat) (sum / 255.0 / width / height));
	/* The frames since the previous result, i.e. the length of the scene that ended */
	(*env)->SetIntField(env, result, (*env)->GetFieldID(env, type, "Duration", "I"), scd->frames - scd->lastFrame);
	scd->lastFrame = scd->frames;
	return 1;
}
