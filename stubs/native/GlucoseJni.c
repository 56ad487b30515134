/*
 * Stand-in for the native analysis library GlucoseJni (libGlucoseJni.so), which can't be had.
 * It implements the JNI methods of com.dortalor.lhkernel.jni.LHJni that the app calls,
 * with plain image measures computed from the frames handed in. A frame is an
 * org.opencv.core.Mat (8-bit, RGB as PhotoTask decodes it), read through its Java methods
 * rows(), cols(), channels(), depth() and get(int,int,byte[]), so no OpenCV headers are needed.
 * The strip is the bright elongated region of the frame (Otsu threshold, image moments); its
 * control and test lines are the two strongest dips of green along its long axis.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define LHJNI(name) Java_com_dortalor_lhkernel_jni_LHJni_##name

typedef struct { int w, h, ch; unsigned char *px; } Img;
typedef struct { int found, sharp; double cx, cy, deg, len, wid; } Strip;

/* Copies the Mat's pixels; returns 0 (and no buffer) for a null, empty or non-8-bit Mat. */
static int load(JNIEnv *env, jobject mat, Img *im) {
    im->px = NULL;
    if (mat == NULL) return 0;
    jclass c = (*env)->GetObjectClass(env, mat);
    im->h = (*env)->CallIntMethod(env, mat, (*env)->GetMethodID(env, c, "rows", "()I"));
    im->w = (*env)->CallIntMethod(env, mat, (*env)->GetMethodID(env, c, "cols", "()I"));
    im->ch = (*env)->CallIntMethod(env, mat, (*env)->GetMethodID(env, c, "channels", "()I"));
    int depth = (*env)->CallIntMethod(env, mat, (*env)->GetMethodID(env, c, "depth", "()I"));
    if (depth != 0 || im->w <= 0 || im->h <= 0 || im->ch < 1) return 0;
    jsize n = im->w * im->h * im->ch;
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->CallIntMethod(env, mat, (*env)->GetMethodID(env, c, "get", "(II[B)I"), 0, 0, a);
    im->px = malloc(n);
    (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *) im->px);
    (*env)->DeleteLocalRef(env, a);
    (*env)->DeleteLocalRef(env, c);
    return 1;
}

/* Channel k (0 R, 1 G, 2 B) at a point, clamped to the frame; grey frames give the same value. */
static double px(const Img *im, double x, double y, int k) {
    int ix = x < 0 ? 0 : x >= im->w ? im->w - 1 : (int) x;
    int iy = y < 0 ? 0 : y >= im->h ? im->h - 1 : (int) y;
    return im->px[(iy * im->w + ix) * im->ch + (im->ch >= 3 ? k : 0)];
}

static double luma(const Img *im, double x, double y) {
    return 0.299 * px(im, x, y, 0) + 0.587 * px(im, x, y, 1) + 0.114 * px(im, x, y, 2);
}

/* Mean and deviation of luma and the mean R, G, B over a 4-pixel grid. */
static void stats(const Img *im, double *mean, double *sd, double rgb[3]) {
    double s = 0, s2 = 0, n = 0;
    rgb[0] = rgb[1] = rgb[2] = 0;
    for (int y = 0; y < im->h; y += 4)
        for (int x = 0; x < im->w; x += 4) {
            double l = luma(im, x, y);
            s += l; s2 += l * l; n++;
            for (int k = 0; k < 3; k++) rgb[k] += px(im, x, y, k);
        }
    *mean = s / n;
    *sd = sqrt(fmax(0, s2 / n - *mean * *mean));
    for (int k = 0; k < 3; k++) rgb[k] /= n;
}

/* Share of luma steps above 20 between pixels 2 apart, inside the centred box of the given share. */
static double sharpness(const Img *im, double share) {
    int x0 = im->w * (1 - share) / 2, y0 = im->h * (1 - share) / 2;
    double s = 0, n = 0;
    for (int y = y0; y < im->h - y0; y += 2)
        for (int x = x0; x + 2 < im->w - x0; x += 2) {
            s += fabs(luma(im, x + 2, y) - luma(im, x, y)) > 20; n++;
        }
    return n > 0 ? s / n : 0;
}

