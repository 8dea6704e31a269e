/* Stand-in for the game's native engine library (libgame.so), which logs what it receives:
 * every native method of com.welnevex.core and com.welnevex.online logs its call through
 * android.util.Log.i("engine", "<Class>.<method> arg arg ...") and gives a plain answer.
 * Test control: a boolean init call returns false while the system property "engine.refuse"
 * contains its "<Class>.<method>" name. */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { char *p; size_t len, cap; } strbuf;

static void put(strbuf *b, const char *fmt, ...)
{
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    if (n < 0) return;
    if (b->len + n + 1 > b->cap) {
        size_t cap = (b->len + n + 1) * 2;
        char *p = realloc(b->p, cap);
        if (!p) return;
        b->p = p; b->cap = cap;
    }
    va_start(ap, fmt);
    vsnprintf(b->p + b->len, n + 1, fmt, ap);
    va_end(ap);
    b->len += n;
}

/* "%g" whatever the process locale says the decimal separator is. */
static void putfloat(strbuf *b, double v)
{
    size_t at = b->len;
    put(b, "%g", v);
    for (; at < b->len; at++) if (b->p[at] == ',') b->p[at] = '.';
}

/* Logs name followed by the arguments, one spec letter each: z boolean, i int, j long,
 * f float, s String, F float[], I int[]. Falls back to stderr if Log can't be reached. */
