/*
 * Stand-in for the app's native core, native-lib. The real core is not in this repository and is
 * not rebuilt here; this small JNI library lets the Java layer run under Robolectric. It has one
 * function for every native method of src/main/java, and each callback logs one line through
 * android.util.Log with the tag "native". What Java reads back is computed from the inputs:
 * fling and velocity maths, marquee offsets, a table of widgets that StartGUI builds (one of each
 * kind in one window), their sizes, rows and painting, and the rich view's text that the input
 * method edits.
 */
#include <jni.h>
#include <math.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <stdint.h>
#include <string.h>

#define PKG "com/torleno/torleno/"
#define FN(cls, name) JNICALL Java_com_torleno_torleno_##cls##_##name

/* ---------------------------------------------------------------- JNI helpers */

static void LogLine(JNIEnv *env, const char *fmt, ...)
{
    char buf[1200];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    if ((*env)->ExceptionCheck(env))
        return;
    jclass cls = (*env)->FindClass(env, "android/util/Log");
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "native");
    jstring msg = (*env)->NewStringUTF(env, buf);
    (*env)->CallStaticIntMethod(env, cls, m, tag, msg);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, msg);
    (*env)->DeleteLocalRef(env, cls);
}

static jmethodID Method(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    return m;
}

#define CALL(Type, ret) \
    static ret Call##Type(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) \
    { \
        va_list ap; \
        va_start(ap, sig); \
        ret r = (*env)->Call##Type##MethodV(env, obj, Method(env, obj, name, sig), ap); \
        va_end(ap); \
        return r; \
    }
CALL(Object, jobject)
CALL(Long, jlong)
CALL(Boolean, jboolean)

static void CallVoid(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
    va_list ap;
    va_start(ap, sig);
    (*env)->CallVoidMethodV(env, obj, Method(env, obj, name, sig), ap);
    va_end(ap);
}

static jobject CallStatic(JNIEnv *env, const char *clsName, const char *name, const char *sig, ...)
{
    va_list ap;
    va_start(ap, sig);
    jclass cls = (*env)->FindClass(env, clsName);
    jmethodID m = (*env)->GetStaticMethodID(env, cls, name, sig);
    jobject r = NULL;
    char ret = sig[strlen(sig) - 1]; /* an int result is not needed by any caller */
    if (ret == ';')
        r = (*env)->CallStaticObjectMethodV(env, cls, m, ap);
    else if (ret == 'I')
        (*env)->CallStaticIntMethodV(env, cls, m, ap);
    else
        (*env)->CallStaticVoidMethodV(env, cls, m, ap);
    va_end(ap);
    (*env)->DeleteLocalRef(env, cls);
    return r;
}

static jobject New(JNIEnv *env, const char *clsName, const char *sig, ...)
{
    va_list ap;
    va_start(ap, sig);
    jclass cls = (*env)->FindClass(env, clsName);
    jobject r = (*env)->NewObjectV(env, cls, (*env)->GetMethodID(env, cls, "<init>", sig), ap);
    va_end(ap);
    (*env)->DeleteLocalRef(env, cls);
    return r;
}

/* Copies a Java string as UTF-8 into buf ("" for null). */
static const char *Str(JNIEnv *env, jobject s, char *buf, size_t n)
{
    buf[0] = 0;
    if (s == NULL)
        return buf;
    jstring js = (jstring)s;
    jclass strCls = (*env)->FindClass(env, "java/lang/String");
    if (!(*env)->IsInstanceOf(env, s, strCls))
        js = (jstring)CallObject(env, s, "toString", "()Ljava/lang/String;");
    (*env)->DeleteLocalRef(env, strCls);
    const char *c = (*env)->GetStringUTFChars(env, js, NULL);
    snprintf(buf, n, "%s", c);
    (*env)->ReleaseStringUTFChars(env, js, c);
    return buf;
}

static jlong Pack(int lo, int hi)
{
    return (jlong)(((unsigned long long)(unsigned int)hi << 32) | (unsigned int)lo);
}

/* ---------------------------------------------------------------- widget table */

enum { K_WINDOW, K_LABEL, K_BUTTON, K_IMAGE, K_SCOPE, K_SLIDER, K_TREE, K_MENUITEM, K_MENUSEP,
       K_RICH, K_EDIT, K_TEXT, K_BOX, K_FRAME, K_NOTEBOOK, K_PANED, K_POPUP };

static const struct { const char *cls; const char *text; int clr; } g_Kinds[] = {
    { "WidgetWindow", "", 0xECEFF1 },
    { "WidgetLabel", "Label", 0xFFF59D },
    { "WidgetButton", "Button", 0x90CAF9 },
    { "WidgetImage", "Image", 0xA5D6A7 },
    { "WidgetScope", "Scope", 0xB39DDB },
    { "WidgetSlider", "Slider", 0xFFCC80 },
    { "WidgetTreeView", "Tree view", 0x80CBC4 },
    { "WidgetMenuItemButton", "Menu item", 0xF48FB1 },
    { "WidgetMenuSep", "Menu separator", 0xBDBDBD },
    { "WidgetRichView", "", 0xFFFFFF },
    { "WidgetEditBox", "Edit box", 0 },
    { "WidgetTextBox", "Text box\nsecond line", 0 },
    { "WidgetBox", "Box", 0xCFD8DC },
    { "WidgetFrame", "Frame", 0xE6EE9C },
    { "WidgetNotebook", "Notebook", 0xFFAB91 },
    { "WidgetPaned", "Paned", 0x9FA8DA },
    { "WidgetWindow", "", 0xFFFDE7 },
};

#define MAX_WIDGETS 64
#define ROW_H 56
#define COL_W 160
#define TEXT_CLR 0x212121

