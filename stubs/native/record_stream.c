/* Stands in for the recorder's native library record-stream2 (RecordVideo's natives): no remuxing; it asks the camera
   for the stream (RTSP PLAY or HTTP GET, Basic auth from the URL's userinfo) and writes what the socket sends into the
   file until stopRecording or the peer closes. checkConnectivity: -1 when the URL's host:port takes no TCP connection;
   for an http URL, the answer's status when it is not 2xx (-1 for no answer); else 0. */
#include <jni.h>
#include <netdb.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

struct pack { int fd; };

static size_t unescape(char *d, const char *s, size_t n) {
    size_t j = 0;
    for (size_t i = 0; i < n; i++) {
        unsigned v;
        if (s[i] == '%' && i + 2 < n && sscanf(s + i + 1, "%2x", &v) == 1) { d[j++] = (char)v; i += 2; }
        else d[j++] = s[i];
    }
    return j;
}

static void base64(char *d, const unsigned char *s, size_t n) {
    static const char t[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    for (size_t i = 0; i < n; i += 3) {
        unsigned v = s[i] << 16 | (i + 1 < n ? s[i + 1] << 8 : 0) | (i + 2 < n ? s[i + 2] : 0);
        *d++ = t[v >> 18 & 63]; *d++ = t[v >> 12 & 63];
        *d++ = i + 1 < n ? t[v >> 6 & 63] : '='; *d++ = i + 2 < n ? t[v & 63] : '=';
    }
    *d = 0;
}

/* Connects to the URL's host:port (3 s at most) and writes its request into req; the socket, or -1. */
static int dial(const char *url, char *req, size_t size) {
    int rtsp = !strncmp(url, "rtsp://", 7);
    if (!rtsp && strncmp(url, "http://", 7)) return -1;
    const char *a = url + 7, *p = a + strcspn(a, "/"), *at = memchr(a, '@', p - a), *h = at ? at + 1 : a;
    const char *c = memchr(h, ':', p - h);
    char host[256], port[16], user[512], b64[700], auth[768] = "";
    if ((c ? c : p) - h >= (long)sizeof host || (at && at - a >= (long)sizeof user)) return -1;
    snprintf(host, sizeof host, "%.*s", (int)((c ? c : p) - h), h);
    snprintf(port, sizeof port, "%.*s", c ? (int)(p - c - 1) : 0, c ? c + 1 : "");
    if (!*port) strcpy(port, rtsp ? "554" : "80");
    if (at) {
        base64(b64, (unsigned char *)user, unescape(user, a, at - a));
        snprintf(auth, sizeof auth, "Authorization: Basic %s\r\n", b64);
    }
    if (rtsp) snprintf(req, size, "PLAY rtsp://%s RTSP/1.0\r\nCSeq: 1\r\n%s\r\n", h, auth);
    else snprintf(req, size, "GET %s HTTP/1.0\r\n%s\r\n", *p ? p : "/", auth);

    struct addrinfo hints = {.ai_socktype = SOCK_STREAM}, *ai, *i;
    if (getaddrinfo(host, port, &hints, &ai)) return -1;
    int fd = -1;
    for (i = ai; i && fd < 0; i = i->ai_next) {
        struct timeval tv = {3, 0};
        if ((fd = socket(i->ai_family, SOCK_STREAM, 0)) < 0) continue;
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);  /* bounds connect() too */
        if (connect(fd, i->ai_addr, i->ai_addrlen)) { close(fd); fd = -1; }
    }
    freeaddrinfo(ai);
    return fd;
}

JNIEXPORT jint JNICALL Java_kr_co_torrorex_iptime_1cam_RecordVideo_checkConnectivity(JNIEnv *env, jobject obj, jstring url) {
    char req[2048], buf[64];
    const char *u = (*env)->GetStringUTFChars(env, url, NULL);
    int fd = dial(u, req, sizeof req), code = 200;
    if (fd >= 0 && !strncmp(u, "http://", 7)) {
        struct timeval tv = {3, 0};
        setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
        ssize_t n = send(fd, req, strlen(req), MSG_NOSIGNAL) < 0 ? -1 : recv(fd, buf, sizeof buf - 1, 0);
        if (n <= 0 || (buf[n] = 0, sscanf(buf, "HTTP/%*s %d", &code) != 1)) code = -1;
    }
    (*env)->ReleaseStringUTFChars(env, url, u);
    if (fd < 0) return -1;
    close(fd);
    return code / 100 == 2 ? 0 : code;
}

JNIEXPORT jint JNICALL Java_kr_co_torrorex_iptime_1cam_RecordVideo_startRecording(JNIEnv *env, jobject obj, jint transport, jstring url, jstring dstPath) {
    char req[2048], buf[16384];
    const char *u = (*env)->GetStringUTFChars(env, url, NULL);
    int fd = dial(u, req, sizeof req);
    (*env)->ReleaseStringUTFChars(env, url, u);
    if (fd < 0) return -1;
    const char *d = (*env)->GetStringUTFChars(env, dstPath, NULL);
    FILE *f = fopen(d, "wb");
    (*env)->ReleaseStringUTFChars(env, dstPath, d);
    if (!f || send(fd, req, strlen(req), MSG_NOSIGNAL) < 0) {
        if (f) fclose(f);
        close(fd);
        return -2;
    }
    struct pack *pack = malloc(sizeof *pack);
    pack->fd = fd;
    jclass cls = (*env)->GetObjectClass(env, obj);
    (*env)->SetLongField(env, obj, (*env)->GetFieldID(env, cls, "pRecordPack", "J"), (jlong)(intptr_t)pack);
    (*env)->CallVoidMethod(env, obj, (*env)->GetMethodID(env, cls, "ffmpeg_ndk_recording_started", "()V"));
    for (ssize_t n; (n = recv(fd, buf, sizeof buf, 0)) > 0; ) fwrite(buf, 1, n, f);
    fclose(f);
    return 0;  /* the socket stays open until freeRecordPack, so a late stopRecording meets no other file */
}

JNIEXPORT void JNICALL Java_kr_co_torrorex_iptime_1cam_RecordVideo_stopRecording(JNIEnv *env, jobject obj, jlong pack) {
    shutdown(((struct pack *)(intptr_t)pack)->fd, SHUT_RDWR);
}

JNIEXPORT jint JNICALL Java_kr_co_torrorex_iptime_1cam_RecordVideo_freeRecordPack(JNIEnv *env, jobject obj, jlong pack) {
    if (pack) {
        close(((struct pack *)(intptr_t)pack)->fd);
        free((void *)(intptr_t)pack);
    }
    return 0;
}
