/*
 * Stand-in for the native half of qualetec.universalmediaplayer.UniversalMediaPlayer. The real
 * library draws the player's texture into Unity's renderer, which is not here: this one hands out
 * texture names and keeps the matrix and the players it is told of.
 */
#include <jni.h>
#include <string.h>

#define PLAYERS 64

static jint next_texture = 0;
static jfloat matrices[PLAYERS][16];
static jboolean initialised[PLAYERS];

static int slot(jint index) { return (index >= 0 && index < PLAYERS) ? index : -1; }

JNIEXPORT jint JNICALL Java_qualetec_universalmediaplayer_UniversalMediaPlayer_genSurfaceTexturePointer(
        JNIEnv *env, jobject self, jint index) {
    return ++next_texture;
}

JNIEXPORT void JNICALL Java_qualetec_universalmediaplayer_UniversalMediaPlayer_clearMediaPlayerTexture(
        JNIEnv *env, jobject self, jint index) {
    if (slot(index) >= 0) memset(matrices[index], 0, sizeof matrices[index]);
}

JNIEXPORT void JNICALL Java_qualetec_universalmediaplayer_UniversalMediaPlayer_setSurfaceTextureMatrix(
        JNIEnv *env, jobject self, jint index, jfloatArray matrix) {
    if (slot(index) < 0 || matrix == NULL || (*env)->GetArrayLength(env, matrix) < 16) return;
    (*env)->GetFloatArrayRegion(env, matrix, 0, 16, matrices[index]);
}

JNIEXPORT void JNICALL Java_qualetec_universalmediaplayer_UniversalMediaPlayer_nativeInit(
        JNIEnv *env, jobject self, jint index) {
    if (slot(index) >= 0) initialised[index] = JNI_TRUE;
}