typedef struct {
    int used, kind, parent, dirty, destroyed;
    jobject obj;  /* the Java widget (global ref) */
    jobject base; /* its WidgetBase (global ref) */
} Widget;

static Widget g_W[MAX_WIDGETS];
static int g_nFocus = 0;   /* handle of the focused widget */
static int g_nRich = 0;    /* handle of the rich view */

/* Handles are table index + 1, so 0 is never a widget. */
static Widget *Get(jlong h)
{
    return (h > 0 && h <= MAX_WIDGETS && g_W[h - 1].used) ? &g_W[h - 1] : NULL;
}

static void MarkDirty(jlong h)
{
    Widget *w = Get(h);
    if (w)
        w->dirty = 1;
}

static void Free(JNIEnv *env, int h)
{
    Widget *w = Get(h);
    if (!w)
        return;
    (*env)->DeleteGlobalRef(env, w->obj);
    (*env)->DeleteGlobalRef(env, w->base);
    memset(w, 0, sizeof *w);
    if (g_nFocus == h)
        g_nFocus = 0;
    if (g_nRich == h)
        g_nRich = 0;
}

static void ResetAll(JNIEnv *env)
{
    for (int h = 1; h <= MAX_WIDGETS; h++)
        Free(env, h);
}

/* Creates a widget of kind k in the container cont (a WidgetContainer) and returns its handle. */
static int Create(JNIEnv *env, int k, jobject cont, jobject popupParent, int parent)
{
    int h = 1;
    while (h <= MAX_WIDGETS && g_W[h - 1].used)
        h++;
    if (h > MAX_WIDGETS)
        return 0;
    char cls[64];
    snprintf(cls, sizeof cls, PKG "%s", g_Kinds[k].cls);
    jobject obj = (k == K_WINDOW || k == K_POPUP)
        ? New(env, cls, "(L" PKG "WidgetContainer;JLandroid/view/View;)V", cont, (jlong)h, popupParent)
        : New(env, cls, "(L" PKG "WidgetContainer;J)V", cont, (jlong)h);
    jobject base = CallObject(env, obj, "GetWidgetBase", "()L" PKG "WidgetBase;");
    Widget *w = &g_W[h - 1];
    w->used = 1;
    w->kind = k;
    w->parent = parent;
    w->obj = (*env)->NewGlobalRef(env, obj);
    w->base = (*env)->NewGlobalRef(env, base);
    (*env)->DeleteLocalRef(env, obj);
    (*env)->DeleteLocalRef(env, base);
    if (k == K_EDIT || k == K_TEXT)
    {
        jstring s = (*env)->NewStringUTF(env, g_Kinds[k].text);
        CallVoid(env, w->obj, "setText", "(Ljava/lang/CharSequence;)V", s);
        (*env)->DeleteLocalRef(env, s);
    }
    return h;
}

static jobject Container(JNIEnv *env, int h)
{
    return CallObject(env, Get(h)->obj, "GetContainer", "()L" PKG "WidgetContainer;");
}

/* ---------------------------------------------------------------- rich view text model */

#define RICH_MAX 4096
static jchar g_Rich[RICH_MAX];
static int g_nRichLen = 0, g_nSelS = 0, g_nSelE = 0, g_bSelUpdates = 0;

static void RichSet(const char *s)
{
    g_nRichLen = 0;
    while (*s && g_nRichLen < RICH_MAX)
        g_Rich[g_nRichLen++] = (unsigned char)*s++;
    g_nSelS = g_nSelE = g_nRichLen;
}

static int Clamp(int v, int lo, int hi)
{
    return v < lo ? lo : (v > hi ? hi : v);
}

/* Replaces [s, e) with n chars and leaves the caret at caret (clamped). */
static void RichReplace(int s, int e, const jchar *t, int n, int caret)
{
    s = Clamp(s, 0, g_nRichLen);
    e = Clamp(e, 0, g_nRichLen);
    if (s > e) { int x = s; s = e; e = x; }
    if (g_nRichLen - (e - s) + n > RICH_MAX)
        n = RICH_MAX - (g_nRichLen - (e - s));
    memmove(g_Rich + s + n, g_Rich + e, (g_nRichLen - e) * sizeof(jchar));
    memcpy(g_Rich + s, t, n * sizeof(jchar));
    g_nRichLen += n - (e - s);
    g_nSelS = g_nSelE = Clamp(caret, 0, g_nRichLen);
    MarkDirty(g_nRich);
}

static void RichReplaceStr(JNIEnv *env, int s, int e, jstring str, int newCursorPos)
{
    int n = str ? (*env)->GetStringLength(env, str) : 0;
    jchar *t = malloc((n + 1) * sizeof(jchar));
    if (n)
        (*env)->GetStringRegion(env, str, 0, n, t);
    int lo = s < e ? s : e;
    lo = Clamp(lo, 0, g_nRichLen);
    /* as InputConnection: above 0 counts from the end of the new text, else from its start */
    RichReplace(s, e, t, n, newCursorPos > 0 ? lo + n + newCursorPos - 1 : lo + newCursorPos);
    free(t);
}

static void SendSelection(JNIEnv *env, jobject base)
{
    if (g_bSelUpdates)
        CallVoid(env, base, "UpdateIMMSelection", "(IIZ)V", g_nSelS, g_nSelE, JNI_FALSE);
}

static int IsHigh(jchar c) { return c >= 0xD800 && c < 0xDC00; }
static int IsLow(jchar c) { return c >= 0xDC00 && c < 0xE000; }

/* ---------------------------------------------------------------- application */

JNIEXPORT void FN(MainApplication, OnAppCreated)(JNIEnv *env, jobject thiz)
{
    ResetAll(env);
    RichSet("Rich view: typed text lands here, and a line this long scrolls under its ellipsis");
    g_bSelUpdates = 0;
    LogLine(env, "OnAppCreated");
}

