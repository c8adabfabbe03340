/*
 * Stand-in for the native audio server library (audioserver-vrtp64.dll / audioserver-rtp64.dll),
 * the maker's native code, which cannot be had. It implements the natives of server.AudioServer
 * plainly: a play sends the audio of a .wav file (the bytes after its 44-byte header) to ip:port
 * as UDP datagrams, or over the channel's TCP connection, at the audio's own pace, and is
 * reported through AudioServer.promptPlayed(channel) at its end. Silence play only keeps its
 * state. Both formats share it.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define MAX_CHANNELS 100        /* AudioServer.cMaxAudioChannels */
#define HEADER_BYTES 44
#define PACKET_BYTES 320        /* 20 ms of 8 kHz 16-bit audio; ab.AudioReader takes up to 400 */
#define PACKET_MICROS 20000

static int udpSocket = -1;
static int tcpSockets[MAX_CHANNELS];
static int silencePlaying[MAX_CHANNELS];
static int playGeneration[MAX_CHANNELS];    /* a play is current while its generation is */

static pthread_mutex_t mutex = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t played = PTHREAD_COND_INITIALIZER;
static int playedChannels[MAX_CHANNELS * 4];
static int playedCount;

struct Play {
    int channel;
    int generation;
    int tcp;
    char file[1024];
    struct sockaddr_in dest;
};

static int validChannel(jint channel) {
    return channel >= 0 && channel < MAX_CHANNELS;
}

static int isCurrent(struct Play *play) {
    pthread_mutex_lock(&mutex);
    int current = playGeneration[play->channel] == play->generation;
    pthread_mutex_unlock(&mutex);
    return current;
}

static void *playThread(void *arg) {
    struct Play *play = arg;
    FILE *f = fopen(play->file, "rb");
    if (f != NULL) {
        unsigned char buffer[PACKET_BYTES];
        size_t n;
        fseek(f, HEADER_BYTES, SEEK_SET);
        while (isCurrent(play) && (n = fread(buffer, 1, sizeof buffer, f)) > 0) {
            if (play->tcp)
                send(tcpSockets[play->channel], buffer, n, MSG_NOSIGNAL);
            else
                sendto(udpSocket, buffer, n, 0, (struct sockaddr *) &play->dest, sizeof play->dest);
            usleep(PACKET_MICROS);
        }
        fclose(f);
    } else
        fprintf(stderr, "audioserver: cannot open %s\n", play->file);

    pthread_mutex_lock(&mutex);
    if (playGeneration[play->channel] == play->generation && playedCount < MAX_CHANNELS * 4) {
        playedChannels[playedCount++] = play->channel;
        pthread_cond_signal(&played);
    }
    pthread_mutex_unlock(&mutex);
    free(play);
    return NULL;
}

static jboolean startPlay(JNIEnv *env, jint channel, jstring file, int tcp, struct sockaddr_in *dest) {
    if (!validChannel(channel))
        return JNI_FALSE;
    struct Play *play = calloc(1, sizeof *play);
    const char *path = (*env)->GetStringUTFChars(env, file, NULL);
    snprintf(play->file, sizeof play->file, "%s", path);
    (*env)->ReleaseStringUTFChars(env, file, path);
    play->channel = channel;
    play->tcp = tcp;
    if (dest != NULL)
        play->dest = *dest;
    pthread_mutex_lock(&mutex);
    play->generation = ++playGeneration[channel];
    pthread_mutex_unlock(&mutex);
    pthread_t thread;
    if (pthread_create(&thread, NULL, playThread, play) != 0) {
        free(play);
        return JNI_FALSE;
    }
    pthread_detach(thread);
    return JNI_TRUE;
}

