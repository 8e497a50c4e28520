/*
 * Stand-in for the native library "twidget" (the widget HTML/CSS/JS engine and renderer), which
 * can't be had here. It runs no HTML and no script: each session answers with one plain
 * placeholder frame (a fill in the theme's bg_color) and reports itself loaded, so the Java side
 * (sessions, backends, the engine service and its binder) runs end to end. What a page's script
 * would be handed is shown in each frame's composition under "stub": the storage the session
 * started with, the taps it was sent and the last answer to a request. The gesture arbiter,
 * the CPU pixel filter and the file stat are small working versions. Seccomp is not installed and
 * exitNow only logs, so a host JVM is never ended. Built by the Maven build with gcc into
 * target/native/libtwidget.so and loaded from java.library.path.
 */
#include <jni.h>
#include <errno.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

static JavaVM *vm;

JNIEXPORT jint JNI_OnLoad(JavaVM *javaVm, void *reserved) {
    vm = javaVm;
    return JNI_VERSION_1_6;
}

/* ---- engine sessions ---- */

enum { STATE_FRAME_WANTED = 1, STATE_DIRTY = 2, STATE_TICK_DONE = 4 };

typedef struct {
    jobject backend;
    pthread_t worker;
    pthread_mutex_t lock;
    pthread_cond_t wake;
    int stop, ticks, wantFrame, changed;
    double now;
    float width, density;
    uint32_t color;
    int taps;
    char *storage, *answer;
} Session;

static char *text(JNIEnv *env, jbyteArray array) {
    jsize length = array ? (*env)->GetArrayLength(env, array) : 0;
    char *result = calloc(1, length + 1);
    if (array) (*env)->GetByteArrayRegion(env, array, 0, length, (jbyte *) result);
    return result;
}

/* The composition of a frame with what the session was handed (called under the session lock). */
static char *composition(Session *s) {
    const char *storage = s->storage && *s->storage ? s->storage : "null";
    const char *answer = s->answer ? s->answer : "null";
    size_t size = 64 + strlen(storage) + strlen(answer);
    char *result = malloc(size);
    snprintf(result, size, "{\"v\":1,\"l\":[],\"stub\":{\"taps\":%d,\"storage\":%s,\"answer\":%s}}", s->taps, storage, answer);
    return result;
}

static uint32_t themeColor(JNIEnv *env, jbyteArray json) {
    uint32_t color = 0xFFFFFFFF;
    if (json == NULL) return color;
    jsize length = (*env)->GetArrayLength(env, json);
    char *text = calloc(1, length + 1);
    (*env)->GetByteArrayRegion(env, json, 0, length, (jbyte *) text);
    char *at = strstr(text, "\"bg_color\"");
    if (at && (at = strchr(at + 10, '#')) && strlen(at) >= 7) {
        char hex[7];
        memcpy(hex, at + 1, 6);
        hex[6] = 0;
        color = 0xFF000000 | (uint32_t) strtoul(hex, NULL, 16);
    }
    free(text);
    return color;
}

static jbyteArray bytes(JNIEnv *env, const void *data, int length) {
    jbyteArray array = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, array, 0, length, (const jbyte *) data);
    return array;
}

static int failed(JNIEnv *env) {
    if (!(*env)->ExceptionCheck(env)) return 0;
    (*env)->ExceptionDescribe(env);
    (*env)->ExceptionClear(env);
    return 1;
}

static void state(JNIEnv *env, Session *s, int bits, float delay) {
    jclass type = (*env)->GetObjectClass(env, s->backend);
    (*env)->CallVoidMethod(env, s->backend, (*env)->GetMethodID(env, type, "state", "(IF)V"), bits, delay);
    failed(env);
    (*env)->DeleteLocalRef(env, type);
}

static void sendSignal(JNIEnv *env, Session *s, int kind, const char *json) {
    jclass type = (*env)->GetObjectClass(env, s->backend);
    jbyteArray payload = bytes(env, json, (int) strlen(json));
    (*env)->CallVoidMethod(env, s->backend, (*env)->GetMethodID(env, type, "signal", "(I[B)V"), kind, payload);
    failed(env);
    (*env)->DeleteLocalRef(env, payload);
    (*env)->DeleteLocalRef(env, type);
}