JNIEXPORT jboolean FN(MainApplication, OnHighPrioTime)(JNIEnv *env, jobject thiz)
{
    return JNI_FALSE; /* the stand-in queues no high-priority work */
}

/* Invalidates one widget whose state changed and says whether more are waiting. */
JNIEXPORT jboolean FN(MainApplication, OnIdlePrioTime)(JNIEnv *env, jobject thiz)
{
    int bMore = 0, bDone = 0;
    for (int i = 0; i < MAX_WIDGETS; i++)
    {
        if (!g_W[i].used || !g_W[i].dirty)
            continue;
        if (bDone)
        {
            bMore = 1;
            break;
        }
        g_W[i].dirty = 0;
        bDone = 1;
        LogLine(env, "OnIdlePrioTime invalidate %d", i + 1);
        CallVoid(env, g_W[i].base, "Invalidate", "()V");
    }
    return bMore;
}

JNIEXPORT void FN(MainApplication, TrimAppMemory)(JNIEnv *env, jobject thiz)
{
    LogLine(env, "TrimAppMemory");
}

JNIEXPORT void FN(MainApplication, OnUnhandledJavaException)(JNIEnv *env, jobject thiz, jstring trace)
{
    char buf[1000];
    LogLine(env, "OnUnhandledJavaException %s", Str(env, trace, buf, sizeof buf));
}

JNIEXPORT void FN(MainApplication, OnSAFContentChanged)(JNIEnv *env, jobject thiz, jstring uri, jlong cb)
{
    char buf[600];
    LogLine(env, "OnSAFContentChanged %s %lld", Str(env, uri, buf, sizeof buf), (long long)cb);
}

/* ---------------------------------------------------------------- main activity */

JNIEXPORT void FN(MainActivity, OnProcessLevelChange)(JNIEnv *env, jobject thiz, jint level)
{
    LogLine(env, "OnProcessLevelChange %d", level);
}

JNIEXPORT void FN(MainActivity, OnActivated)(JNIEnv *env, jobject thiz)
{
    LogLine(env, "OnActivated %d", CallBoolean(env, thiz, "IsActive", "()Z"));
}

JNIEXPORT void FN(MainActivity, OnInsetsChanged)(JNIEnv *env, jobject thiz)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jintArray a = (*env)->GetObjectField(env, thiz, (*env)->GetFieldID(env, cls, "m_anInsets", "[I"));
    jint in[4];
    (*env)->GetIntArrayRegion(env, a, 0, 4, in);
    LogLine(env, "OnInsetsChanged %d %d %d %d", in[0], in[1], in[2], in[3]);
}

JNIEXPORT void FN(MainActivity, ProcessBackButton)(JNIEnv *env, jobject thiz)
{
    LogLine(env, "ProcessBackButton");
}

JNIEXPORT void FN(MainActivity, OnMainActivityCreated)(JNIEnv *env, jobject thiz)
{
    LogLine(env, "OnMainActivityCreated");
}

JNIEXPORT jint FN(MainActivity, OnMainActivityDestroyed)(JNIEnv *env, jobject thiz)
{
    LogLine(env, "OnMainActivityDestroyed");
    return 0;
}

JNIEXPORT void FN(MainActivity, OnDisplayConfigChanged)(JNIEnv *env, jobject thiz)
{
    LogLine(env, "OnDisplayConfigChanged");
}

static void SetButtonListener(JNIEnv *env, int h);

/* One window in the root container, and in the window one widget of each kind. */
JNIEXPORT void FN(MainActivity, StartGUI)(JNIEnv *env, jobject thiz)
{
    LogLine(env, "StartGUI");
    jobject root = CallObject(env, thiz, "GetRootContainer", "()L" PKG "WidgetContainer;");
    int win = Create(env, K_WINDOW, root, NULL, 0);
    jobject cont = Container(env, win);
    for (int k = K_LABEL; k <= K_PANED; k++)
    {
        int h = Create(env, k, cont, NULL, win);
        if (k == K_RICH)
            g_nRich = h;
        if (k == K_BUTTON)
            SetButtonListener(env, h);
    }
}

/* Destroys the children before their windows. */
JNIEXPORT void FN(MainActivity, StopGUI)(JNIEnv *env, jobject thiz)
{
    LogLine(env, "StopGUI");
    for (int pass = 0; pass < 2; pass++)
        for (int i = 0; i < MAX_WIDGETS; i++)
        {
            Widget *w = &g_W[i];
            int bWindow = w->kind == K_WINDOW || w->kind == K_POPUP;
            if (w->used && !w->destroyed && bWindow == pass)
            {
                CallVoid(env, w->obj, "Destroy", "()V");
                w->destroyed = 1;
            }
        }
}

JNIEXPORT void FN(MainActivity, ReleaseGUI)(JNIEnv *env, jobject thiz)
{
    LogLine(env, "ReleaseGUI");
    for (int i = 0; i < MAX_WIDGETS; i++)
        if (g_W[i].destroyed)
            Free(env, i + 1);
}

JNIEXPORT jboolean FN(MainActivity, OnActivityResult)(JNIEnv *env, jobject thiz, jint id)
{
    LogLine(env, "OnActivityResult %d", id);
    return JNI_FALSE; /* the stand-in starts no such request */
}

JNIEXPORT jboolean FN(MainActivity, OnPermissionResult)(JNIEnv *env, jobject thiz, jint id)
{
    LogLine(env, "OnPermissionResult %d", id);
    return JNI_FALSE;
}

