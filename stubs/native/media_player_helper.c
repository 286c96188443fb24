/*
 * Stand-in for the native half of qualetec.mobilemediaplayer.MobileMediaPlayer. The real library
 * draws the player's texture into Unity's renderer, which is not here: this one hands out texture
 * names, keeps the matrix and event callback it gets and logs each player event (tag "Unity").
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define PLAYERS 64

static jint next_texture = 0;
static jfloat matrices[PLAYERS][16];
static jint event_callbacks[PLAYERS];

static int slot(jint index) { return (index >= 0 && index < PLAYERS) ? index : -1; }

JNIEXPORT jint JNICALL Java_qualetec_mobilemediaplayer_MobileMediaPlayer_genSurfaceTexturePointer(
        JNIEnv *env, jobject self, jint index) {
    return ++next_texture;
}

JNIEXPORT void JNICALL Java_qualetec_mobilemediaplayer_MobileMediaPlayer_setSurfaceTextureMatrix(
        JNIEnv *env, jobject self, jint index, jfloatArray matrix) {
    if (slot(index) < 0 || matrix == NULL || (*env)->GetArrayLength(env, matrix) < 16) return;
    (*env)->GetFloatArrayRegion(env, matrix, 0, 16, matrices[index]);
}

JNIEXPORT void JNICALL Java_qualetec_mobilemediaplayer_MobileMediaPlayer_setMediaPlayerEventListener(
        JNIEnv *env, jobject self, jint index, jint callback) {
    if (slot(index) >= 0) event_callbacks[index] = callback;
}

JNIEXPORT void JNICALL Java_qualetec_mobilemediaplayer_MobileMediaPlayer_onMediaPlayerEvent(
        JNIEnv *env, jobject self, jint index, jobject event) {
    jclass enum_class = (*env)->GetObjectClass(env, event);
    jmethodID name_method = (*env)->GetMethodID(env, enum_class, "name", "()Ljava/lang/String;");
    jstring name = (jstring) (*env)->CallObjectMethod(env, event, name_method);
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    char line[128];
    snprintf(line, sizeof line, "MediaPlayer %d event %s", index, chars);
    (*env)->ReleaseStringUTFChars(env, name, chars);

    jclass log_class = (*env)->FindClass(env, "android/util/Log");
    jmethodID log_i = (*env)->GetStaticMethodID(env, log_class, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log_class, log_i, (*env)->NewStringUTF(env, "Unity"),
                                (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_qualetec_mobilemediaplayer_MobileMediaPlayer_clearMediaPlayerTexture(
        JNIEnv *env, jobject self, jint index) {
    if (slot(index) >= 0) memset(matrices[index], 0, sizeof matrices[index]);
}