static void logcall(JNIEnv *env, const char *name, const char *spec, ...)
{
    strbuf b = { NULL, 0, 0 };
    va_list ap;
    put(&b, "%s", name);
    va_start(ap, spec);
    for (const char *c = spec; *c; c++) {
        put(&b, " ");
        if (*c == 'z') put(&b, "%s", va_arg(ap, int) ? "true" : "false");
        else if (*c == 'i') put(&b, "%d", (int)va_arg(ap, jint));
        else if (*c == 'j') put(&b, "%lld", (long long)va_arg(ap, jlong));
        else if (*c == 'f') putfloat(&b, va_arg(ap, double));
        else {
            jobject o = va_arg(ap, jobject);
            if (!o) { put(&b, "null"); continue; }
            if (*c == 's') {
                const char *s = (*env)->GetStringUTFChars(env, o, NULL);
                put(&b, "%s", s ? s : "null");
                if (s) (*env)->ReleaseStringUTFChars(env, o, s);
                continue;
            }
            jsize n = (*env)->GetArrayLength(env, o);
            put(&b, "[");
            if (*c == 'F') {
                jfloat *a = (*env)->GetFloatArrayElements(env, o, NULL);
                for (jsize i = 0; a && i < n; i++) { if (i) put(&b, ","); putfloat(&b, a[i]); }
                if (a) (*env)->ReleaseFloatArrayElements(env, o, a, JNI_ABORT);
            } else {
                jint *a = (*env)->GetIntArrayElements(env, o, NULL);
                for (jsize i = 0; a && i < n; i++) put(&b, i ? ",%d" : "%d", (int)a[i]);
                if (a) (*env)->ReleaseIntArrayElements(env, o, a, JNI_ABORT);
            }
            put(&b, "]");
        }
    }
    va_end(ap);
    if (!b.p) return;

    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = log ? (*env)->GetStaticMethodID(env, log, "i",
            "(Ljava/lang/String;Ljava/lang/String;)I") : NULL;
    jstring tag = i ? (*env)->NewStringUTF(env, "engine") : NULL;
    jstring msg = tag ? (*env)->NewStringUTF(env, b.p) : NULL;
    if (msg) (*env)->CallStaticIntMethod(env, log, i, tag, msg);
    if (!msg || (*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        fprintf(stderr, "engine: %s\n", b.p);
    }
    if (msg) (*env)->DeleteLocalRef(env, msg);
    if (tag) (*env)->DeleteLocalRef(env, tag);
    if (log) (*env)->DeleteLocalRef(env, log);
    free(b.p);
}

/* Answer of a boolean init call: true unless System property "engine.refuse" contains name. */
static jboolean init_ok(JNIEnv *env, const char *name)
{
    jboolean ok = JNI_TRUE;
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = sys ? (*env)->GetStaticMethodID(env, sys, "getProperty",
            "(Ljava/lang/String;)Ljava/lang/String;") : NULL;
    jstring key = get ? (*env)->NewStringUTF(env, "engine.refuse") : NULL;
    jstring val = key ? (*env)->CallStaticObjectMethod(env, sys, get, key) : NULL;
    if (val && !(*env)->ExceptionCheck(env)) {
        const char *s = (*env)->GetStringUTFChars(env, val, NULL);
        if (s && strstr(s, name)) ok = JNI_FALSE;
        if (s) (*env)->ReleaseStringUTFChars(env, val, s);
    }
    (*env)->ExceptionClear(env);
    if (val) (*env)->DeleteLocalRef(env, val);
    if (key) (*env)->DeleteLocalRef(env, key);
    if (sys) (*env)->DeleteLocalRef(env, sys);
    return ok;
}

/* Logs an init call and answers it. */
static jboolean init_call(JNIEnv *env, const char *name)
{
    logcall(env, name, "");
    return init_ok(env, name);
}

/* gamewindow options: a small option -> on table shared by all threads. */
#define MAX_OPTIONS 64
static struct { jint option; jboolean on; } s_options[MAX_OPTIONS];
static int s_numOptions;
static pthread_mutex_t s_optionsLock = PTHREAD_MUTEX_INITIALIZER;

static void set_option(jint option, jboolean on)
{
    pthread_mutex_lock(&s_optionsLock);
    int i = 0;
    while (i < s_numOptions && s_options[i].option != option) i++;
    if (i < MAX_OPTIONS) {
        s_options[i].option = option;
        s_options[i].on = on ? JNI_TRUE : JNI_FALSE;
        if (i == s_numOptions) s_numOptions++;
    }
    pthread_mutex_unlock(&s_optionsLock);
}

static jboolean get_option(jint option)
{
    jboolean on = JNI_FALSE;
    pthread_mutex_lock(&s_optionsLock);
    for (int i = 0; i < s_numOptions; i++) if (s_options[i].option == option) on = s_options[i].on;
    pthread_mutex_unlock(&s_optionsLock);
    return on;
}

#define CORE(cls, m) JNIEXPORT void JNICALL Java_com_welnevex_core_##cls##_##m
#define CORE_Z(cls, m) JNIEXPORT jboolean JNICALL Java_com_welnevex_core_##cls##_##m
#define ONLINE(cls, m) JNIEXPORT void JNICALL Java_com_welnevex_online_##cls##_##m
#define ONLINE_Z(cls, m) JNIEXPORT jboolean JNICALL Java_com_welnevex_online_##cls##_##m

/* com.welnevex.core.gamewindow */
CORE(gamewindow, nativeDone)(JNIEnv *e, jclass c) { logcall(e, "gamewindow.nativeDone", ""); }
CORE_Z(gamewindow, nativeBackButton)(JNIEnv *e, jclass c)
{ logcall(e, "gamewindow.nativeBackButton", ""); return JNI_FALSE; }
CORE_Z(gamewindow, nativeMainMenuActive)(JNIEnv *e, jclass c)
{ logcall(e, "gamewindow.nativeMainMenuActive", ""); return JNI_FALSE; }
CORE(gamewindow, nativeResize)(JNIEnv *e, jclass c, jint w, jint h)
{ logcall(e, "gamewindow.nativeResize", "ii", w, h); }
CORE(gamewindow, nativeNewContext)(JNIEnv *e, jclass c) { logcall(e, "gamewindow.nativeNewContext", ""); }
CORE(gamewindow, nativeLibInit)(JNIEnv *e, jclass c) { logcall(e, "gamewindow.nativeLibInit", ""); }
CORE(gamewindow, nativeInit)(JNIEnv *e, jclass c, jstring params)
{ logcall(e, "gamewindow.nativeInit", "s", params); }
CORE(gamewindow, nativePauseAnimation)(JNIEnv *e, jclass c, jboolean p)
{ logcall(e, "gamewindow.nativePauseAnimation", "z", p); }
CORE(gamewindow, nativePauseRendering)(JNIEnv *e, jclass c, jboolean p)
{ logcall(e, "gamewindow.nativePauseRendering", "z", p); }
CORE(gamewindow, nativePauseGame)(JNIEnv *e, jclass c) { logcall(e, "gamewindow.nativePauseGame", ""); }
CORE(gamewindow, nativeRenderEye)(JNIEnv *e, jclass c, jfloat dt, jint eye, jfloatArray mat,
        jfloatArray fov, jintArray viewport)
{ logcall(e, "gamewindow.nativeRenderEye", "fiFFI", dt, eye, mat, fov, viewport); }
CORE(gamewindow, nativeLibShutdown)(JNIEnv *e, jclass c) { logcall(e, "gamewindow.nativeLibShutdown", ""); }
CORE(gamewindow, nativeOnLowMemory)(JNIEnv *e, jclass c) { logcall(e, "gamewindow.nativeOnLowMemory", ""); }
CORE_Z(gamewindow, nativeOptionsReady)(JNIEnv *e, jclass c)
{ return init_call(e, "gamewindow.nativeOptionsReady"); }
CORE_Z(gamewindow, nativeGetOption)(JNIEnv *e, jclass c, jint option)
{ logcall(e, "gamewindow.nativeGetOption", "i", option); return get_option(option); }
CORE(gamewindow, nativeSetOption)(JNIEnv *e, jclass c, jint option, jboolean on)
{ logcall(e, "gamewindow.nativeSetOption", "iz", option, on); set_option(option, on); }

/* com.welnevex.core.AudioInfo: fills the given array with data[i] = i & 0x7f. */
CORE(AudioInfo, nativeSoundFillBuffer)(JNIEnv *e, jclass c, jbyteArray data, jint len)
{
    logcall(e, "AudioInfo.nativeSoundFillBuffer", "i", len);
    jsize n = data ? (*e)->GetArrayLength(e, data) : 0;
    if (len < n) n = len;
    if (n <= 0) return;
    jbyte *bytes = malloc(n);
    if (!bytes) return;
    for (jsize i = 0; i < n; i++) bytes[i] = (jbyte)(i & 0x7f);
    (*e)->SetByteArrayRegion(e, data, 0, n, bytes);
    free(bytes);
}

/* com.welnevex.core.fileloading */
CORE(fileloading, nativeInit)(JNIEnv *e, jclass c, jstring storage, jstring datadir)
{ logcall(e, "fileloading.nativeInit", "ss", storage, datadir); }
CORE(fileloading, nativeShutdown)(JNIEnv *e, jclass c) { logcall(e, "fileloading.nativeShutdown", ""); }
CORE(fileloading, loadFile)(JNIEnv *e, jclass c, jstring name, jbyteArray data, jint len)
{ logcall(e, "fileloading.loadFile", "si", name, len); }
CORE(fileloading, loadPrefs)(JNIEnv *e, jclass c, jstring name, jstring prefs)
{ logcall(e, "fileloading.loadPrefs", "ss", name, prefs); }

/* com.welnevex.core.gate: the licence check stays on; the nx... calls only log their name. */
CORE(gate, nativeInit)(JNIEnv *e, jclass c) { logcall(e, "gate.nativeInit", ""); }
CORE_Z(gate, nativeLicenseEnabled)(JNIEnv *e, jclass c)
{ logcall(e, "gate.nativeLicenseEnabled", ""); return JNI_TRUE; }
#define GATE(m) CORE(gate, m)(JNIEnv *e, jclass c) { logcall(e, "gate." #m, ""); }
GATE(nx76B714573BF14649A63CA3F8812C9A80)
GATE(nx76B714573BF14649A63CA3F8822C9A80)
GATE(nx76B714573BF14649A63CA3F9812C9A80)
GATE(nx76B714573BF14649A63CA3F9812C9A81)
GATE(nx76B714573BF24649A63CA3F9812C9A80)
GATE(nx76B714573BE14649A63CA3F9812C9A80)
GATE(nx76B714573BF14649A64CA3F9812C9A80)
GATE(nx76B714573DF14649A63CA3F9812C9A80)
GATE(nx649A63DA3F8722C9A8076B714573BF14)
GATE(nx649A63DA3F8822C9A8076B714573BF14)

/* com.welnevex.core.input: events return false so Android's default handling goes on. */
CORE(input, nativeAccelerometer)(JNIEnv *e, jclass c, jfloat x, jfloat y, jfloat z)
{ logcall(e, "input.nativeAccelerometer", "fff", x, y, z); }
CORE_Z(input, nativeControllerAnalog)(JNIEnv *e, jclass c, jfloat x, jfloat y, jfloat z,
        jfloat rx, jfloat ry, jfloat rz, jfloat slider, jfloat throttle, jfloat wheel)
{
    logcall(e, "input.nativeControllerAnalog", "fffffffff", x, y, z, rx, ry, rz, slider, throttle, wheel);
    return JNI_FALSE;
}
CORE_Z(input, nativeControllerDown)(JNIEnv *e, jclass c, jint code)
{ logcall(e, "input.nativeControllerDown", "i", code); return JNI_FALSE; }
CORE_Z(input, nativeControllerState)(JNIEnv *e, jclass c, jint state, jstring device)
{ logcall(e, "input.nativeControllerState", "is", state, device); return JNI_FALSE; }
CORE_Z(input, nativeControllerUp)(JNIEnv *e, jclass c, jint code)
{ logcall(e, "input.nativeControllerUp", "i", code); return JNI_FALSE; }
CORE(input, nativeHWConfig)(JNIEnv *e, jclass c, jboolean touch, jboolean multi, jboolean keypad, jboolean accel)
{ logcall(e, "input.nativeHWConfig", "zzzz", touch, multi, keypad, accel); }
CORE_Z(input, nativeKeyDown)(JNIEnv *e, jclass c, jint key)
{ logcall(e, "input.nativeKeyDown", "i", key); return JNI_FALSE; }
CORE_Z(input, nativeKeyUp)(JNIEnv *e, jclass c, jint key)
{ logcall(e, "input.nativeKeyUp", "i", key); return JNI_FALSE; }
CORE(input, nativeOrientationChange)(JNIEnv *e, jclass c, jint orientation)
{ logcall(e, "input.nativeOrientationChange", "i", orientation); }
CORE(input, nativeTouchBegin)(JNIEnv *e, jclass c, jint id, jfloat x, jfloat y)
{ logcall(e, "input.nativeTouchBegin", "iff", id, x, y); }
CORE(input, nativeTouchEnd)(JNIEnv *e, jclass c, jint id, jfloat x, jfloat y)
{ logcall(e, "input.nativeTouchEnd", "iff", id, x, y); }
CORE(input, nativeTouchMove)(JNIEnv *e, jclass c, jint id, jfloat x, jfloat y)
{ logcall(e, "input.nativeTouchMove", "iff", id, x, y); }

/* com.welnevex.core.vrmanager */
CORE_Z(vrmanager, nativeInitialize)(JNIEnv *e, jclass c) { return init_call(e, "vrmanager.nativeInitialize"); }

/* com.welnevex.online.analytics */
ONLINE_Z(analytics, nativeInitialize)(JNIEnv *e, jclass c) { return init_call(e, "analytics.nativeInitialize"); }
ONLINE(analytics, nativeShutdown)(JNIEnv *e, jclass c) { logcall(e, "analytics.nativeShutdown", ""); }

/* com.welnevex.online.social */
ONLINE_Z(social, nativeInitialize)(JNIEnv *e, jclass c) { return init_call(e, "social.nativeInitialize"); }
ONLINE(social, nativeOnLogin)(JNIEnv *e, jclass c, jlong ctx) { logcall(e, "social.nativeOnLogin", "j", ctx); }
ONLINE(social, nativePostResult)(JNIEnv *e, jclass c, jint result, jlong ctx)
{ logcall(e, "social.nativePostResult", "ij", result, ctx); }

/* com.welnevex.online.online */
ONLINE_Z(online, nativeInitialize)(JNIEnv *e, jclass c, jstring agent, jboolean cloud,
        jboolean leaderboards, jboolean achievements)
{
    logcall(e, "online.nativeInitialize", "szzz", agent, cloud, leaderboards, achievements);
    return init_ok(e, "online.nativeInitialize");
}
ONLINE(online, nativeShutdown)(JNIEnv *e, jclass c) { logcall(e, "online.nativeShutdown", ""); }
ONLINE(online, nativeLoginResult)(JNIEnv *e, jclass c, jlong ctx, jboolean success)
{ logcall(e, "online.nativeLoginResult", "jz", ctx, success); }
ONLINE(online, nativeOnGetFailure)(JNIEnv *e, jclass c, jlong ctx, jstring key)
{ logcall(e, "online.nativeOnGetFailure", "js", ctx, key); }
ONLINE(online, nativeOnGetSuccess)(JNIEnv *e, jclass c, jlong ctx, jstring key, jstring value, jboolean changed)
{ logcall(e, "online.nativeOnGetSuccess", "jssz", ctx, key, value, changed); }
ONLINE(online, nativeOnSubmitScoreFailure)(JNIEnv *e, jclass c, jlong ctx)
{ logcall(e, "online.nativeOnSubmitScoreFailure", "j", ctx); }
ONLINE(online, nativeOnSubmitScoreSuccess)(JNIEnv *e, jclass c, jlong ctx)
{ logcall(e, "online.nativeOnSubmitScoreSuccess", "j", ctx); }
ONLINE(online, nativeOnStoreFailure)(JNIEnv *e, jclass c, jlong ctx, jstring key)
{ logcall(e, "online.nativeOnStoreFailure", "js", ctx, key); }
ONLINE(online, nativeOnStoreSuccess)(JNIEnv *e, jclass c, jlong ctx, jstring key)
{ logcall(e, "online.nativeOnStoreSuccess", "js", ctx, key); }
ONLINE(online, nativeOnUpdateAchievementFailure)(JNIEnv *e, jclass c, jlong ctx)
{ logcall(e, "online.nativeOnUpdateAchievementFailure", "j", ctx); }
ONLINE(online, nativeOnUpdateAchievementSuccess)(JNIEnv *e, jclass c, jlong ctx)
{ logcall(e, "online.nativeOnUpdateAchievementSuccess", "j", ctx); }