JNIEXPORT void FN(MainActivity, OnFileSelectComplete)(JNIEnv *env, jobject thiz, jint id, jobject list)
{
    char buf[1000];
    LogLine(env, "OnFileSelectComplete %d %s", id, list ? Str(env, list, buf, sizeof buf) : "null");
}

JNIEXPORT void FN(MainActivity, OnFolderSelectComplete)(JNIEnv *env, jobject thiz, jint id, jstring uri)
{
    char buf[1000];
    LogLine(env, "OnFolderSelectComplete %d \"%s\"", id, Str(env, uri, buf, sizeof buf));
}

/* ---------------------------------------------------------------- links */

JNIEXPORT jboolean FN(LinkActivity, OnLink)(JNIEnv *env, jobject thiz, jobject uri, jboolean fromLaunch)
{
    char buf[1000];
    Str(env, uri, buf, sizeof buf);
    LogLine(env, "OnLink \"%s\" %d", buf, fromLaunch);
    return buf[0] != 0;
}

/* ---------------------------------------------------------------- service */

JNIEXPORT void FN(MainService, OnMainServiceCreated)(JNIEnv *env, jobject thiz)
{
    LogLine(env, "OnMainServiceCreated");
    enum { N = 24 };
    jint px[N * N];
    for (int y = 0; y < N; y++)
        for (int x = 0; x < N; x++)
        {
            int dx = 2 * x - N + 1, dy = 2 * y - N + 1;
            px[y * N + x] = dx * dx + dy * dy <= N * N ? (jint)0xFFFFFFFF : 0;
        }
    jintArray bits = (*env)->NewIntArray(env, N * N);
    (*env)->SetIntArrayRegion(env, bits, 0, N * N, px);
    jobject bmp = CallStatic(env, PKG "WidgetDrawing", "BuildBitmap", "([III)Landroid/graphics/Bitmap;", bits, N, N);
    jobject info = CallObject(env, thiz, "getApplicationInfo", "()Landroid/content/pm/ApplicationInfo;");
    jobject pm = CallObject(env, thiz, "getPackageManager", "()Landroid/content/pm/PackageManager;");
    jobject label = CallObject(env, CallObject(env, info, "loadLabel", "(Landroid/content/pm/PackageManager;)Ljava/lang/CharSequence;", pm),
                               "toString", "()Ljava/lang/String;");
    jobject name = CallObject(env, thiz, "getPackageName", "()Ljava/lang/String;");
    char app[100], buf[200];
    snprintf(buf, sizeof buf, "%s is running", Str(env, label, app, sizeof app));
    jstring text = (*env)->NewStringUTF(env, buf);
    jstring close = (*env)->NewStringUTF(env, "Close");
    /* owner 1 is the stand-in's core; service type 1 is dataSync, as the manifest declares */
    CallBoolean(env, thiz, "SetupStatusIcon",
                "(JILandroid/graphics/Bitmap;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)Z",
                (jlong)1, 0, bmp, label, text, name, label, close, 1);
}

JNIEXPORT jint FN(MainService, OnMainServiceDestroyed)(JNIEnv *env, jobject thiz)
{
    LogLine(env, "OnMainServiceDestroyed");
    return 0;
}

JNIEXPORT void FN(MainService, OnMainServiceTimeoutA)(JNIEnv *env, jobject thiz)
{
    LogLine(env, "OnMainServiceTimeoutA");
}

JNIEXPORT void FN(MainService, OnMainServiceTimeoutB)(JNIEnv *env, jobject thiz)
{
    LogLine(env, "OnMainServiceTimeoutB");
}

JNIEXPORT void FN(MainService, OnNotificationClicked)(JNIEnv *env, jobject thiz, jlong p)
{
    LogLine(env, "OnNotificationClicked %lld", (long long)p);
}

JNIEXPORT void FN(MainService, OnNotificationDelete)(JNIEnv *env, jobject thiz, jlong p)
{
    LogLine(env, "OnNotificationDelete %lld", (long long)p);
}

/* ---------------------------------------------------------------- windows: size, rows, colour */

static int ChildCount(int h)
{
    int n = 0;
    for (int i = 0; i < MAX_WIDGETS; i++)
        if (g_W[i].used && !g_W[i].destroyed && g_W[i].parent == h)
            n++;
    return n;
}

/* The main window takes the available size; a popup the size its rows need. */
static jlong MeasureProc(JNIEnv *env, jlong h, jint rw, jint rh)
{
    Widget *w = Get(h);
    int n = ChildCount((int)h), cols = n > 1 ? 2 : 1;
    jlong r = (w && w->kind == K_POPUP) ? Pack(cols * COL_W, (n + cols - 1) / cols * ROW_H) : Pack(rw, rh);
    LogLine(env, "DoMeasureProc %lld %d %d -> %d %d", (long long)h, rw, rh, (int)r, (int)(r >> 32));
    return r;
}

/* The children in rows of two, of equal height, inside the window's bounds. */
static void AllocProc(JNIEnv *env, jlong h, jint x, jint y, jint r, jint b)
{
    LogLine(env, "DoAllocProc %lld %d %d %d %d", (long long)h, x, y, r, b);
    int n = ChildCount((int)h), k = 0;
    if (n == 0)
        return;
    int cols = n > 1 ? 2 : 1, colW = (r - x) / cols, rowH = (b - y) / ((n + cols - 1) / cols);
    if (rowH > ROW_H)
        rowH = ROW_H;
    for (int i = 0; i < MAX_WIDGETS; i++)
    {
        Widget *w = &g_W[i];
        if (!w->used || w->destroyed || w->parent != h)
            continue;
        int l = k % cols * colW, t = k / cols * rowH;
        k++;
        jint ws = (jint)(colW - 8) | (jint)0x40000000, hs = (jint)(rowH - 2) | (jint)0x40000000; /* EXACTLY */
        int bOuter = w->kind == K_EDIT || w->kind == K_TEXT;
        CallVoid(env, w->obj, bOuter ? "outer_measure" : "measure", "(II)V", ws, hs);
        CallVoid(env, w->obj, bOuter ? "outer_layout" : "layout", "(IIII)V", l + 4, t + 1, l + colW - 4, t + rowH - 1);
    }
}