/* The strip: pixels above the Otsu threshold of luma, if they form one clear elongated region. */
static Strip find_strip(const Img *im) {
    Strip st = {0};
    double hist[256] = {0}, n = 0, sum = 0;
    for (int y = 0; y < im->h; y += 2)
        for (int x = 0; x < im->w; x += 2) { hist[(int) luma(im, x, y)]++; n++; }
    for (int i = 0; i < 256; i++) sum += i * hist[i];
    double w0 = 0, s0 = 0, best = -1, m0 = 0, m1 = 0;
    int t = 0;
    for (int i = 0; i < 255; i++) {
        w0 += hist[i]; s0 += i * hist[i];
        if (w0 == 0 || w0 == n) continue;
        double a = s0 / w0, b = (sum - s0) / (n - w0), v = w0 * (n - w0) * (a - b) * (a - b);
        if (v > best) { best = v; t = i; m0 = a; m1 = b; }
    }
    if (m1 - m0 < 40) return st;
    double c = 0, sx = 0, sy = 0, sxx = 0, syy = 0, sxy = 0, edge = 0, ne = 0;
    for (int y = 2; y < im->h; y += 2)
        for (int x = 2; x < im->w; x += 2) {
            double l = luma(im, x, y);
            if ((int) l <= t) continue;
            c++; sx += x; sy += y; sxx += (double) x * x; syy += (double) y * y; sxy += (double) x * y;
            double dx = l - luma(im, x - 2, y), dy = l - luma(im, x, y - 2);
            if ((int) luma(im, x - 2, y) <= t || (int) luma(im, x, y - 2) <= t) { edge += fmax(dx, dy); ne++; }
        }
    if (c < 0.005 * n || c > 0.5 * n) return st;
    st.cx = sx / c; st.cy = sy / c;
    double a = sxx / c - st.cx * st.cx, b = syy / c - st.cy * st.cy, d = sxy / c - st.cx * st.cy;
    double r = sqrt((a - b) * (a - b) / 4 + d * d), l1 = (a + b) / 2 + r, l2 = (a + b) / 2 - r;
    if (l2 <= 0 || l1 < 4 * l2) return st;
    st.len = sqrt(12 * l1); st.wid = sqrt(12 * l2);
    st.deg = 0.5 * atan2(2 * d, a - b) * 180 / M_PI;
    st.sharp = ne > 0 && edge / ne > 0.35 * (m1 - m0);
    st.found = 1;
    return st;
}

/* Darkness of the control and test lines (background green minus line green) along the strip,
 * sampled over the middle 90 % of its length and half of its width. */
static int line_strengths(const Img *im, Strip st, double *control, double *test) {
    int n = (int) (0.9 * st.len);
    if (n < 20) return 0;
    double ux = cos(st.deg * M_PI / 180), uy = sin(st.deg * M_PI / 180), *g = calloc(n, sizeof(double));
    double *sorted = calloc(n, sizeof(double));
    for (int i = 0; i < n; i++) {
        double t = i - n / 2.0, s = 0;
        for (int j = -2; j <= 2; j++) {
            double v = j * st.wid / 8;
            s += px(im, st.cx + t * ux - v * uy, st.cy + t * uy + v * ux, 1);
        }
        g[i] = s / 5;
    }
    memcpy(sorted, g, n * sizeof(double));
    for (int i = 1; i < n; i++)
        for (int j = i; j > 0 && sorted[j - 1] > sorted[j]; j--) { double x = sorted[j]; sorted[j] = sorted[j - 1]; sorted[j - 1] = x; }
    double bg = sorted[n / 2];
    int a = 0, b = -1;
    for (int i = 0; i < n; i++) if (g[i] < g[a]) a = i;
    for (int i = 0; i < n; i++)
        if (abs(i - a) > n / 10 && (b < 0 || g[i] < g[b])) b = i;
    /* The strip lies with its control end toward +x (the axis always points that way). */
    int ic = b > a ? b : a, it = b > a ? a : b;
    *control = fmax(0, bg - g[ic]);
    *test = it < 0 ? 0 : fmax(0, bg - g[it]);
    free(g); free(sorted);
    return 1;
}

static jobject new_map(JNIEnv *env) {
    jclass c = (*env)->FindClass(env, "java/util/HashMap");
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
}

static void put(JNIEnv *env, jobject map, const char *key, double value) {
    jclass mc = (*env)->GetObjectClass(env, map), dc = (*env)->FindClass(env, "java/lang/Double");
    jobject v = (*env)->NewObject(env, dc, (*env)->GetMethodID(env, dc, "<init>", "(D)V"), value);
    jstring k = (*env)->NewStringUTF(env, key);
    (*env)->CallObjectMethod(env, map, (*env)->GetMethodID(env, mc,
            "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"), k, v);
    (*env)->DeleteLocalRef(env, k);
    (*env)->DeleteLocalRef(env, v);
    (*env)->DeleteLocalRef(env, mc);
    (*env)->DeleteLocalRef(env, dc);
}

