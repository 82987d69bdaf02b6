/* Stand-in for libFPhi.Extractor.so, the native face engine behind com.zaldedor.sdk (which can't be had).
 * A plain engine, no face matcher is rebuilt: every answer is computed from the frame it is given.
 * Luma is read in the frame's own format (a short buffer throws ImagingException InvalidImage, an
 * unknown format InvalidImageFormat); the face box is a centred square of half the short side with
 * the eyes at fixed fractions of it; a flat frame has no face (FaceNotFound); yaw, pitch and scores
 * come from brightness differences; a stream counts its valid samples up to a template, which is
 * the mean face grid of its samples plus their SHA-256 digest and the user tags; tokens are
 * SHA-256 digests of their input; stabilisation compares a coarse grid with the previous frame.
 * Only the native methods that the face widget reaches are here (JNI binds each at its first call). */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include "com_zaldedor_sdk_extractor_Extractor.h"
#include "com_zaldedor_sdk_extractor_ExtractionOptions.h"
#include "com_zaldedor_sdk_extractor_ExtractionResult.h"
#include "com_zaldedor_sdk_extractor_TemplateInfo.h"

#define SAMPLES 3         /* valid samples a stream needs for its template */
#define GRID 16           /* face grid: GRID x GRID cell means */
#define FLAT 4.0f         /* luma standard deviation under which a frame is flat */
#define MOVED 8           /* mean coarse-grid change (luma levels) that counts as movement */
#define STILL 3           /* still frames that end stabilisation */

/* ---- handles: every object starts with a link in the list of live ones ---- */
typedef struct Obj { struct Obj *next; } Obj;
static Obj *live;
static pthread_mutex_t reg = PTHREAD_MUTEX_INITIALIZER;

static void *make(size_t n)
{
    Obj *o = calloc(1, n);
    pthread_mutex_lock(&reg);
    o->next = live;
    live = o;
    pthread_mutex_unlock(&reg);
    return o;
}

/* Unlinks a handle for its destroy; one that is not live was released twice (or never made here). */
static void *release_handle(JNIEnv *env, jlong h)
{
    Obj **p, *o = (Obj *)(intptr_t)h;
    int found;
    if (!o) return NULL;
    pthread_mutex_lock(&reg);
    for (p = &live; *p && *p != o; p = &(*p)->next);
    if ((found = *p != NULL)) *p = o->next;
    pthread_mutex_unlock(&reg);
    if (!found) (*env)->FatalError(env, "FPhi.Extractor: a handle was released twice");
    return o;
}

static void throw_code(JNIEnv *env, const char *cls, int code)
{
    jclass c = (*env)->FindClass(env, cls);
    if (!c) return;
    jobject e = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(I)V"), code);
    if (e) (*env)->Throw(env, (jthrowable)e);
}
#define IMAGING "com/zaldedor/sdk/imaging/ImagingException"
#define EXTRACTOR "com/zaldedor/sdk/extractor/ExtractorException"