JNIEXPORT jlong FN(WidgetWindow, DoMeasureProc)(JNIEnv *env, jobject thiz, jlong h, jint rw, jint rh)
{
    return MeasureProc(env, h, rw, rh);
}

JNIEXPORT void FN(WidgetWindow, DoAllocProc)(JNIEnv *env, jobject thiz, jlong h, jint x, jint y, jint r, jint b)
{
    AllocProc(env, h, x, y, r, b);
}

JNIEXPORT jlong FN(WidgetMenuView, DoMeasureProc)(JNIEnv *env, jobject thiz, jlong h, jint rw, jint rh)
{
    return MeasureProc(env, h, rw, rh);
}

JNIEXPORT void FN(WidgetMenuView, DoAllocProc)(JNIEnv *env, jobject thiz, jlong h, jint x, jint y, jint r, jint b)
{
    AllocProc(env, h, x, y, r, b);
}

JNIEXPORT jint FN(WidgetWindow, OnGetBGColor)(JNIEnv *env, jobject thiz, jlong h)
{
    Widget *w = Get(h);
    return (jint)(0xFF000000u | (unsigned)g_Kinds[w ? w->kind : K_WINDOW].clr);
}

/* ---------------------------------------------------------------- painting */

JNIEXPORT void FN(WidgetBase, DoDraw)(JNIEnv *env, jobject thiz, jlong h)
{
    Widget *w = Get(h);
    if (!w)
        return;
    jlong sz = CallLong(env, thiz, "GetOnScreenSize", "()J");
    int cx = (int)(sz >> 32), cy = (int)sz;
    CallStatic(env, PKG "WidgetDrawing", "FillColorRect", "(L" PKG "WidgetBase;IIIII)V", thiz, 0, 0, cx, cy, g_Kinds[w->kind].clr);
    jstring text = w->kind == K_RICH ? (*env)->NewString(env, g_Rich, g_nRichLen) : (*env)->NewStringUTF(env, g_Kinds[w->kind].text);
    if ((*env)->GetStringLength(env, text) > 0)
        CallStatic(env, PKG "WidgetDrawing", "DrawTextWithFont",
                   "(L" PKG "WidgetBase;Ljava/lang/String;IIIIIILjava/lang/String;IIZZZIZ)I",
                   thiz, text, 4, 0, cx - 8, cy, TEXT_CLR, (jint)0xFFFFFFFF, NULL, 0, -1,
                   JNI_TRUE, JNI_FALSE, JNI_TRUE, 0, (jboolean)(w->kind == K_RICH));
    (*env)->DeleteLocalRef(env, text);
}

/*
 * Marquee offsets for text wider than ex: the text runs left at 40 px/s, followed by a copy one
 * line height (cy) after its end. Low word: the first draw's offset; high word: the copy's, or 0
 * when the copy is not in view yet.
 */
JNIEXPORT jlong FN(WidgetDrawing, CalcASEScroll)(JNIEnv *env, jclass cls, jint ex, jint cy, jint textWidth)
{
    jclass clock = (*env)->FindClass(env, "android/os/SystemClock");
    jlong t = (*env)->CallStaticLongMethod(env, clock, (*env)->GetStaticMethodID(env, clock, "uptimeMillis", "()J"));
    (*env)->DeleteLocalRef(env, clock);
    long long period = (long long)textWidth + (cy > 0 ? cy : 1);
    int first = -(int)((t * 40 / 1000) % period);
    int second = first + (int)period < ex ? first + (int)period : 0;
    return Pack(first, second);
}

/* ---------------------------------------------------------------- focus, keys, motion */

JNIEXPORT void FN(WidgetBase, OnFocusIn)(JNIEnv *env, jobject thiz, jlong h)
{
    LogLine(env, "OnFocusIn %lld", (long long)h);
    g_nFocus = (int)h;
    MarkDirty(h);
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jboolean bShow = (*env)->GetBooleanField(env, thiz, (*env)->GetFieldID(env, cls, "m_bShowKBOnFocus", "Z"));
    if (bShow && !CallBoolean(env, thiz, "CheckForFocusDefer", "()Z"))
        CallVoid(env, thiz, "ShowKB", "()V");
}

JNIEXPORT void FN(WidgetBase, OnFocusOut)(JNIEnv *env, jobject thiz, jlong h)
{
    LogLine(env, "OnFocusOut %lld", (long long)h);
    if (g_nFocus == h)
        g_nFocus = 0;
    MarkDirty(h);
    jclass cls = (*env)->GetObjectClass(env, thiz);
    if ((*env)->GetBooleanField(env, thiz, (*env)->GetFieldID(env, cls, "m_bHideKBOnLostFocus", "Z")))
        CallVoid(env, thiz, "HideKB", "()V");
}

/* A popup closes by destroying its children, then itself. */
JNIEXPORT void FN(WidgetBase, OnClose)(JNIEnv *env, jobject thiz, jlong h)
{
    LogLine(env, "OnClose %lld", (long long)h);
    Widget *w = Get(h);
    if (!w || w->kind != K_POPUP)
        return;
    for (int i = 0; i < MAX_WIDGETS; i++)
        if (g_W[i].used && g_W[i].parent == h)
        {
            CallVoid(env, g_W[i].obj, "Destroy", "()V");
            Free(env, i + 1);
        }
    CallVoid(env, w->obj, "Destroy", "()V");
    Free(env, (int)h);
}

