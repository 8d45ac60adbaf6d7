/*
 * Stand-in for the Qt application's native side (the Qt application is not in this
 * repository): every native method of the Java side, each logging its call through
 * android.util.Log, tag "Qt", as name(arguments).
 */
#include <jni.h>
#include <stdio.h>

static void logCall(JNIEnv *env, const char *text)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i",
        "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info,
        (*env)->NewStringUTF(env, "Qt"), (*env)->NewStringUTF(env, text));
}

/* Copies a Java string, or "null", into buffer */
static const char *text(JNIEnv *env, jstring value, char *buffer, size_t size)
{
    if (value == NULL) {
        snprintf(buffer, size, "null");
    } else {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        snprintf(buffer, size, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
    return buffer;
}

static void logInt(JNIEnv *env, const char *name, jint value)
{
    char line[128];
    snprintf(line, sizeof line, "%s(%d)", name, (int)value);
    logCall(env, line);
}

JNIEXPORT void JNICALL Java_com_meldaria_QtActivity_startApplication(
    JNIEnv *env, jclass cls, jstring arguments, jstring environment)
{
    char a[1024], e[2048], line[3200];
    snprintf(line, sizeof line, "startApplication(%s, %s)",
        text(env, arguments, a, sizeof a), text(env, environment, e, sizeof e));
    logCall(env, line);
}

JNIEXPORT void JNICALL Java_com_meldaria_AlarmActivity_alarmChanged(JNIEnv *env, jclass cls)
{
    logCall(env, "alarmChanged()");
}

JNIEXPORT void JNICALL Java_com_meldaria_MainActivity_alarmEnded(JNIEnv *env, jclass cls, jint id)
{
    logInt(env, "alarmEnded", id);
}

JNIEXPORT void JNICALL Java_com_meldaria_MainActivity_alarmSelected(JNIEnv *env, jclass cls, jint id)
{
    logInt(env, "alarmSelected", id);
}

JNIEXPORT void JNICALL Java_com_meldaria_MainActivity_locationChanged(
    JNIEnv *env, jclass cls, jdouble longitude, jdouble latitude)
{
    char line[128];
    snprintf(line, sizeof line, "locationChanged(%f, %f)", longitude, latitude);
    logCall(env, line);
}

JNIEXPORT void JNICALL Java_com_meldaria_MainActivity_volumeChanged(JNIEnv *env, jclass cls)
{
    logCall(env, "volumeChanged()");
}

JNIEXPORT void JNICALL Java_com_meldaria_MainActivity_audioFocusChanged(
    JNIEnv *env, jclass cls, jint focusState)
{
    logInt(env, "audioFocusChanged", focusState);
}

JNIEXPORT void JNICALL Java_com_meldaria_MainActivity_reminderLaunched(JNIEnv *env, jclass cls, jint id)
{
    logInt(env, "reminderLaunched", id);
}

JNIEXPORT void JNICALL Java_com_meldaria_MainActivity_queueJavaEvent(
    JNIEnv *env, jclass cls, jstring type, jstring key, jstring value)
{
    char t[256], k[256], v[1024], line[1600];
    snprintf(line, sizeof line, "queueJavaEvent(%s, %s, %s)",
        text(env, type, t, sizeof t), text(env, key, k, sizeof k), text(env, value, v, sizeof v));
    logCall(env, line);
}

JNIEXPORT void JNICALL Java_com_meldaria_MainActivity_quit(JNIEnv *env, jclass cls)
{
    logCall(env, "quit()");
}