/* A display list ("TWDL", version 1) with one fill over the whole frame, and an empty string table. */
static void frame(JNIEnv *env, Session *s, double now, float width, uint32_t color, const char *composition) {
    float height = 160;
    int32_t words[12] = {0x4C445754, 1, 1, 0, 11, 0x100};
    memcpy(&words[6], &(float) {0}, 4);
    memcpy(&words[7], &(float) {0}, 4);
    memcpy(&words[8], &width, 4);
    memcpy(&words[9], &height, 4);
    words[10] = (int32_t) color;
    words[11] = 0;
    jclass type = (*env)->GetObjectClass(env, s->backend);
    jbyteArray list = bytes(env, words, sizeof(words));
    jbyteArray layers = bytes(env, composition, (int) strlen(composition));
    (*env)->CallVoidMethod(env, s->backend, (*env)->GetMethodID(env, type, "record", "([B[BDIIFFII)V"),
                           list, layers, now, (jint) lroundf(width * s->density),
                           (jint) lroundf(height * s->density), s->density, 0.0f, 1, 1);
    int broken = failed(env);
    (*env)->DeleteLocalRef(env, list);
    (*env)->DeleteLocalRef(env, layers);
    (*env)->DeleteLocalRef(env, type);
    if (!broken) {
        sendSignal(env, s, 4, "{\"engine\":\"stub\",\"loaded\":true,\"rendered\":true,\"height\":160}");
    }
}

