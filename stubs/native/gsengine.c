/*
 * Stand-in for the game engine, libgsengine: one JNI function for each native of
 * com.welbelia.common.GameState. It runs no game. It keeps a state for each LuaNewState handle
 * (the game path, playing or not, the scene, the screen size) and the image bytes reported by
 * ImageAllocated, and prints each call but the per-frame Update to Java's System.err, so that a
 * host or a test sees what reached the engine. A loaded game reports an intended size of 480x320;
 * the PGF version is 1.0; every device is supported; it holds no tables.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define PGF_VERSION "1.0"
#define GAME_WIDTH 480
#define GAME_HEIGHT 320

typedef struct {
    char *game;
    char *scene;
    int playing;
    float screenWidth;
    float screenHeight;
} GameStateData;

static jlong imageBytes = 0;

static void report(JNIEnv *env, const char *format, ...)
{
    char line[1024];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);

    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID errField = (*env)->GetStaticFieldID(env, system, "err", "Ljava/io/PrintStream;");
    jobject err = (*env)->GetStaticObjectField(env, system, errField);
    jclass printStream = (*env)->GetObjectClass(env, err);
    jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallVoidMethod(env, err, println, text);
    (*env)->DeleteLocalRef(env, text);
}

/* A copy of a Java string that the caller frees; "" for null. */
static char *copyString(JNIEnv *env, jstring value)
{
    if (value == NULL)
        return strdup("");
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

static GameStateData *stateOf(jlong S)
{
    return (GameStateData *)(intptr_t)S;
}

#define GS(name) Java_com_welbelia_common_GameState_##name

JNIEXPORT void JNICALL GS(SetupBackButtonSupport)(JNIEnv *env, jclass cls)
{
    report(env, "gsengine: SetupBackButtonSupport");
}

JNIEXPORT jlong JNICALL GS(GetTableNamed)(JNIEnv *env, jclass cls, jstring name)
{
    char *tableName = copyString(env, name);
    report(env, "gsengine: GetTableNamed %s (no tables)", tableName);
    free(tableName);
    return 0;
}

JNIEXPORT jstring JNICALL GS(CellValue)(JNIEnv *env, jclass cls, jlong table, jint row, jint col)
{
    report(env, "gsengine: CellValue %d %d (no tables)", row, col);
    return NULL;
}

JNIEXPORT void JNICALL GS(SetCellValue)(JNIEnv *env, jclass cls, jlong table, jint row, jint col, jstring value)
{
    report(env, "gsengine: SetCellValue %d %d (no tables)", row, col);
}

JNIEXPORT jint JNICALL GS(NumberOfRows)(JNIEnv *env, jclass cls, jlong table)
{
    report(env, "gsengine: NumberOfRows (no tables)");
    return 0;
}

JNIEXPORT void JNICALL GS(ImageAllocated)(JNIEnv *env, jclass cls, jint texture, jint bytes)
{
    imageBytes += bytes;
    report(env, "gsengine: ImageAllocated %d %d", texture, bytes);
}

JNIEXPORT jlong JNICALL GS(ImageBytesUsed)(JNIEnv *env, jclass cls)
{
    return imageBytes;
}

JNIEXPORT jlong JNICALL GS(SoundBytesUsed)(JNIEnv *env, jclass cls)
{
    return 0;
}

JNIEXPORT jstring JNICALL GS(VerifyDevice)(JNIEnv *env, jclass cls)
{
    report(env, "gsengine: VerifyDevice");
    return NULL;
}

JNIEXPORT jlong JNICALL GS(LuaNewState)(JNIEnv *env, jclass cls)
{
    GameStateData *state = calloc(1, sizeof(GameStateData));
    state->game = strdup("");
    state->scene = strdup("");
    report(env, "gsengine: NewState %p", (void *)state);
    return (jlong)(intptr_t)state;
}

JNIEXPORT void JNICALL GS(LuaInit)(JNIEnv *env, jclass cls, jlong S, jstring saveFilePath, jboolean useGLES2,
        jobject assets, jstring publicKey, jstring privateKey, jstring gameKey)
{
    char *path = copyString(env, saveFilePath);
    report(env, "gsengine: Init %p %s gles2=%d", (void *)stateOf(S), path, useGLES2);
    free(path);
}

JNIEXPORT void JNICALL GS(LuaDestroyState)(JNIEnv *env, jclass cls, jlong S)
{
    GameStateData *state = stateOf(S);
    report(env, "gsengine: DestroyState %p", (void *)state);
    if (state != NULL) {
        free(state->game);
        free(state->scene);
        free(state);
    }
}

JNIEXPORT void JNICALL GS(LuaLoadGame)(JNIEnv *env, jclass cls, jlong S, jstring fromPath)
{
    GameStateData *state = stateOf(S);
    free(state->game);
    state->game = copyString(env, fromPath);
    report(env, "gsengine: LoadGame %s", state->game);
}

JNIEXPORT void JNICALL GS(LuaSetScreenSize)(JNIEnv *env, jclass cls, jlong S, jfloat x, jfloat y)
{
    GameStateData *state = stateOf(S);
    state->screenWidth = x;
    state->screenHeight = y;
    report(env, "gsengine: SetScreenSize %.0f %.0f", x, y);
}

JNIEXPORT void JNICALL GS(LuaPlay)(JNIEnv *env, jclass cls, jlong S)
{
    stateOf(S)->playing = 1;
    report(env, "gsengine: Play");
}

JNIEXPORT void JNICALL GS(LuaPause)(JNIEnv *env, jclass cls, jlong S)
{
    stateOf(S)->playing = 0;
    report(env, "gsengine: Pause");
}

JNIEXPORT void JNICALL GS(LuaStop)(JNIEnv *env, jclass cls, jlong S)
{
    if (S != 0)
        stateOf(S)->playing = 0;
    report(env, "gsengine: Stop");
}

JNIEXPORT void JNICALL GS(LuaReset)(JNIEnv *env, jclass cls, jlong S)
{
    report(env, "gsengine: Reset %s", stateOf(S)->game);
}

JNIEXPORT void JNICALL GS(LuaUpdate)(JNIEnv *env, jclass cls, jlong S, jfloat dt)
{
}

JNIEXPORT void JNICALL GS(LuaRender)(JNIEnv *env, jclass cls, jlong S)
{
    report(env, "gsengine: Render");
}

JNIEXPORT void JNICALL GS(LuaKeyDown)(JNIEnv *env, jclass cls, jlong S, jstring keyCode)
{
    char *key = copyString(env, keyCode);
    report(env, "gsengine: KeyDown %s", key);
    free(key);
}

JNIEXPORT void JNICALL GS(LuaKeyUp)(JNIEnv *env, jclass cls, jlong S, jstring keyCode)
{
    char *key = copyString(env, keyCode);
    report(env, "gsengine: KeyUp %s", key);
    free(key);
}

JNIEXPORT void JNICALL GS(LuaTouchDown)(JNIEnv *env, jclass cls, jlong S, jfloat x, jfloat y, jint finger, jint count)
{
    report(env, "gsengine: TouchDown %.1f %.1f finger %d of %d", x, y, finger, count);
}

JNIEXPORT void JNICALL GS(LuaTouchUp)(JNIEnv *env, jclass cls, jlong S, jfloat x, jfloat y, jint finger, jint count)
{
    report(env, "gsengine: TouchUp %.1f %.1f finger %d of %d", x, y, finger, count);
}

JNIEXPORT void JNICALL GS(LuaTouchMoved)(JNIEnv *env, jclass cls, jlong S, jfloat x, jfloat y, jint finger)
{
    report(env, "gsengine: TouchMoved %.1f %.1f finger %d", x, y, finger);
}

JNIEXPORT void JNICALL GS(LuaAccelerated)(JNIEnv *env, jclass cls, jlong S, jfloat x, jfloat y, jfloat z)
{
    report(env, "gsengine: Accelerated %.2f %.2f %.2f", x, y, z);
}

JNIEXPORT jint JNICALL GS(LuaSetDeviceOrientation)(JNIEnv *env, jclass cls, jlong S, jint orientation, jint animate)
{
    report(env, "gsengine: SetDeviceOrientation %d", orientation);
    return orientation;
}

JNIEXPORT jintArray JNICALL GS(LuaGetIntendedDisplaySize)(JNIEnv *env, jclass cls, jlong S)
{
    if (stateOf(S)->game[0] == '\0')
        return NULL;
    jint size[2] = { GAME_WIDTH, GAME_HEIGHT };
    jintArray result = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, result, 0, 2, size);
    return result;
}

