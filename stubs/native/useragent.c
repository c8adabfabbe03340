/*
 * Stand-in for abUserAgent.dll, the phone's own SIP user agent (the maker's native code, which
 * cannot be had), behind ab.CallManager. It registers at once, reporting the phone logged in
 * (a user name made from the device MAC) and in standby; a call makes it active, a hang-up or DND
 * brings it back to standby; a streamed file is read and its size logged. It logs to
 * abUserAgent.log in the phone log directory when one is given, else to standard output.
 * abvomo.dll, loaded before it, is an empty library.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

struct UserAgent {
    jobject listener;
    FILE *log;
};

static void logLine(struct UserAgent *ua, const char *format, const char *value) {
    fprintf(ua->log, "abUserAgent: ");
    fprintf(ua->log, format, value);
    fprintf(ua->log, "\n");
    fflush(ua->log);
}

static void setState(JNIEnv *env, struct UserAgent *ua, jint state) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, ua->listener), "handleSetState", "(I)V");
    (*env)->CallVoidMethod(env, ua->listener, m, state);
}

JNIEXPORT jlong JNICALL Java_ab_CallManager__1call_1manager(JNIEnv *env, jobject obj, jobject listener,
        jstring localIP, jstring vcgIP, jstring deviceMAC, jstring phoneLogDir, jboolean inSessionSampleMode) {
    struct UserAgent *ua = calloc(1, sizeof *ua);
    const char *mac = (*env)->GetStringUTFChars(env, deviceMAC, NULL);
    const char *vcg = (*env)->GetStringUTFChars(env, vcgIP, NULL);
    char line[512];
    ua->listener = (*env)->NewGlobalRef(env, listener);
    ua->log = stdout;
    if (phoneLogDir != NULL) {
        const char *dir = (*env)->GetStringUTFChars(env, phoneLogDir, NULL);
        snprintf(line, sizeof line, "%s/abUserAgent.log", dir);
        (*env)->ReleaseStringUTFChars(env, phoneLogDir, dir);
        ua->log = fopen(line, "a");
        if (ua->log == NULL)
            ua->log = stdout;
    }
    snprintf(line, sizeof line, "%s via %s", mac, vcg);
    logLine(ua, "registered %s", line);

    jstring userName, fullName;
    snprintf(line, sizeof line, "u%s", mac);
    userName = (*env)->NewStringUTF(env, line);
    snprintf(line, sizeof line, "Phone %s", mac);
    fullName = (*env)->NewStringUTF(env, line);
    (*env)->ReleaseStringUTFChars(env, deviceMAC, mac);
    (*env)->ReleaseStringUTFChars(env, vcgIP, vcg);
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, listener), "handleNameSignal",
                                      "(Ljava/lang/String;Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, listener, m, userName, fullName);
    setState(env, ua, 3);
    return (jlong) (intptr_t) ua;
}

JNIEXPORT void JNICALL Java_ab_CallManager__1finalize(JNIEnv *env, jobject obj, jlong object) {
    struct UserAgent *ua = (struct UserAgent *) (intptr_t) object;
    if (ua == NULL)
        return;
    (*env)->DeleteGlobalRef(env, ua->listener);
    if (ua->log != stdout)
        fclose(ua->log);
    free(ua);
}

JNIEXPORT void JNICALL Java_ab_CallManager__1makeCall(JNIEnv *env, jobject obj, jlong object) {
    struct UserAgent *ua = (struct UserAgent *) (intptr_t) object;
    logLine(ua, "call%s", "");
    setState(env, ua, 4);
}

JNIEXPORT void JNICALL Java_ab_CallManager__1hangup(JNIEnv *env, jobject obj, jlong object) {
    struct UserAgent *ua = (struct UserAgent *) (intptr_t) object;
    logLine(ua, "hangup%s", "");
    setState(env, ua, 3);
}

JNIEXPORT void JNICALL Java_ab_CallManager__1sendDND(JNIEnv *env, jobject obj, jlong object) {
    struct UserAgent *ua = (struct UserAgent *) (intptr_t) object;
    logLine(ua, "DND%s", "");
    setState(env, ua, 3);
}

JNIEXPORT void JNICALL Java_ab_CallManager__1DialOut(JNIEnv *env, jobject obj, jlong object, jstring dial) {
    struct UserAgent *ua = (struct UserAgent *) (intptr_t) object;
    const char *number = (*env)->GetStringUTFChars(env, dial, NULL);
    logLine(ua, "dial out %s", number);
    (*env)->ReleaseStringUTFChars(env, dial, number);
}

JNIEXPORT void JNICALL Java_ab_CallManager__1StreamFile(JNIEnv *env, jobject obj, jlong object, jstring file) {
    struct UserAgent *ua = (struct UserAgent *) (intptr_t) object;
    const char *path = (*env)->GetStringUTFChars(env, file, NULL);
    char line[1200];
    long size = 0;
    FILE *f = fopen(path, "rb");
    if (f != NULL) {
        char buffer[4096];
        size_t n;
        while ((n = fread(buffer, 1, sizeof buffer, f)) > 0)
            size += (long) n;
        fclose(f);
        snprintf(line, sizeof line, "%s %ld bytes", path, size);
    } else
        snprintf(line, sizeof line, "%s cannot be read", path);
    logLine(ua, "stream %s", line);
    (*env)->ReleaseStringUTFChars(env, file, path);
}