/* A number from the history map (strings or numbers); 0 when absent or unreadable. */
static double get(JNIEnv *env, jobject map, const char *key) {
    if (map == NULL) return 0;
    jclass mc = (*env)->GetObjectClass(env, map);
    jstring k = (*env)->NewStringUTF(env, key);
    jobject v = (*env)->CallObjectMethod(env, map, (*env)->GetMethodID(env, mc,
            "get", "(Ljava/lang/Object;)Ljava/lang/Object;"), k);
    if (v == NULL) return 0;
    jstring s = (*env)->CallObjectMethod(env, v, (*env)->GetMethodID(env,
            (*env)->GetObjectClass(env, v), "toString", "()Ljava/lang/String;"));
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    double d = atof(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return d;
}

JNIEXPORT jstring JNICALL LHJNI(LHGetVersion)(JNIEnv *env, jclass cls, jstring what, jstring part) {
    const char *w = what ? (*env)->GetStringUTFChars(env, what, NULL) : "";
    const char *p = part ? (*env)->GetStringUTFChars(env, part, NULL) : "";
    char out[96];
    if (strcmp(w, "Date") == 0) snprintf(out, sizeof out, "%s", __DATE__);
    else if (strcmp(w, "Designer") == 0) snprintf(out, sizeof out, "GlucoseJni stand-in");
    else snprintf(out, sizeof out, "stand-in 1.0 (%s)", p);
    if (what) (*env)->ReleaseStringUTFChars(env, what, w);
    if (part) (*env)->ReleaseStringUTFChars(env, part, p);
    return (*env)->NewStringUTF(env, out);
}

/* Mean G ratio of test to control line over the five frames; status from the ratio and history. */
JNIEXPORT jobject JNICALL LHJNI(LHGetValue)(JNIEnv *env, jclass cls, jobject f0, jobject f1,
        jobject f2, jobject f3, jobject f4, jfloat t0, jfloat t1, jfloat t2, jdouble now,
        jobject history, jstring resolution) {
    jobject frames[5] = {f0, f1, f2, f3, f4};
    double ratio = 0;
    int valid = 0;
    for (int i = 0; i < 5; i++) {
        Img im;
        double c, t;
        if (!load(env, frames[i], &im)) continue;
        Strip st = find_strip(&im);
        if (st.found && line_strengths(&im, st, &c, &t) && c >= 10) { ratio += t / c; valid++; }
        free(im.px);
    }
    ratio = valid >= 3 ? ratio / valid : 0;
    int real = valid < 3 ? 0 : ratio < 0.5 ? 1 : ratio < 1.0 ? 2 : 3;
    double count = get(env, history, "testCount"), highCheck = get(env, history, "firstHighCheck");
    double highTime = get(env, history, "firstHighTime"), peakCheck = get(env, history, "firstPeakCheck");
    double peakTime = get(env, history, "firstPeakTime");
    if (real > 0) count++;
    if (real >= 2 && highCheck == 0) { highCheck = 1; highTime = now; }
    if (real == 3 && peakCheck == 0) { peakCheck = 1; peakTime = now; }
    /* A high reading within two days of the first peak still counts as the surge. */
    int modify = real == 2 && peakCheck == 1 && now - peakTime < 48 * 3600 ? 3 : real;
    jobject map = new_map(env);
    put(env, map, "testCount", count);
    put(env, map, "realStatus", real);
    put(env, map, "modifyStatus", modify);
    put(env, map, "firstHighCheck", highCheck);
    put(env, map, "firstHighTime", highTime);
    put(env, map, "firstPeakCheck", peakCheck);
    put(env, map, "firstPeakTime", peakTime);
    put(env, map, "G_RATIO_V", ratio);
    return map;
}

/* Correlated colour temperature (K) of the mean colour, by McCamy's formula. */
JNIEXPORT jint JNICALL LHJNI(WithFilterIxTempEvaluationV5)(JNIEnv *env, jclass cls, jobject mat, jboolean lh) {
    Img im;
    double mean, sd, rgb[3], lin[3];
    if (!load(env, mat, &im)) return 0;
    stats(&im, &mean, &sd, rgb);
    free(im.px);
    for (int k = 0; k < 3; k++) {
        double v = rgb[k] / 255;
        lin[k] = v <= 0.04045 ? v / 12.92 : pow((v + 0.055) / 1.055, 2.4);
    }
    double X = 0.4124 * lin[0] + 0.3576 * lin[1] + 0.1805 * lin[2];
    double Y = 0.2126 * lin[0] + 0.7152 * lin[1] + 0.0722 * lin[2];
    double Z = 0.0193 * lin[0] + 0.1192 * lin[1] + 0.9505 * lin[2];
    if (X + Y + Z <= 0) return 0;
    double x = X / (X + Y + Z), y = Y / (X + Y + Z), n = (x - 0.3320) / (0.1858 - y);
    return (jint) (449 * n * n * n + 3525 * n * n + 6823.3 * n + 5520.33);
}

/* The strip centre as "x,y"; "0,0" when no strip is found. */
JNIEXPORT jstring JNICALL LHJNI(GetImagePoint)(JNIEnv *env, jclass cls, jobject mat, jboolean lh, jstring dir, jboolean t) {
    Img im;
    Strip st = {0};
    char out[32];
    if (load(env, mat, &im)) { st = find_strip(&im); free(im.px); }
    snprintf(out, sizeof out, "%d,%d", st.found ? (int) st.cx : 0, st.found ? (int) st.cy : 0);
    return (*env)->NewStringUTF(env, out);
}

/* A clear lens shows sharp edges: over 0.05 % of steps in the given share of the frame are large. */
static jboolean lens_clear(JNIEnv *env, jobject mat, double span) {
    Img im;
    if (!load(env, mat, &im)) return JNI_FALSE;
    double s = sharpness(&im, span);
    free(im.px);
    return s > 0.0005;
}

/* Over the centre of the frame. */
JNIEXPORT jboolean JNICALL LHJNI(IsLensClear)(JNIEnv *env, jclass cls, jobject mat, jboolean lh) {
    return lens_clear(env, mat, 0.5);
}

/* As IsLensClear, over the whole frame, before a strip is in place. */
JNIEXPORT jboolean JNICALL LHJNI(IsLensClearBefore)(JNIEnv *env, jclass cls, jobject mat, jboolean lh) {
    return lens_clear(env, mat, 1.0);
}

/* A finger over the lens gives a uniform frame that is dark or lit red through the skin. */
JNIEXPORT jboolean JNICALL LHJNI(LHCheckFinger)(JNIEnv *env, jclass cls, jobject mat) {
    Img im;
    double mean, sd, rgb[3];
    if (!load(env, mat, &im)) return JNI_FALSE;
    stats(&im, &mean, &sd, rgb);
    free(im.px);
    return sd < 18 && (mean < 70 || rgb[0] > 1.4 * rgb[1]);
}

/* A used strip shows red-purple line colour: more than 0.05 % of pixels with R well above G. */
JNIEXPORT jboolean JNICALL LHJNI(chekcUsedStrip)(JNIEnv *env, jclass cls, jobject mat, jboolean lh) {
    Img im;
    double n = 0, red = 0;
    if (!load(env, mat, &im)) return JNI_FALSE;
    for (int y = 0; y < im.h; y += 2)
        for (int x = 0; x < im.w; x += 2) {
            n++;
            if (px(&im, x, y, 0) > 60 && px(&im, x, y, 0) > px(&im, x, y, 1) + 35) red++;
        }
    free(im.px);
    return red > 0.0005 * n;
}

/* Bar code: the number of dark bars (runs of 3+ pixels below the row mean) on the middle row. */
JNIEXPORT jint JNICALL LHJNI(ImageCode)(JNIEnv *env, jclass cls, jobject mat, jstring dir, jboolean lh) {
    Img im;
    if (!load(env, mat, &im)) return 0;
    int y = im.h / 2, bars = 0, run = 0;
    double mean = 0;
    for (int x = 0; x < im.w; x++) mean += luma(&im, x, y) / im.w;
    for (int x = 0; x <= im.w; x++) {
        if (x < im.w && luma(&im, x, y) < mean) { run++; continue; }
        if (run >= 3) bars++;
        run = 0;
    }
    free(im.px);
    return bars % 100;
}

/* Strip centre and tilt in frame pixels. X and Y are -8 when the frame shows no strip (the kernel
 * counts these toward its stuck-strip error) and -1 when the frame can't be read (skipped). */
JNIEXPORT jobject JNICALL LHJNI(GetLHCenter)(JNIEnv *env, jclass cls, jobject mat, jobject context) {
    Img im;
    Strip st = {0};
    int loaded = load(env, mat, &im);
    if (loaded) { st = find_strip(&im); free(im.px); }
    double none = loaded ? -8 : -1;
    jobject map = new_map(env);
    put(env, map, "Middle_X", st.found ? st.cx : none);
    put(env, map, "Middle_Y", st.found ? st.cy : none);
    put(env, map, "Degree", st.found ? st.deg : 0);
    put(env, map, "Show_AR_Square", st.sharp);
    return map;
}
