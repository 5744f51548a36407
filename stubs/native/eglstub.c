/*
 * Stand-in for the device's EGL, loaded as a JVM agent (-agentpath:) so that the JVM finds its JNI
 * functions for com.google.android.gles_jni.EGLImpl and GLImpl, which Robolectric leaves native.
 * It answers the calls that GSPlayerView's GL ES 2 probe makes: one default display that
 * initializes as EGL 1.4 and offers no config, so the player uses GL ES 1.
 */
#include <jni.h>
#include <jvmti.h>

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved)
{
    return JNI_OK;
}

JNIEXPORT void JNICALL Java_com_google_android_gles_1jni_EGLImpl__1nativeClassInit(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_google_android_gles_1jni_GLImpl__1nativeClassInit(JNIEnv *env, jclass cls)
{
}

JNIEXPORT jlong JNICALL Java_com_google_android_gles_1jni_EGLImpl__1eglGetDisplay(JNIEnv *env, jobject self, jobject nativeDisplay)
{
    return 1;
}

JNIEXPORT jboolean JNICALL Java_com_google_android_gles_1jni_EGLImpl_eglInitialize(JNIEnv *env, jobject self, jobject display, jintArray majorMinor)
{
    if (majorMinor != NULL && (*env)->GetArrayLength(env, majorMinor) >= 2) {
        jint version[2] = { 1, 4 };
        (*env)->SetIntArrayRegion(env, majorMinor, 0, 2, version);
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_google_android_gles_1jni_EGLImpl_eglChooseConfig(JNIEnv *env, jobject self, jobject display,
        jintArray attribs, jobjectArray configs, jint configSize, jintArray numConfig)
{
    if (numConfig != NULL && (*env)->GetArrayLength(env, numConfig) >= 1) {
        jint none = 0;
        (*env)->SetIntArrayRegion(env, numConfig, 0, 1, &none);
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_google_android_gles_1jni_EGLImpl_eglTerminate(JNIEnv *env, jobject self, jobject display)
{
    return JNI_TRUE;
}
