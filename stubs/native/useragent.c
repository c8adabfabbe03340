/*
 * Stand-in for abUserAgent.dll, the phone's own SIP user agent (the maker's native code, which
 * cannot be had), behind ab.CallManager, and for the gateway and server behind it. It registers
 * at once, reporting the phone logged in (a user name made from the device MAC) and in standby; a
 * call makes it active and is greeted by the hints "Prompt: say_a_command", "Prompt completed";
 * a hang-up or DND brings it back to standby. Calls and DND log the AP MAC the phone reports. A
 * streamed file is read, its size logged, and each phrase in its audio answered before the
 * stream returns, as the server stand-in answers a badge: from the first 320-byte packet that is
 * not silence (zero bytes) to 4800 zero bytes in a row or the end, with the hints RECOGNITION,
 * "RecResults=<bytes without trailing silence> Conf=<percent not zero>; ", "Prompt: ok" and
 * "Prompt completed". It logs to abUserAgent.log in the phone log directory when one is given,
 * else to standard output. abvomo.dll, loaded before it, is an empty library.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define HEADER_BYTES 44
#define PACKET_BYTES 320
#define PHRASE_END_ZEROS 4800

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

static void hint(JNIEnv *env, struct UserAgent *ua, const char *text) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, ua->listener), "handleHint",
                                      "(Ljava/lang/String;)V");
    logLine(ua, "hint %s", text);
    (*env)->CallVoidMethod(env, ua->listener, m, (*env)->NewStringUTF(env, text));
}

static void answerPhrase(JNIEnv *env, struct UserAgent *ua, long bytes, long notZero) {
    char text[80];
    hint(env, ua, "RECOGNITION");
    snprintf(text, sizeof text, "RecResults=%ld Conf=%ld; ", bytes, notZero * 100 / bytes);
    hint(env, ua, text);
    hint(env, ua, "Prompt: ok");
    hint(env, ua, "Prompt completed");
}

static void logAP(JNIEnv *env, struct UserAgent *ua, const char *action) {
    char line[80];
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, ua->listener), "handleGetAPMACAddress",
                                      "()Ljava/lang/String;");
    jstring ap = (*env)->CallObjectMethod(env, ua->listener, m);
    const char *s = (*env)->GetStringUTFChars(env, ap, NULL);
    snprintf(line, sizeof line, "%s at AP %s", action, s);
    (*env)->ReleaseStringUTFChars(env, ap, s);
    logLine(ua, "%s", line);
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
    logAP(env, ua, "call");
    setState(env, ua, 4);
    hint(env, ua, "Prompt: say_a_command");
    hint(env, ua, "Prompt completed");
}

JNIEXPORT void JNICALL Java_ab_CallManager__1hangup(JNIEnv *env, jobject obj, jlong object) {
    struct UserAgent *ua = (struct UserAgent *) (intptr_t) object;
    logLine(ua, "hangup%s", "");
    setState(env, ua, 3);
}

JNIEXPORT void JNICALL Java_ab_CallManager__1sendDND(JNIEnv *env, jobject obj, jlong object) {
    struct UserAgent *ua = (struct UserAgent *) (intptr_t) object;
    logAP(env, ua, "DND");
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
    FILE *f = fopen(path, "rb");
    if (f != NULL) {
        unsigned char buffer[PACKET_BYTES];
        size_t n;
        long phrase = 0, notZero = 0, zeroRun = 0;
        fseek(f, 0, SEEK_END);
        snprintf(line, sizeof line, "%s %ld bytes", path, ftell(f));
        logLine(ua, "stream %s", line);
        fseek(f, HEADER_BYTES, SEEK_SET);
        while ((n = fread(buffer, 1, sizeof buffer, f)) > 0) {
            if (phrase == 0)
                zeroRun = 0;
            for (size_t i = 0; i < n; i++)
                if (buffer[i] != 0) {
                    phrase += zeroRun + 1;
                    notZero++;
                    zeroRun = 0;
                } else if (++zeroRun == PHRASE_END_ZEROS && phrase > 0) {
                    answerPhrase(env, ua, phrase, notZero);
                    phrase = notZero = zeroRun = 0;
                }
        }
        if (phrase > 0)
            answerPhrase(env, ua, phrase, notZero);
        fclose(f);
    } else {
        snprintf(line, sizeof line, "%s cannot be read", path);
        logLine(ua, "stream %s", line);
    }
    (*env)->ReleaseStringUTFChars(env, file, path);
}