JNIEXPORT void JNICALL GS(LuaSetShouldChangeToScene)(JNIEnv *env, jclass cls, jlong S, jstring scene)
{
    GameStateData *state = stateOf(S);
    free(state->scene);
    state->scene = copyString(env, scene);
    report(env, "gsengine: ChangeScene %s", state->scene);
}

JNIEXPORT jlong JNICALL GS(LuaTotalBytesUsed)(JNIEnv *env, jclass cls, jlong S)
{
    GameStateData *state = stateOf(S);
    return (jlong)(sizeof *state + strlen(state->game) + strlen(state->scene) + 2);
}

JNIEXPORT void JNICALL GS(LuaRaiseExternalEvent)(JNIEnv *env, jclass cls, jlong S, jstring eventName, jobjectArray kvps, jint kvpCount)
{
    char *name = copyString(env, eventName);
    char *first = NULL;
    if (kvps != NULL && kvpCount > 0)
        first = copyString(env, (jstring)(*env)->GetObjectArrayElement(env, kvps, 0));
    report(env, "gsengine: RaiseExternalEvent %s %s", name, first != NULL ? first : "");
    free(name);
    free(first);
}

JNIEXPORT void JNICALL GS(LuaSetUpGL)(JNIEnv *env, jclass cls, jlong S)
{
    report(env, "gsengine: SetUpGL");
}

JNIEXPORT jstring JNICALL GS(LuaGetPgfVersion)(JNIEnv *env, jclass cls, jlong S)
{
    return (*env)->NewStringUTF(env, PGF_VERSION);
}