static int toAddress(JNIEnv *env, jstring ip, jint port, struct sockaddr_in *addr) {
    const char *s = (*env)->GetStringUTFChars(env, ip, NULL);
    memset(addr, 0, sizeof *addr);
    addr->sin_family = AF_INET;
    addr->sin_port = htons((unsigned short) port);
    int ok = inet_pton(AF_INET, s, &addr->sin_addr) == 1;
    (*env)->ReleaseStringUTFChars(env, ip, s);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_server_AudioServer__1init(JNIEnv *env, jclass cls, jstring localIP) {
    struct sockaddr_in local;
    for (int i = 0; i < MAX_CHANNELS; i++)
        tcpSockets[i] = -1;
    udpSocket = socket(AF_INET, SOCK_DGRAM, 0);
    if (udpSocket < 0)
        return JNI_FALSE;
    if ((*env)->GetStringUTFLength(env, localIP) == 0)
        return JNI_TRUE;
    /* the audio leaves from the local address, which must exist */
    if (!toAddress(env, localIP, 0, &local) || bind(udpSocket, (struct sockaddr *) &local, sizeof local) != 0)
        return JNI_FALSE;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_server_AudioServer__1startPlay(JNIEnv *env, jobject obj, jint channel,
        jstring file, jstring ip, jint port) {
    struct sockaddr_in dest;
    if (!toAddress(env, ip, port, &dest))
        return JNI_FALSE;
    return startPlay(env, channel, file, 0, &dest);
}

JNIEXPORT jboolean JNICALL Java_server_AudioServer__1establishTCPConnection(JNIEnv *env, jobject obj,
        jint channel, jstring ip, jint port) {
    struct sockaddr_in dest;
    if (!validChannel(channel) || !toAddress(env, ip, port, &dest))
        return JNI_FALSE;
    int s = socket(AF_INET, SOCK_STREAM, 0);
    if (s < 0 || connect(s, (struct sockaddr *) &dest, sizeof dest) != 0) {
        if (s >= 0)
            close(s);
        return JNI_FALSE;
    }
    tcpSockets[channel] = s;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_server_AudioServer__1startTCPPlay(JNIEnv *env, jobject obj, jint channel,
        jstring file) {
    if (!validChannel(channel) || tcpSockets[channel] < 0)
        return JNI_FALSE;
    return startPlay(env, channel, file, 1, NULL);
}

JNIEXPORT jboolean JNICALL Java_server_AudioServer__1startTCPSilencePlay(JNIEnv *env, jobject obj, jint channel) {
    if (!validChannel(channel) || tcpSockets[channel] < 0)
        return JNI_FALSE;
    silencePlaying[channel] = 1;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_server_AudioServer__1endTCPSilencePlay(JNIEnv *env, jobject obj, jint channel) {
    if (validChannel(channel))
        silencePlaying[channel] = 0;
}

JNIEXPORT void JNICALL Java_server_AudioServer__1endPlay(JNIEnv *env, jobject obj, jint channel) {
    if (!validChannel(channel))
        return;
    pthread_mutex_lock(&mutex);
    playGeneration[channel]++;      /* a play in progress stops and is not reported */
    pthread_mutex_unlock(&mutex);
}

JNIEXPORT void JNICALL Java_server_AudioServer__1closeTCPConnection(JNIEnv *env, jobject obj, jint channel) {
    if (validChannel(channel) && tcpSockets[channel] >= 0) {
        close(tcpSockets[channel]);
        tcpSockets[channel] = -1;
    }
}

JNIEXPORT void JNICALL Java_server_AudioServer__1checkPromptPlayedLoop(JNIEnv *env, jobject obj) {
    jmethodID promptPlayed = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), "promptPlayed", "(I)V");
    for (;;) {
        pthread_mutex_lock(&mutex);
        while (playedCount == 0)
            pthread_cond_wait(&played, &mutex);
        int channel = playedChannels[0];
        memmove(playedChannels, playedChannels + 1, --playedCount * sizeof playedChannels[0]);
        pthread_mutex_unlock(&mutex);
        (*env)->CallVoidMethod(env, obj, promptPlayed, channel);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
    }
}