static void *work(void *argument) {
    Session *s = argument;
    JNIEnv *env;
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    jclass type = (*env)->GetObjectClass(env, s->backend);
    jbyteArray family = bytes(env, "sans-serif", 10);
    jbyteArray features = bytes(env, "", 0);
    jobject metrics = (*env)->CallObjectMethod(env, s->backend,
        (*env)->GetMethodID(env, type, "createFont", "([BFIZ[B)[F"), family, 16.0f, 400, JNI_FALSE, features);
    failed(env);
    if (metrics) (*env)->DeleteLocalRef(env, metrics);
    (*env)->DeleteLocalRef(env, family);
    (*env)->DeleteLocalRef(env, features);
    (*env)->DeleteLocalRef(env, type);
    state(env, s, STATE_FRAME_WANTED | STATE_DIRTY, 0);
    pthread_mutex_lock(&s->lock);
    while (!s->stop) {
        if (s->changed) {
            s->changed = 0;
            pthread_mutex_unlock(&s->lock);
            state(env, s, STATE_FRAME_WANTED | STATE_DIRTY, 0);
            pthread_mutex_lock(&s->lock);
        } else if (s->ticks > 0) {
            s->ticks--;
            int want = s->wantFrame;
            double now = s->now;
            float width = s->width;
            uint32_t color = s->color;
            char *layers = composition(s);
            s->wantFrame = 0;
            pthread_mutex_unlock(&s->lock);
            if (want) frame(env, s, now, width, color, layers);
            free(layers);
            state(env, s, STATE_TICK_DONE, 0);
            pthread_mutex_lock(&s->lock);
        } else {
            pthread_cond_wait(&s->wake, &s->lock);
        }
    }
    pthread_mutex_unlock(&s->lock);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

/* Sets the width and colour (when not negative / not zero) and asks the session for a new frame. */
static void changed(jlong handle, float width, uint32_t color) {
    Session *s = (Session *) (intptr_t) handle;
    if (!s) return;
    pthread_mutex_lock(&s->lock);
    if (width >= 0) s->width = width;
    if (color) s->color = color;
    s->changed = 1;
    pthread_cond_signal(&s->wake);
    pthread_mutex_unlock(&s->lock);
}

JNIEXPORT jlong JNICALL Java_org_telegram_utils_twidget_WidgetSandboxNative_create(JNIEnv *env, jclass c,
        jbyteArray resources, jbyteArray html, jbyteArray theme, jfloat width, jfloat density, jint cpu,
        jbyteArray locale, jbyteArray storage, jbyteArray sdk, jbyteArray stopped, jboolean visible, jobject backend) {
    Session *s = calloc(1, sizeof(Session));
    s->backend = (*env)->NewGlobalRef(env, backend);
    s->width = width;
    s->density = density;
    s->color = themeColor(env, theme);
    s->storage = text(env, storage);
    pthread_mutex_init(&s->lock, NULL);
    pthread_cond_init(&s->wake, NULL);
    pthread_create(&s->worker, NULL, work, s);
    return (jlong) (intptr_t) s;
}

JNIEXPORT void JNICALL Java_org_telegram_utils_twidget_WidgetSandboxNative_destroy(JNIEnv *env, jclass c, jlong handle) {
    Session *s = (Session *) (intptr_t) handle;
    if (!s) return;
    pthread_mutex_lock(&s->lock);
    s->stop = 1;
    pthread_cond_signal(&s->wake);
    pthread_mutex_unlock(&s->lock);
    pthread_join(s->worker, NULL);
    (*env)->DeleteGlobalRef(env, s->backend);
    pthread_mutex_destroy(&s->lock);
    pthread_cond_destroy(&s->wake);
    free(s->storage);
    free(s->answer);
    free(s);
}

JNIEXPORT void JNICALL Java_org_telegram_utils_twidget_WidgetSandboxNative_repaint(JNIEnv *env, jclass c, jlong handle) {
    changed(handle, -1, 0);
}

JNIEXPORT void JNICALL Java_org_telegram_utils_twidget_WidgetSandboxNative_tick(JNIEnv *env, jclass c, jlong handle,
        jfloat now, jboolean wantFrame, jboolean animation, jboolean dirty) {
    Session *s = (Session *) (intptr_t) handle;
    if (!s) return;
    pthread_mutex_lock(&s->lock);
    s->ticks++;
    s->now = now;
    s->wantFrame |= wantFrame;
    pthread_cond_signal(&s->wake);
    pthread_mutex_unlock(&s->lock);
}

JNIEXPORT void JNICALL Java_org_telegram_utils_twidget_WidgetSandboxNative_width(JNIEnv *env, jclass c, jlong handle, jfloat width) {
    changed(handle, width, 0);
}

JNIEXPORT void JNICALL Java_org_telegram_utils_twidget_WidgetSandboxNative_theme(JNIEnv *env, jclass c, jlong handle, jbyteArray json) {
    changed(handle, -1, themeColor(env, json));
}

JNIEXPORT void JNICALL Java_org_telegram_utils_twidget_WidgetSandboxNative_touch(JNIEnv *env, jclass c, jlong handle,
        jint action, jfloat x, jfloat y, jint pointer, jboolean primary, jboolean mouse, jint modifiers, jint buttons) {
    Session *s = (Session *) (intptr_t) handle;
    if (!s || action != 2 || !primary) return;
    pthread_mutex_lock(&s->lock);
    s->taps++;
    pthread_mutex_unlock(&s->lock);
    changed(handle, -1, 0);
}

JNIEXPORT void JNICALL Java_org_telegram_utils_twidget_WidgetSandboxNative_hover(JNIEnv *env, jclass c, jlong handle,
        jint action, jfloat x, jfloat y, jint modifiers) {}

JNIEXPORT void JNICALL Java_org_telegram_utils_twidget_WidgetSandboxNative_visible(JNIEnv *env, jclass c, jlong handle, jboolean visible) {}

JNIEXPORT void JNICALL Java_org_telegram_utils_twidget_WidgetSandboxNative_safeArea(JNIEnv *env, jclass c, jlong handle, jbyteArray json) {}

JNIEXPORT void JNICALL Java_org_telegram_utils_twidget_WidgetSandboxNative_data(JNIEnv *env, jclass c, jlong handle, jbyteArray json) {}

JNIEXPORT void JNICALL Java_org_telegram_utils_twidget_WidgetSandboxNative_limits(JNIEnv *env, jclass c, jbyteArray json) {}

JNIEXPORT void JNICALL Java_org_telegram_utils_twidget_WidgetSandboxNative_registerResources(JNIEnv *env, jclass c,
        jbyteArray key, jbyteArray sandbox, jbyteArray validator, jbyteArray renderer) {}

JNIEXPORT void JNICALL Java_org_telegram_utils_twidget_WidgetSandboxNative_prepare(JNIEnv *env, jclass c, jbyteArray key) {}

JNIEXPORT void JNICALL Java_org_telegram_utils_twidget_WidgetSandboxNative_reserveThreads(JNIEnv *env, jclass c, jint count) {}

JNIEXPORT void JNICALL Java_org_telegram_utils_twidget_WidgetSandboxNative_answerRequest(JNIEnv *env, jclass c, jlong handle,
        jlong request, jint status, jbyteArray body) {
    Session *s = (Session *) (intptr_t) handle;
    if (!s) return;
    char *value = text(env, body);
    char *answer = malloc(64 + strlen(value) * 6);
    char *at = answer + sprintf(answer, "{\"id\":%lld,\"status\":%d,\"body\":%s", (long long) request, status, body ? "\"" : "null");
    for (const unsigned char *c = (const unsigned char *) value; body && *c; c++) {
        at += *c == '"' || *c == '\\' ? sprintf(at, "\\%c", *c) : *c < 0x20 ? sprintf(at, "\\u%04x", *c) : sprintf(at, "%c", *c);
    }
    strcpy(at, body ? "\"}" : "}");
    free(value);
    pthread_mutex_lock(&s->lock);
    free(s->answer);
    s->answer = answer;
    pthread_mutex_unlock(&s->lock);
    changed(handle, -1, 0);
}

JNIEXPORT void JNICALL Java_org_telegram_utils_twidget_WidgetSandboxNative_conformance(JNIEnv *env, jclass c, jboolean on) {}

JNIEXPORT void JNICALL Java_org_telegram_utils_twidget_WidgetSandboxNative_attackScan(JNIEnv *env, jclass c, jboolean on) {}

/* ---- engine service ---- */

static jobject gate;

JNIEXPORT jint JNICALL Java_org_telegram_utils_twidget_WidgetEngineService_installSeccomp(JNIEnv *env, jclass c,
        jboolean enforce, jboolean audit, jboolean shared, jint sdk) {
    return 0;
}

JNIEXPORT void JNICALL Java_org_telegram_utils_twidget_WidgetEngineService_fileGate(JNIEnv *env, jclass c, jobject binder) {
    if (gate) (*env)->DeleteGlobalRef(env, gate);
    gate = binder ? (*env)->NewGlobalRef(env, binder) : NULL;
}

JNIEXPORT void JNICALL Java_org_telegram_utils_twidget_WidgetEngineService_seccompSelfTest(JNIEnv *env, jclass c, jobjectArray probes) {}

JNIEXPORT void JNICALL Java_org_telegram_utils_twidget_WidgetEngineService_exitNow(JNIEnv *env, jclass c, jint code) {
    fprintf(stderr, "twidget stand-in: exitNow(%d) ignored\n", code);
}

/* ---- gesture arbiter: owner bits 0-1, gesture bits 2-4, cancel bit 5, action bits 6-8 ---- */

enum { PRESS = 0, TAP = 1, HOLD = 3, DRAG_X = 4, DRAG_Y = 5 };
enum { OWNER_WIDGET = 1, OWNER_BUBBLE = 2, CANCEL = 32, ACTION_MENU = 1 << 6, ACTION_SCROLL = 3 << 6 };
#define SLOP_DP 8.0
#define HOLD_MS 500.0

typedef struct {
    int pending, wantsX, wantsY, wantsHold;
    double x, y, deadline;
} Arbiter;

JNIEXPORT jlong JNICALL Java_org_telegram_utils_twidget_WidgetClientNative_arbiterCreate(JNIEnv *env, jclass c) {
    return (jlong) (intptr_t) calloc(1, sizeof(Arbiter));
}

JNIEXPORT void JNICALL Java_org_telegram_utils_twidget_WidgetClientNative_arbiterDestroy(JNIEnv *env, jclass c, jlong handle) {
    free((void *) (intptr_t) handle);
}

JNIEXPORT jint JNICALL Java_org_telegram_utils_twidget_WidgetClientNative_arbiterDown(JNIEnv *env, jclass c, jlong handle,
        jdouble time, jdouble x, jdouble y, jboolean wantsX, jboolean wantsY, jboolean wantsHold, jboolean mouse, jint buttons) {
    Arbiter *a = (Arbiter *) (intptr_t) handle;
    a->pending = 1;
    a->wantsX = wantsX;
    a->wantsY = wantsY;
    a->wantsHold = wantsHold;
    a->x = x;
    a->y = y;
    a->deadline = time + HOLD_MS;
    return PRESS << 2;
}

JNIEXPORT jint JNICALL Java_org_telegram_utils_twidget_WidgetClientNative_arbiterMove(JNIEnv *env, jclass c, jlong handle,
        jdouble time, jdouble x, jdouble y) {
    Arbiter *a = (Arbiter *) (intptr_t) handle;
    double dx = fabs(x - a->x), dy = fabs(y - a->y);
    if (!a->pending || hypot(dx, dy) <= SLOP_DP) return -1;
    a->pending = 0;
    if (dx > dy && a->wantsX) return OWNER_WIDGET | DRAG_X << 2;
    if (dy >= dx && a->wantsY) return OWNER_WIDGET | DRAG_Y << 2;
    return OWNER_BUBBLE | CANCEL | ACTION_SCROLL;
}

JNIEXPORT jint JNICALL Java_org_telegram_utils_twidget_WidgetClientNative_arbiterUp(JNIEnv *env, jclass c, jlong handle,
        jdouble time, jdouble x, jdouble y) {
    Arbiter *a = (Arbiter *) (intptr_t) handle;
    if (!a->pending) return -1;
    a->pending = 0;
    return OWNER_WIDGET | TAP << 2;
}

JNIEXPORT void JNICALL Java_org_telegram_utils_twidget_WidgetClientNative_arbiterCancel(JNIEnv *env, jclass c, jlong handle) {
    ((Arbiter *) (intptr_t) handle)->pending = 0;
}

JNIEXPORT jdouble JNICALL Java_org_telegram_utils_twidget_WidgetClientNative_arbiterHoldDeadline(JNIEnv *env, jclass c, jlong handle) {
    Arbiter *a = (Arbiter *) (intptr_t) handle;
    return a->pending ? a->deadline : -1;
}

JNIEXPORT jint JNICALL Java_org_telegram_utils_twidget_WidgetClientNative_arbiterTick(JNIEnv *env, jclass c, jlong handle, jdouble time) {
    Arbiter *a = (Arbiter *) (intptr_t) handle;
    if (!a->pending || time < a->deadline) return -1;
    a->pending = 0;
    return a->wantsHold ? OWNER_WIDGET | HOLD << 2 : OWNER_BUBBLE | HOLD << 2 | CANCEL | ACTION_MENU;
}

/* ---- CPU filter: per filter a type, amount, dx, dy and colour; type 0 blurs by amount x scale ---- */

#define MAX_FILTERS 64
#define MAX_PIXELS (4 << 20)

static void blur(uint32_t *px, int w, int h, int radius) {
    uint32_t *line = malloc(sizeof(uint32_t) * (w > h ? w : h));
    for (int pass = 0; pass < 2; pass++) {
        int outer = pass ? w : h, inner = pass ? h : w;
        for (int o = 0; o < outer; o++) {
            for (int i = 0; i < inner; i++) {
                uint32_t sum[4] = {0}, n = 0;
                for (int k = i - radius; k <= i + radius; k++) {
                    if (k < 0 || k >= inner) continue;
                    uint32_t p = pass ? px[k * w + o] : px[o * w + k];
                    for (int ch = 0; ch < 4; ch++) sum[ch] += p >> (ch * 8) & 255;
                    n++;
                }
                line[i] = 0;
                for (int ch = 0; ch < 4; ch++) line[i] |= (sum[ch] / n) << (ch * 8);
            }
            for (int i = 0; i < inner; i++) {
                if (pass) px[i * w + o] = line[i]; else px[o * w + i] = line[i];
            }
        }
    }
    free(line);
}

/* brightness 1, contrast 2, grayscale 3, invert 5, opacity 6, saturate 7: CSS filter functions */
static void colour(uint32_t *px, int count, int type, float v) {
    for (int i = 0; i < count; i++) {
        float c[4];
        for (int ch = 0; ch < 4; ch++) c[ch] = px[i] >> (ch * 8) & 255;
        float grey = 0.2126f * c[2] + 0.7152f * c[1] + 0.0722f * c[0];
        for (int ch = 0; ch < 3; ch++) {
            if (type == 1) c[ch] *= v;
            else if (type == 2) c[ch] = (c[ch] - 127.5f) * v + 127.5f;
            else if (type == 3) c[ch] += (grey - c[ch]) * fminf(v, 1);
            else if (type == 5) c[ch] += (255 - 2 * c[ch]) * fminf(v, 1);
            else if (type == 7) c[ch] = grey + (c[ch] - grey) * v;
        }
        if (type == 6) c[3] *= fminf(v, 1);
        uint32_t out = 0;
        for (int ch = 0; ch < 4; ch++) out |= (uint32_t) fmaxf(0, fminf(255, c[ch])) << (ch * 8);
        px[i] = out;
    }
}

JNIEXPORT void JNICALL Java_org_telegram_utils_twidget_WidgetClientNative_filterPixels(JNIEnv *env, jclass c, jobject bitmap,
        jintArray types, jfloatArray amounts, jfloatArray dxs, jfloatArray dys, jintArray colours, jfloat scale) {
    jclass type = (*env)->GetObjectClass(env, bitmap);
    int w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, type, "getWidth", "()I"));
    int h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, type, "getHeight", "()I"));
    int n = (*env)->GetArrayLength(env, types);
    if (n > MAX_FILTERS || (long) w * h > MAX_PIXELS || w <= 0 || h <= 0) return;
    jintArray pixels = (*env)->NewIntArray(env, w * h);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, type, "getPixels", "([IIIIIII)V"), pixels, 0, w, 0, 0, w, h);
    if (failed(env)) return;
    jint *px = (*env)->GetIntArrayElements(env, pixels, NULL);
    jint *t = (*env)->GetIntArrayElements(env, types, NULL);
    jfloat *a = (*env)->GetFloatArrayElements(env, amounts, NULL);
    for (int i = 0; i < n; i++) {
        if (t[i] == 0) {
            int radius = (int) lroundf(a[i] * scale);
            if (radius > 0) blur((uint32_t *) px, w, h, radius > 64 ? 64 : radius);
        } else {
            colour((uint32_t *) px, w * h, t[i], a[i]);
        }
    }
    (*env)->ReleaseFloatArrayElements(env, amounts, a, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, types, t, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, pixels, px, 0);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, type, "setPixels", "([IIIIIII)V"), pixels, 0, w, 0, 0, w, h);
    failed(env);
}

/* ---- file stat: mode, size, mtime seconds, mtime nanoseconds, inode, device, links, blocks as eight little-endian longs ---- */

JNIEXPORT jbyteArray JNICALL Java_org_telegram_utils_twidget_WidgetClientNative_statPath(JNIEnv *env, jclass c, jstring path,
        jint gid, jint flags, jint supplementary, jintArray error) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    struct stat info;
    int result = stat(name, &info);
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (result != 0) {
        jint code = errno;
        (*env)->SetIntArrayRegion(env, error, 0, 1, &code);
        return NULL;
    }
    int64_t fields[8] = {info.st_mode, info.st_size, info.st_mtim.tv_sec, info.st_mtim.tv_nsec,
                         (int64_t) info.st_ino, (int64_t) info.st_dev, info.st_nlink, info.st_blocks};
    return bytes(env, fields, sizeof(fields));
}