static jobject wrap(JNIEnv *env, const char *cls, void *h)
{
    jclass c = (*env)->FindClass(env, cls);
    return c ? (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(J)V"), (jlong)(intptr_t)h) : NULL;
}

static jbyteArray bytes(JNIEnv *env, const void *p, jsize n)
{
    if (!p) return NULL;
    jbyteArray a = (*env)->NewByteArray(env, n);
    if (a) (*env)->SetByteArrayRegion(env, a, 0, n, p);
    return a;
}

static void *dup_bytes(JNIEnv *env, jbyteArray a, jsize *n)
{
    void *p = NULL;
    *n = a ? (*env)->GetArrayLength(env, a) : 0;
    if (a && (p = malloc(*n ? *n : 1))) (*env)->GetByteArrayRegion(env, a, 0, *n, p);
    return p;
}

/* ---- SHA-256 (FIPS 180-4) ---- */
typedef struct { uint32_t h[8]; uint64_t n; uint8_t b[64]; } Sha;
static const uint32_t K[64] = {
    0x428a2f98,0x71374491,0xb5c0fbcf,0xe9b5dba5,0x3956c25b,0x59f111f1,0x923f82a4,0xab1c5ed5,0xd807aa98,0x12835b01,0x243185be,0x550c7dc3,0x72be5d74,0x80deb1fe,0x9bdc06a7,0xc19bf174,
    0xe49b69c1,0xefbe4786,0x0fc19dc6,0x240ca1cc,0x2de92c6f,0x4a7484aa,0x5cb0a9dc,0x76f988da,0x983e5152,0xa831c66d,0xb00327c8,0xbf597fc7,0xc6e00bf3,0xd5a79147,0x06ca6351,0x14292967,
    0x27b70a85,0x2e1b2138,0x4d2c6dfc,0x53380d13,0x650a7354,0x766a0abb,0x81c2c92e,0x92722c85,0xa2bfe8a1,0xa81a664b,0xc24b8b70,0xc76c51a3,0xd192e819,0xd6990624,0xf40e3585,0x106aa070,
    0x19a4c116,0x1e376c08,0x2748774c,0x34b0bcb5,0x391c0cb3,0x4ed8aa4a,0x5b9cca4f,0x682e6ff3,0x748f82ee,0x78a5636f,0x84c87814,0x8cc70208,0x90befffa,0xa4506ceb,0xbef9a3f7,0xc67178f2};
#define ROR(x, n) ((x) >> (n) | (x) << (32 - (n)))

static void sha_init(Sha *s)
{
    static const uint32_t h0[8] = {0x6a09e667,0xbb67ae85,0x3c6ef372,0xa54ff53a,0x510e527f,0x9b05688c,0x1f83d9ab,0x5be0cd19};
    memcpy(s->h, h0, sizeof h0);
    s->n = 0;
}

static void sha_block(Sha *s)
{
    uint32_t w[64], v[8], t1, t2;
    int i;
    for (i = 0; i < 16; i++) w[i] = (uint32_t)s->b[4*i] << 24 | s->b[4*i+1] << 16 | s->b[4*i+2] << 8 | s->b[4*i+3];
    for (; i < 64; i++)
        w[i] = w[i-16] + (ROR(w[i-15], 7) ^ ROR(w[i-15], 18) ^ w[i-15] >> 3) + w[i-7] + (ROR(w[i-2], 17) ^ ROR(w[i-2], 19) ^ w[i-2] >> 10);
    memcpy(v, s->h, sizeof v);
    for (i = 0; i < 64; i++) {
        t1 = v[7] + (ROR(v[4], 6) ^ ROR(v[4], 11) ^ ROR(v[4], 25)) + ((v[4] & v[5]) ^ (~v[4] & v[6])) + K[i] + w[i];
        t2 = (ROR(v[0], 2) ^ ROR(v[0], 13) ^ ROR(v[0], 22)) + ((v[0] & v[1]) ^ (v[0] & v[2]) ^ (v[1] & v[2]));
        memmove(v + 1, v, 7 * sizeof *v);
        v[4] += t1;
        v[0] = t1 + t2;
    }
    for (i = 0; i < 8; i++) s->h[i] += v[i];
}

static void sha_add(Sha *s, const void *p, size_t n)
{
    const uint8_t *q = p;
    while (n--) {
        s->b[s->n++ % 64] = *q++;
        if (s->n % 64 == 0) sha_block(s);
    }
}

static void sha_end(Sha s, uint8_t out[32])
{
    uint64_t bits = s.n * 8;
    int i;
    sha_add(&s, "\x80", 1);
    while (s.n % 64 != 56) sha_add(&s, "", 1);
    for (i = 7; i >= 0; i--) { uint8_t c = (uint8_t)(bits >> 8 * i); sha_add(&s, &c, 1); }
    for (i = 0; i < 32; i++) out[i] = (uint8_t)(s.h[i / 4] >> (24 - 8 * (i % 4)));
}

/* ---- objects ---- */
typedef struct { Obj o; jfloat glasses, score; } TInfo;

typedef struct {
    Obj o;
    jint mode, tag, precision, raw, iqf, pqf, roi[4];
    jboolean smartMinIOD, smartROI, rawCompressed, frontal, hasROI;
    jbyte *tags;
    jsize ntags;
} Opts;

typedef struct {
    Obj o;
    jint face[4], eyes[4], finalDiag, sampleDiag, valid, stab, scoreDiag;
    jboolean found;
    jfloat yaw, pitch, score;
    TInfo info;
    jbyte *tpl, *raw;
    jsize ntpl, nraw;
} Result;

typedef struct {
    Obj o;
    pthread_mutex_t mu;
    int streaming, samples, havePrev, still;
    float scoreSum, glassesSum;
    uint32_t sum[GRID * GRID];
    Sha sha;
    uint8_t prev[64];
    jbyte *tags, *tpl;
    jsize ntags, ntpl;
} Extractor;

/* One frame, read into luma statistics. */
typedef struct {
    int face[4], eyes[4], found;
    float yaw, pitch, score, glasses;
    uint8_t grid[GRID * GRID], coarse[64];
} Frame;

/* bytes per pixel and R, G, B offsets for each ImageFormat code (1..8); NV21 (5) reads its Y plane */
static const signed char FMT[9][4] = {{0}, {1,0,0,0}, {3,0,1,2}, {3,2,1,0}, {4,1,2,3}, {1,0,0,0}, {4,3,2,1}, {4,2,1,0}, {4,0,1,2}};

static int luma(const uint8_t *p, const signed char *f, int row, int x, int y)
{
    const uint8_t *q = p + (size_t)y * row + (size_t)x * f[0];
    return f[0] == 1 ? q[0] : (77 * q[f[1]] + 150 * q[f[2]] + 29 * q[f[3]]) >> 8;
}

/* Reads a frame; returns 0 with an ImagingException pending when the frame can't be read. */
static int analyse(JNIEnv *env, jint fmt, jbyteArray arr, jint w, jint h, jint stride, Frame *fr)
{
    if (fmt < 1 || fmt > 8) { throw_code(env, IMAGING, 10002); return 0; }
    const signed char *f = FMT[fmt];
    jsize len = (*env)->GetArrayLength(env, arr);
    int64_t row = (int64_t)w * f[0], need;
    if (fmt != 5 && stride > row) row = stride;
    need = fmt == 5 ? (int64_t)w * h + 2 * (int64_t)((w + 1) / 2) * ((h + 1) / 2) : (int64_t)(h - 1) * row + (int64_t)w * f[0];
    if (w <= 0 || h <= 0 || len < need) { throw_code(env, IMAGING, 10001); return 0; }

    uint8_t *p = (*env)->GetPrimitiveArrayCritical(env, arr, NULL);
    if (!p) return 0;
    double s = 0, ss = 0, cell[64] = {0}, g[GRID * GRID] = {0};
    int x, y, i, side = (w < h ? w : h) / 2, fx = (w - side) / 2, fy = (h - side) / 2;
    for (y = 0; y < h; y++)
        for (x = 0; x < w; x++) {
            int v = luma(p, f, (int)row, x, y);
            s += v;
            ss += (double)v * v;
            cell[(y * 8 / h) * 8 + x * 8 / w] += v;
            if (side >= GRID && x >= fx && x < fx + side && y >= fy && y < fy + side)
                g[((y - fy) * GRID / side) * GRID + (x - fx) * GRID / side] += v;
        }
    (*env)->ReleasePrimitiveArrayCritical(env, arr, p, JNI_ABORT);

    double n = (double)w * h, mean = s / n, sd = sqrt(fmax(ss / n - mean * mean, 0));
    for (i = 0; i < 64; i++) {
        double c = (double)((i / 8 + 1) * h / 8 - (i / 8) * h / 8) * ((i % 8 + 1) * w / 8 - (i % 8) * w / 8);
        fr->coarse[i] = (uint8_t)(c > 0 ? cell[i] / c : mean);
    }
    memset(fr->face, 0, sizeof fr->face);
    memset(fr->eyes, 0, sizeof fr->eyes);
    fr->found = side >= GRID && sd >= FLAT;
    fr->yaw = fr->pitch = fr->score = fr->glasses = 0;
    memset(fr->grid, 0, sizeof fr->grid);
    if (!fr->found) return 1;

    double fm = 0, fs = 0, left = 0, right = 0, top = 0, bottom = 0, band = 0;
    for (i = 0; i < GRID * GRID; i++) {
        int cy = i / GRID, cx = i % GRID;
        double c = (double)((cy + 1) * side / GRID - cy * side / GRID) * ((cx + 1) * side / GRID - cx * side / GRID);
        double v = g[i] / c;
        fr->grid[i] = (uint8_t)v;
        fm += v;
        fs += v * v;
        if (cx < GRID / 2) left += v; else right += v;
        if (cy < GRID / 2) top += v; else bottom += v;
        if (cy >= GRID * 3 / 10 && cy < GRID / 2) band += v;
    }
    fm /= GRID * GRID;
    band /= GRID * (GRID / 2 - GRID * 3 / 10);
    fr->face[0] = fx; fr->face[1] = fy; fr->face[2] = side; fr->face[3] = side;
    fr->eyes[0] = fx + side * 3 / 10; fr->eyes[1] = fy + side * 2 / 5;
    fr->eyes[2] = fx + side * 7 / 10; fr->eyes[3] = fy + side * 2 / 5;
    fr->yaw = (float)(30 * (right - left) / (right + left + 1));
    fr->pitch = (float)(30 * (top - bottom) / (top + bottom + 1));
    fr->score = (float)fmin(sqrt(fmax(fs / (GRID * GRID) - fm * fm, 0)) / 50, 1);
    fr->glasses = (float)fmin(fmax(2 * (fm - band) / (fm + 1), 0), 1);
    return 1;
}

static Result *result_from(Frame *fr)
{
    Result *r = make(sizeof *r);
    r->found = (jboolean)fr->found;
    r->sampleDiag = fr->found ? 0 : 1; /* Ok or FaceNotFound */
    memcpy(r->face, fr->face, sizeof r->face);
    memcpy(r->eyes, fr->eyes, sizeof r->eyes);
    r->yaw = fr->yaw;
    r->pitch = fr->pitch;
    r->score = fr->score;
    r->scoreDiag = (jint)lroundf(fr->score * 100);
    r->info.glasses = fr->glasses;
    r->info.score = fr->score;
    if (fr->found) {
        r->raw = malloc(sizeof fr->grid);
        memcpy(r->raw, fr->grid, r->nraw = sizeof fr->grid);
    }
    return r;
}

/* ---- Extractor ---- */
#define EX ((Extractor *)(intptr_t)ptr)

static void stream_reset(Extractor *e)
{
    e->streaming = e->samples = 0;
    e->scoreSum = e->glassesSum = 0;
    memset(e->sum, 0, sizeof e->sum);
    sha_init(&e->sha);
    free(e->tpl);
    free(e->tags);
    e->tpl = e->tags = NULL;
    e->ntpl = e->ntags = 0;
}

JNIEXPORT jlong JNICALL Java_com_zaldedor_sdk_extractor_Extractor_nCreate(JNIEnv *env, jobject self)
{
    Extractor *e = make(sizeof *e);
    pthread_mutex_init(&e->mu, NULL);
    stream_reset(e);
    return (jlong)(intptr_t)e;
}

JNIEXPORT void JNICALL Java_com_zaldedor_sdk_extractor_Extractor_nDestroy(JNIEnv *env, jobject self, jlong ptr)
{
    Extractor *e = release_handle(env, ptr);
    if (!e) return;
    stream_reset(e);
    pthread_mutex_destroy(&e->mu);
    free(e);
}

JNIEXPORT void JNICALL Java_com_zaldedor_sdk_extractor_Extractor_nStopStreamExtraction(JNIEnv *env, jobject self, jlong ptr)
{
    pthread_mutex_lock(&EX->mu);
    stream_reset(EX);
    pthread_mutex_unlock(&EX->mu);
}

JNIEXPORT void JNICALL Java_com_zaldedor_sdk_extractor_Extractor_nInitStreamExtractionSmartWithExtractionOptions(JNIEnv *env, jobject self, jlong ptr, jlong options)
{
    Extractor *e = EX;
    Opts *o = (Opts *)(intptr_t)options;
    pthread_mutex_lock(&e->mu);
    if (e->streaming) throw_code(env, EXTRACTOR, 10105); /* ExtractionProcessInProgress */
    else {
        stream_reset(e);
        e->streaming = 1;
        if (o->tags) memcpy(e->tags = malloc(o->ntags ? o->ntags : 1), o->tags, e->ntags = o->ntags);
    }
    pthread_mutex_unlock(&e->mu);
}

JNIEXPORT jobject JNICALL Java_com_zaldedor_sdk_extractor_Extractor_nExtractNextSmart(JNIEnv *env, jobject self, jlong ptr, jint fmt, jbyteArray img, jint w, jint h, jint stride)
{
    Extractor *e = EX;
    Frame fr;
    Result *r = NULL;
    int i;
    pthread_mutex_lock(&e->mu);
    if (!e->streaming) throw_code(env, EXTRACTOR, 10104); /* ExtractionProcessNotStarted */
    else if (analyse(env, fmt, img, w, h, stride, &fr)) {
        if (fr.found && e->samples < SAMPLES) {
            e->samples++;
            for (i = 0; i < GRID * GRID; i++) e->sum[i] += fr.grid[i];
            sha_add(&e->sha, fr.grid, sizeof fr.grid);
            e->scoreSum += fr.score;
            e->glassesSum += fr.glasses;
            if (e->samples == SAMPLES) {
                e->tpl = malloc(e->ntpl = GRID * GRID + 32 + e->ntags);
                for (i = 0; i < GRID * GRID; i++) e->tpl[i] = (jbyte)(e->sum[i] / SAMPLES);
                sha_end(e->sha, (uint8_t *)e->tpl + GRID * GRID);
                if (e->ntags) memcpy(e->tpl + GRID * GRID + 32, e->tags, e->ntags);
            }
        }
        r = result_from(&fr);
        r->finalDiag = e->samples == 0 ? 0 : e->samples < SAMPLES ? 1 : 2;
        r->valid = e->samples;
        if (e->samples) {
            r->info.score = e->scoreSum / e->samples;
            r->info.glasses = e->glassesSum / e->samples;
        }
        if (e->tpl) memcpy(r->tpl = malloc(e->ntpl), e->tpl, r->ntpl = e->ntpl);
    }
    pthread_mutex_unlock(&e->mu);
    return r ? wrap(env, "com/zaldedor/sdk/extractor/ExtractionResult", r) : NULL;
}

JNIEXPORT void JNICALL Java_com_zaldedor_sdk_extractor_Extractor_nInitLivenessHMCCStabilizationWithExtractionOptions(JNIEnv *env, jobject self, jlong ptr, jlong options)
{
    pthread_mutex_lock(&EX->mu);
    EX->havePrev = EX->still = 0;
    pthread_mutex_unlock(&EX->mu);
}

/* Status codes (their texts in evdanix/Drawer): 0 none, 1 ok, 2 not stabilized, 6 too much
 * movement, 9/10 turned left/right, 11/12 down/up, 17 ok with glasses. */
JNIEXPORT jobject JNICALL Java_com_zaldedor_sdk_extractor_Extractor_nNextLivenessHMCCStabilization(JNIEnv *env, jobject self, jlong ptr, jint fmt, jbyteArray img, jint w, jint h, jint positionX, jint positionY)
{
    Extractor *e = EX;
    Frame fr;
    Result *r = NULL;
    int i, diff = 0;
    pthread_mutex_lock(&e->mu);
    if (analyse(env, fmt, img, w, h, 0, &fr)) {
        r = result_from(&fr);
        for (i = 0; i < 64 && e->havePrev; i++) diff += abs(fr.coarse[i] - e->prev[i]);
        diff /= 64;
        if (!fr.found || !e->havePrev || diff > MOVED) {
            r->stab = !fr.found ? 0 : e->havePrev ? 6 : 2;
            e->still = 0;
        } else if (fabsf(fr.yaw) > 20 || fabsf(fr.pitch) > 20) {
            r->stab = fabsf(fr.yaw) > 20 ? (fr.yaw > 0 ? 10 : 9) : (fr.pitch > 0 ? 12 : 11);
            e->still = 0;
        } else
            r->stab = ++e->still >= STILL ? (fr.glasses > 0.5f ? 17 : 1) : 2;
        memcpy(e->prev, fr.coarse, sizeof e->prev);
        e->havePrev = 1;
    }
    pthread_mutex_unlock(&e->mu);
    return r ? wrap(env, "com/zaldedor/sdk/extractor/ExtractionResult", r) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_com_zaldedor_sdk_extractor_Extractor_nTokenize(JNIEnv *env, jobject self, jlong ptr, jbyteArray tpl)
{
    Sha s;
    uint8_t out[32];
    jsize n;
    void *p = dup_bytes(env, tpl, &n);
    sha_init(&s);
    sha_add(&s, p, n);
    sha_end(s, out);
    free(p);
    return bytes(env, out, sizeof out);
}

/* ---- ExtractionResult ---- */
#define RS ((Result *)(intptr_t)srcNative)
#define RN ((Result *)(intptr_t)nativeObject)

JNIEXPORT void JNICALL Java_com_zaldedor_sdk_extractor_ExtractionResult_nDestroy(JNIEnv *env, jobject self, jlong srcNative)
{
    Result *r = release_handle(env, srcNative);
    if (!r) return;
    free(r->tpl);
    free(r->raw);
    free(r);
}

static jobject point(JNIEnv *env, Result *r, int i)
{
    jclass c = (*env)->FindClass(env, "com/zaldedor/sdk/imaging/Point");
    if (!r->found || !c) return NULL;
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(FF)V"), (jfloat)r->eyes[i], (jfloat)r->eyes[i + 1]);
}

static jobject rectangle(JNIEnv *env, const jint *v)
{
    jclass c = (*env)->FindClass(env, "com/zaldedor/sdk/imaging/Rectangle");
    return c ? (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(IIII)V"), v[0], v[1], v[2], v[3]) : NULL;
}

JNIEXPORT jobject JNICALL Java_com_zaldedor_sdk_extractor_ExtractionResult_nGetFace(JNIEnv *env, jobject self, jlong srcNative)
{
    return RS->found ? rectangle(env, RS->face) : NULL;
}

JNIEXPORT jobject JNICALL Java_com_zaldedor_sdk_extractor_ExtractionResult_nGetLeftEye(JNIEnv *env, jobject self, jlong srcNative)
{
    return point(env, RS, 0);
}

JNIEXPORT jobject JNICALL Java_com_zaldedor_sdk_extractor_ExtractionResult_nGetRightEye(JNIEnv *env, jobject self, jlong srcNative)
{
    return point(env, RS, 2);
}

JNIEXPORT jbyteArray JNICALL Java_com_zaldedor_sdk_extractor_ExtractionResult_nGetTemplate(JNIEnv *env, jobject self, jlong srcNative)
{
    return bytes(env, RS->tpl, RS->ntpl);
}

JNIEXPORT jbyteArray JNICALL Java_com_zaldedor_sdk_extractor_ExtractionResult_nGetTemplateRaw(JNIEnv *env, jobject self, jlong nativeObject)
{
    return bytes(env, RN->raw, RN->nraw);
}

/* A separate copy: the TemplateInfo wrapper owns and destroys its own handle. */
JNIEXPORT jobject JNICALL Java_com_zaldedor_sdk_extractor_ExtractionResult_nGetTemplateInfo(JNIEnv *env, jobject self, jlong nativeObject)
{
    TInfo *t = make(sizeof *t);
    t->glasses = RN->info.glasses;
    t->score = RN->info.score;
    return wrap(env, "com/zaldedor/sdk/extractor/TemplateInfo", t);
}

#define RGET(jt, name, arg, field) \
    JNIEXPORT jt JNICALL Java_com_zaldedor_sdk_extractor_ExtractionResult_nGet##name(JNIEnv *env, jobject self, jlong arg) \
    { return ((Result *)(intptr_t)arg)->field; }
RGET(jboolean, FaceAvailable, srcNative, found)
RGET(jint, FinalDiagnostic, srcNative, finalDiag)
RGET(jint, SampleDiagnostic, srcNative, sampleDiag)
RGET(jint, ValidPatterns, srcNative, valid)
RGET(jint, FaceStabilizedStatus, nativeObject, stab)
RGET(jfloat, Yaw, nativeObject, yaw)
RGET(jfloat, Pitch, nativeObject, pitch)
RGET(jfloat, FacialScore, nativeObject, score)
RGET(jint, FacialScoreDiagnostic, nativeObject, scoreDiag)

/* ---- TemplateInfo ---- */
JNIEXPORT jlong JNICALL Java_com_zaldedor_sdk_extractor_TemplateInfo_nCreate(JNIEnv *env, jobject self)
{
    return (jlong)(intptr_t)make(sizeof(TInfo));
}

JNIEXPORT void JNICALL Java_com_zaldedor_sdk_extractor_TemplateInfo_nDestroy(JNIEnv *env, jobject self, jlong ptr)
{
    free(release_handle(env, ptr));
}

#define TI ((TInfo *)(intptr_t)ptr)
JNIEXPORT jfloat JNICALL Java_com_zaldedor_sdk_extractor_TemplateInfo_nGetEyeGlassesScore(JNIEnv *env, jobject self, jlong ptr) { return TI->glasses; }
JNIEXPORT void JNICALL Java_com_zaldedor_sdk_extractor_TemplateInfo_nSetEyeGlassesScore(JNIEnv *env, jobject self, jlong ptr, jfloat v) { TI->glasses = v; }
JNIEXPORT jfloat JNICALL Java_com_zaldedor_sdk_extractor_TemplateInfo_nGetTemplateScore(JNIEnv *env, jobject self, jlong ptr) { return TI->score; }
JNIEXPORT void JNICALL Java_com_zaldedor_sdk_extractor_TemplateInfo_nSetTemplateScore(JNIEnv *env, jobject self, jlong ptr, jfloat v) { TI->score = v; }

/* ---- ExtractionOptions: plain fields ---- */
#define OP ((Opts *)(intptr_t)nativeExtractionOptions)

JNIEXPORT jlong JNICALL Java_com_zaldedor_sdk_extractor_ExtractionOptions_nCreate(JNIEnv *env, jobject self)
{
    return (jlong)(intptr_t)make(sizeof(Opts));
}

JNIEXPORT jlong JNICALL Java_com_zaldedor_sdk_extractor_ExtractionOptions_nCreate2(JNIEnv *env, jobject self, jlong srcNative)
{
    Opts *o = make(sizeof *o), *s = (Opts *)(intptr_t)srcNative;
    memcpy((char *)o + sizeof(Obj), (char *)s + sizeof(Obj), sizeof *o - sizeof(Obj)); /* all but the link */
    if (s->tags) memcpy(o->tags = malloc(s->ntags ? s->ntags : 1), s->tags, s->ntags);
    return (jlong)(intptr_t)o;
}

JNIEXPORT void JNICALL Java_com_zaldedor_sdk_extractor_ExtractionOptions_nDestroy(JNIEnv *env, jobject self, jlong nativeExtractionOptions)
{
    Opts *o = release_handle(env, nativeExtractionOptions);
    if (o) free(o->tags);
    free(o);
}

JNIEXPORT jbyteArray JNICALL Java_com_zaldedor_sdk_extractor_ExtractionOptions_nGetUserTags(JNIEnv *env, jobject self, jlong nativeExtractionOptions)
{
    return bytes(env, OP->tags, OP->ntags);
}

JNIEXPORT void JNICALL Java_com_zaldedor_sdk_extractor_ExtractionOptions_nSetUserTags(JNIEnv *env, jobject self, jlong nativeExtractionOptions, jbyteArray tags)
{
    free(OP->tags);
    OP->tags = dup_bytes(env, tags, &OP->ntags);
}

JNIEXPORT jobject JNICALL Java_com_zaldedor_sdk_extractor_ExtractionOptions_nGetROI(JNIEnv *env, jobject self, jlong nativeExtractionOptions)
{
    return OP->hasROI ? rectangle(env, OP->roi) : NULL;
}

JNIEXPORT void JNICALL Java_com_zaldedor_sdk_extractor_ExtractionOptions_nSetROI(JNIEnv *env, jobject self, jlong nativeExtractionOptions, jobject rect)
{
    static const char *f[4] = {"x", "y", "width", "height"};
    jclass c = (*env)->GetObjectClass(env, rect);
    int i;
    for (i = 0; i < 4; i++) OP->roi[i] = (*env)->GetIntField(env, rect, (*env)->GetFieldID(env, c, f[i], "I"));
    OP->hasROI = JNI_TRUE;
}

#define OPT(jt, name, field) \
    JNIEXPORT jt JNICALL Java_com_zaldedor_sdk_extractor_ExtractionOptions_nGet##name(JNIEnv *env, jobject self, jlong nativeExtractionOptions) \
    { return OP->field; } \
    JNIEXPORT void JNICALL Java_com_zaldedor_sdk_extractor_ExtractionOptions_nSet##name(JNIEnv *env, jobject self, jlong nativeExtractionOptions, jt v) \
    { OP->field = v; }
OPT(jint, ExtractionMode, mode)
OPT(jint, LivenessTag, tag)
OPT(jboolean, SmartMinIOD, smartMinIOD)
OPT(jboolean, SmartROI, smartROI)
OPT(jint, LivenessDetectionPrecision, precision)
OPT(jint, RawTemplates, raw)
OPT(jboolean, RawTemplatesCompressed, rawCompressed)
OPT(jint, ImageQualityFilter, iqf)
OPT(jint, PatternQualityFilter, pqf)
OPT(jboolean, FrontalFaceDetectorOnly, frontal)