/* Key presses type into the focused rich view; Backspace (KEYCODE_DEL, 67) deletes. */
JNIEXPORT jboolean FN(WidgetBase, OnKeyEvent)(JNIEnv *env, jobject thiz, jlong h, jboolean down, jint key, jstring uni,
                                             jboolean shift, jboolean ctrl, jboolean alt, jboolean repeat)
{
    char buf[16];
    LogLine(env, "OnKeyEvent %lld %d %d \"%s\" %d %d %d %d", (long long)h, down, key, Str(env, uni, buf, sizeof buf),
            shift, ctrl, alt, repeat);
    if (!g_nRich || g_nFocus != g_nRich)
        return JNI_FALSE;
    if (key == 67)
    {
        if (down)
        {
            int s = g_nSelS < g_nSelE ? g_nSelS : g_nSelE, e = g_nSelS < g_nSelE ? g_nSelE : g_nSelS;
            if (s == e && s > 0)
                s -= (s > 1 && IsLow(g_Rich[s - 1]) && IsHigh(g_Rich[s - 2])) ? 2 : 1;
            RichReplace(s, e, NULL, 0, s);
            SendSelection(env, thiz);
        }
        return JNI_TRUE;
    }
    if (uni == NULL || (*env)->GetStringLength(env, uni) == 0)
        return JNI_FALSE;
    if (down)
    {
        RichReplaceStr(env, g_nSelS, g_nSelE, uni, 1);
        SendSelection(env, thiz);
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean FN(WidgetBase, OnMotionEvent)(JNIEnv *env, jobject thiz, jlong h, jobject bb)
{
    jint *p = (jint *)(*env)->GetDirectBufferAddress(env, bb);
    int nPointers = p[9], nSamples = p[10 + nPointers];
    jint *last = p + 11 + nPointers + (nSamples - 1) * (1 + 2 * nPointers);
    LogLine(env, "OnMotionEvent %lld action=%d pointers=%d samples=%d x=%d y=%d", (long long)h, p[5], nPointers,
            nSamples, nPointers ? last[1] : 0, nPointers ? last[2] : 0);
    return JNI_TRUE;
}

JNIEXPORT jboolean FN(WidgetBase, OnScrollEvent)(JNIEnv *env, jobject thiz, jlong h, jlong t, jint x, jint y,
                                                jint xl, jint yl, jint xs, jint ys, jint meta)
{
    LogLine(env, "OnScrollEvent %lld %d %d at %d %d", (long long)h, x, y, xl, yl);
    return JNI_FALSE;
}

JNIEXPORT void FN(WidgetBase, OnClicked)(JNIEnv *env, jobject thiz, jlong h)
{
    LogLine(env, "OnClicked %lld", (long long)h);
    MarkDirty(h);
}

/* ---------------------------------------------------------------- input method on the rich view */

JNIEXPORT jlong FN(WidgetBase, IMMGetSelection)(JNIEnv *env, jobject thiz, jlong h)
{
    return Pack(g_nSelS, g_nSelE);
}

JNIEXPORT jstring FN(WidgetBase, IMMGetSelectionText)(JNIEnv *env, jobject thiz, jlong h)
{
    int s = g_nSelS < g_nSelE ? g_nSelS : g_nSelE, e = g_nSelS < g_nSelE ? g_nSelE : g_nSelS;
    return (*env)->NewString(env, g_Rich + s, e - s);
}

JNIEXPORT jstring FN(WidgetBase, IMMGetTextBeforeCursor)(JNIEnv *env, jobject thiz, jlong h, jint n)
{
    int s = Clamp(g_nSelS - n, 0, g_nSelS);
    return (*env)->NewString(env, g_Rich + s, g_nSelS - s);
}

JNIEXPORT jstring FN(WidgetBase, IMMGetTextAfterCursor)(JNIEnv *env, jobject thiz, jlong h, jint n)
{
    int e = Clamp(g_nSelE + n, g_nSelE, g_nRichLen);
    return (*env)->NewString(env, g_Rich + g_nSelE, e - g_nSelE);
}

JNIEXPORT void FN(WidgetBase, IMMSetSelection)(JNIEnv *env, jobject thiz, jlong h, jint s, jint e)
{
    g_nSelS = Clamp(s, 0, g_nRichLen);
    g_nSelE = Clamp(e, 0, g_nRichLen);
    MarkDirty(g_nRich);
}

/* How many chars hold the n code points before (after) pos. */
JNIEXPORT jint FN(WidgetBase, IMMCalcCodePointBeforePos)(JNIEnv *env, jobject thiz, jlong h, jint pos, jint n)
{
    int p = Clamp(pos, 0, g_nRichLen);
    for (; n > 0 && p > 0; n--)
        p -= (p > 1 && IsLow(g_Rich[p - 1]) && IsHigh(g_Rich[p - 2])) ? 2 : 1;
    return pos - p;
}

JNIEXPORT jint FN(WidgetBase, IMMCalcCodePointAfterPos)(JNIEnv *env, jobject thiz, jlong h, jint pos, jint n)
{
    int p = Clamp(pos, 0, g_nRichLen);
    for (; n > 0 && p < g_nRichLen; n--)
        p += (p + 1 < g_nRichLen && IsHigh(g_Rich[p]) && IsLow(g_Rich[p + 1])) ? 2 : 1;
    return p - pos;
}

JNIEXPORT jint FN(WidgetBase, IMMGetCursorPos)(JNIEnv *env, jobject thiz, jlong h)
{
    return g_nSelE;
}

/* Deletes before the selection's start and after its end; the selection stays. */
JNIEXPORT void FN(WidgetBase, IMMDeleteSurroundingText)(JNIEnv *env, jobject thiz, jlong h, jint before, jint after)
{
    int s = g_nSelS, e = g_nSelE;
    int b = Clamp(s - before, 0, s);
    RichReplace(e, Clamp(e + after, e, g_nRichLen), NULL, 0, e);
    RichReplace(b, s, NULL, 0, b);
    g_nSelS = b;
    g_nSelE = b + (e - s);
    SendSelection(env, thiz);
}

/* 101 select all, 102 cut, 103 copy, 104 paste, through WidgetBase's clipboard helpers. */
JNIEXPORT jboolean FN(WidgetBase, IMMPerformContextAction)(JNIEnv *env, jobject thiz, jlong h, jint action)
{
    LogLine(env, "IMMPerformContextAction %lld %d", (long long)h, action);
    int s = g_nSelS < g_nSelE ? g_nSelS : g_nSelE, e = g_nSelS < g_nSelE ? g_nSelE : g_nSelS;
    jobject ctx = CallObject(env, CallObject(env, thiz, "GetOuter", "()Landroid/view/View;"), "getContext", "()Landroid/content/Context;");
    switch (action)
    {
    case 101:
        g_nSelS = 0;
        g_nSelE = g_nRichLen;
        MarkDirty(g_nRich);
        break;
    case 102:
    case 103:
        CallStatic(env, PKG "WidgetBase", "TextToClipboard", "(Landroid/content/Context;Ljava/lang/String;)V", ctx,
                   (*env)->NewString(env, g_Rich + s, e - s));
        if (action == 102)
            RichReplace(s, e, NULL, 0, s);
        break;
    case 104:
        RichReplaceStr(env, s, e, (jstring)CallStatic(env, PKG "WidgetBase", "TextFromClipboard",
                                                     "(Landroid/content/Context;)Ljava/lang/String;", ctx), 1);
        break;
    default:
        return JNI_FALSE;
    }
    SendSelection(env, thiz);
    return JNI_TRUE;
}

JNIEXPORT void FN(WidgetBase, IMMReplaceText)(JNIEnv *env, jobject thiz, jlong h, jstring text, jint s, jint e, jint newCursorPos)
{
    RichReplaceStr(env, s, e, text, newCursorPos);
    SendSelection(env, thiz);
}

JNIEXPORT void FN(WidgetBase, IMMLog)(JNIEnv *env, jobject thiz, jlong h, jstring msg)
{
    char buf[600];
    LogLine(env, "IMMLog %lld %s", (long long)h, Str(env, msg, buf, sizeof buf));
}

/* Updates go on; bShouldStart also reports the selection right away. */
JNIEXPORT void FN(WidgetBase, IMMStartSelectionUpdates)(JNIEnv *env, jobject thiz, jlong h, jboolean bShouldStart)
{
    g_bSelUpdates = 1;
    if (bShouldStart)
        SendSelection(env, thiz);
}

JNIEXPORT void FN(WidgetBase, IMMStopSelectionUpdates)(JNIEnv *env, jobject thiz, jlong h)
{
    g_bSelUpdates = 0;
}

/* ---------------------------------------------------------------- the button's popup (JniBridge) */

static unsigned int NameHash(const char *s)
{
    unsigned int h = 5381;
    while (*s)
        h = 33 * h + (unsigned char)*s++;
    return h;
}

/* The button's OnClickListener is a Proxy whose handler is a JniBridge holding the button. */
static void SetButtonListener(JNIEnv *env, int h)
{
    jobject bridge = New(env, PKG "JniBridge", "(J)V", (jlong)h);
    jclass iface = (*env)->FindClass(env, "android/view/View$OnClickListener");
    jobject loader = CallObject(env, iface, "getClassLoader", "()Ljava/lang/ClassLoader;");
    jobjectArray ifaces = (*env)->NewObjectArray(env, 1, (*env)->FindClass(env, "java/lang/Class"), iface);
    jobject proxy = CallStatic(env, "java/lang/reflect/Proxy", "newProxyInstance",
                               "(Ljava/lang/ClassLoader;[Ljava/lang/Class;Ljava/lang/reflect/InvocationHandler;)Ljava/lang/Object;",
                               loader, ifaces, bridge);
    CallVoid(env, Get(h)->obj, "setOnClickListener", "(Landroid/view/View$OnClickListener;)V", proxy);
}

/* onClick opens a popup window under the button, holding one menu item button. */
JNIEXPORT jobject FN(JniBridge, invokeNative)(JNIEnv *env, jobject thiz, jobject proxy, jint hash, jobjectArray args)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jlong h = (*env)->GetLongField(env, thiz, (*env)->GetFieldID(env, cls, "m_pNativeImpl", "J"));
    LogLine(env, "invokeNative %lld %d", (long long)h, hash);
    Widget *w = Get(h);
    if ((unsigned int)hash != NameHash("onClick") || !w)
        return NULL;
    int popup = Create(env, K_POPUP, Container(env, w->parent), w->obj, w->parent);
    Create(env, K_MENUITEM, Container(env, popup), NULL, popup);
    jlong loc = CallLong(env, w->base, "GetOnScreenLocation", "()J");
    jlong sz = CallLong(env, w->base, "GetOnScreenSize", "()J");
    CallVoid(env, Get(popup)->obj, "Popup", "(IIIIZ)V", (int)(loc >> 32), (int)loc + (int)sz, 0, 0, JNI_TRUE);
    return NULL;
}

/* ---------------------------------------------------------------- FlingAnimator */

#define FLING_DECEL 2000.0 /* px/s^2 */

typedef struct {
    double x0, y0, ux, uy, v, dur; /* start, direction, speed (px/s), duration (s) */
    jlong t0;                      /* start time, ms */
    int x, y;
} Fling;

static void FlingAt(Fling *f, double s, int *x, int *y)
{
    if (s > f->dur)
        s = f->dur;
    if (s < 0)
        s = 0;
    double d = f->v * s - 0.5 * FLING_DECEL * s * s;
    *x = (int)lround(f->x0 + f->ux * d);
    *y = (int)lround(f->y0 + f->uy * d);
}

JNIEXPORT jlong FN(FlingAnimator, NewFlingAnimator)(JNIEnv *env, jclass cls)
{
    return (jlong)(intptr_t)calloc(1, sizeof(Fling));
}

JNIEXPORT void FN(FlingAnimator, DeleteFlingAnimator)(JNIEnv *env, jclass cls, jlong p)
{
    free((void *)(intptr_t)p);
}

JNIEXPORT void FN(FlingAnimator, StartNative)(JNIEnv *env, jobject thiz, jlong p, jint x, jint y, jint vx, jint vy, jlong t)
{
    Fling *f = (Fling *)(intptr_t)p;
    f->x0 = f->x = x;
    f->y0 = f->y = y;
    f->v = hypot(vx, vy);
    f->ux = f->v > 0 ? vx / f->v : 0;
    f->uy = f->v > 0 ? vy / f->v : 0;
    f->dur = f->v / FLING_DECEL;
    f->t0 = t;
}

JNIEXPORT jint FN(FlingAnimator, GetXNative)(JNIEnv *env, jobject thiz, jlong p)
{
    return ((Fling *)(intptr_t)p)->x;
}

JNIEXPORT jint FN(FlingAnimator, GetYNative)(JNIEnv *env, jobject thiz, jlong p)
{
    return ((Fling *)(intptr_t)p)->y;
}

JNIEXPORT jboolean FN(FlingAnimator, UpdateNative)(JNIEnv *env, jobject thiz, jlong p, jlong t)
{
    Fling *f = (Fling *)(intptr_t)p;
    double s = (t - f->t0) / 1000.0;
    FlingAt(f, s, &f->x, &f->y);
    return s < f->dur;
}

JNIEXPORT jint FN(FlingAnimator, GetFinalXNative)(JNIEnv *env, jobject thiz, jlong p)
{
    int x, y;
    FlingAt((Fling *)(intptr_t)p, 1e9, &x, &y);
    return x;
}

JNIEXPORT jint FN(FlingAnimator, GetFinalYNative)(JNIEnv *env, jobject thiz, jlong p)
{
    int x, y;
    FlingAt((Fling *)(intptr_t)p, 1e9, &x, &y);
    return y;
}

JNIEXPORT jlong FN(FlingAnimator, GetFinalTimeNative)(JNIEnv *env, jobject thiz, jlong p)
{
    Fling *f = (Fling *)(intptr_t)p;
    return f->t0 + (jlong)ceil(f->dur * 1000.0);
}

/* ---------------------------------------------------------------- VelocityTracker2 */

#define VT_MAX 64

typedef struct {
    int n, x0, y0;
    jlong t[VT_MAX];
    int x[VT_MAX], y[VT_MAX];
} Tracker;

JNIEXPORT jlong FN(VelocityTracker2, NewVelocityTracker)(JNIEnv *env, jclass cls)
{
    return (jlong)(intptr_t)calloc(1, sizeof(Tracker));
}

JNIEXPORT void FN(VelocityTracker2, DeleteVelocityTracker)(JNIEnv *env, jclass cls, jlong p)
{
    free((void *)(intptr_t)p);
}

JNIEXPORT void FN(VelocityTracker2, ResetNative)(JNIEnv *env, jobject thiz, jlong p)
{
    ((Tracker *)(intptr_t)p)->n = 0;
}

JNIEXPORT void FN(VelocityTracker2, ResetPosNative)(JNIEnv *env, jobject thiz, jlong p, jint x, jint y)
{
    Tracker *tr = (Tracker *)(intptr_t)p;
    tr->n = 0;
    tr->x0 = x;
    tr->y0 = y;
}

/* Keeps the newest VT_MAX samples. */
JNIEXPORT void FN(VelocityTracker2, AddMovementNative)(JNIEnv *env, jobject thiz, jlong p, jlong t, jint x, jint y)
{
    Tracker *tr = (Tracker *)(intptr_t)p;
    if (tr->n == VT_MAX)
    {
        memmove(tr->t, tr->t + 1, (VT_MAX - 1) * sizeof(jlong));
        memmove(tr->x, tr->x + 1, (VT_MAX - 1) * sizeof(int));
        memmove(tr->y, tr->y + 1, (VT_MAX - 1) * sizeof(int));
        tr->n--;
    }
    tr->t[tr->n] = t;
    tr->x[tr->n] = x;
    tr->y[tr->n] = y;
    tr->n++;
}

/*
 * px/s from the oldest to the newest of the samples within `window` of the newest (times as
 * given, in ms): x in the low 32 bits, y in the high 32 bits, as signed ints.
 */
JNIEXPORT jlong FN(VelocityTracker2, CalcVelocityNative)(JNIEnv *env, jobject thiz, jlong p, jlong window)
{
    Tracker *tr = (Tracker *)(intptr_t)p;
    if (tr->n < 2)
        return 0;
    int last = tr->n - 1, first = last;
    while (first > 0 && tr->t[last] - tr->t[first - 1] <= window)
        first--;
    jlong dt = tr->t[last] - tr->t[first];
    if (dt <= 0)
        return 0;
    return Pack((int)((tr->x[last] - tr->x[first]) * 1000LL / dt), (int)((tr->y[last] - tr->y[first]) * 1000LL / dt));
}
