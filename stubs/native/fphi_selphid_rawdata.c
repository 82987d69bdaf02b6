/* Stand-in for libFPhiSelphIDAndroidLib.so, the native document library behind
 * com.zaldedor.fphiselphidandroidlib.FPBSelphIDDocumentRawData (which can't be had).
 * Each object is a real store: document data and extra data (string pairs, in insertion order) and
 * image data (string key to bytes). formatRawData packs the three stores into one container
 * ("FPRD", version 1, then per store a count and length-prefixed keys and values, big-endian),
 * handed out as Base64; deFormatRawDataBase64 reads such a container back into the stores.
 * Its licence check always refuses: setLicense answers 1 (not parsed) for an empty text and -1 (not
 * valid) for any other, the licence status is never 0, and the licence document is empty.
 * Only the native methods that the document widget reaches are here (JNI binds each at its first
 * call). */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include "com_zaldedor_fphiselphidandroidlib_FPBSelphIDDocumentRawData.h"

#define FN(name) Java_com_zaldedor_fphiselphidandroidlib_FPBSelphIDDocumentRawData_##name

typedef struct { char *key; unsigned char *val; size_t len; } Entry;
typedef struct { Entry *items; size_t n, cap; } Store;
typedef struct {
    pthread_mutex_t lock;
    Store doc, extra, images;
    unsigned char *raw;      /* last formatted container */
    size_t rawLen;
    int licenseStatus;
} RawData;

enum { DOC, EXTRA, IMAGES };

static void storeClear(Store *s) {
    for (size_t i = 0; i < s->n; i++) { free(s->items[i].key); free(s->items[i].val); }
    free(s->items);
    memset(s, 0, sizeof *s);
}

/* Sets key to a copy of val (replacing an earlier value of the same key); takes ownership of key. */
static int storePut(Store *s, char *key, const void *val, size_t len) {
    unsigned char *copy = malloc(len + 1);
    if (!copy) { free(key); return 0; }
    memcpy(copy, val, len);
    copy[len] = 0;
    for (size_t i = 0; i < s->n; i++) {
        if (strcmp(s->items[i].key, key) == 0) {
            free(key);
            free(s->items[i].val);
            s->items[i].val = copy;
            s->items[i].len = len;
            return 1;
        }
    }
    if (s->n == s->cap) {
        size_t cap = s->cap ? s->cap * 2 : 16;
        Entry *items = realloc(s->items, cap * sizeof *items);
        if (!items) { free(key); free(copy); return 0; }
        s->items = items;
        s->cap = cap;
    }
    s->items[s->n].key = key;
    s->items[s->n].val = copy;
    s->items[s->n].len = len;
    s->n++;
    return 1;
}

static RawData *obj(jlong handle) { return (RawData *) (intptr_t) handle; }

static char *dupString(JNIEnv *env, jstring s) {
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (!c) return NULL;
    char *copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

/* Adds the pairs of an interleaved [k0, v0, k1, v1, ...] array; a pair with a null key or value is
 * skipped, and so is an odd last element. */
static void addPairs(JNIEnv *env, RawData *o, Store *s, jobjectArray data) {
    if (!o || !data) return;
    jsize n = (*env)->GetArrayLength(env, data);
    pthread_mutex_lock(&o->lock);
    for (jsize i = 0; i + 1 < n; i += 2) {
        jstring k = (*env)->GetObjectArrayElement(env, data, i);
        jstring v = (*env)->GetObjectArrayElement(env, data, i + 1);
        char *key = dupString(env, k), *val = dupString(env, v);
        if (key && val) storePut(s, key, val, strlen(val)); else free(key);
        free(val);
        if (k) (*env)->DeleteLocalRef(env, k);
        if (v) (*env)->DeleteLocalRef(env, v);
    }
    pthread_mutex_unlock(&o->lock);
}

/* ---- Base64 ---- */
static const char B64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

static char *b64encode(const unsigned char *in, size_t len) {
    char *out = malloc((len + 2) / 3 * 4 + 1), *p = out;
    if (!out) return NULL;
    for (size_t i = 0; i < len; i += 3) {
        uint32_t v = (uint32_t) in[i] << 16;
        if (i + 1 < len) v |= (uint32_t) in[i + 1] << 8;
        if (i + 2 < len) v |= in[i + 2];
        *p++ = B64[v >> 18 & 63];
        *p++ = B64[v >> 12 & 63];
        *p++ = i + 1 < len ? B64[v >> 6 & 63] : '=';
        *p++ = i + 2 < len ? B64[v & 63] : '=';
    }
    *p = 0;
    return out;
}

/* Decodes standard Base64, skipping line breaks and spaces; NULL on any other character. */
static unsigned char *b64decode(const char *in, size_t *outLen) {
    size_t len = strlen(in), n = 0;
    unsigned char *out = malloc(len / 4 * 3 + 3);
    uint32_t acc = 0;
    int bits = 0, pad = 0;
    if (!out) return NULL;
    for (const char *c = in; *c; c++) {
        const char *pos;
        if (*c == '\n' || *c == '\r' || *c == ' ' || *c == '\t') continue;
        if (*c == '=') { pad++; continue; }
        if (pad || !(pos = strchr(B64, *c))) { free(out); return NULL; }
        acc = acc << 6 | (uint32_t) (pos - B64);
        bits += 6;
        if (bits >= 8) { bits -= 8; out[n++] = (unsigned char) (acc >> bits); }
    }
    *outLen = n;
    return out;
}

/* ---- the container ---- */
typedef struct { unsigned char *buf; size_t len, cap; int ok; } Writer;

static void put(Writer *w, const void *data, size_t len) {
    if (!w->ok) return;
    if (w->len + len > w->cap) {
        size_t cap = (w->len + len) * 2 + 64;
        unsigned char *buf = realloc(w->buf, cap);
        if (!buf) { w->ok = 0; return; }
        w->buf = buf;
        w->cap = cap;
    }
    memcpy(w->buf + w->len, data, len);
    w->len += len;
}

static void put32(Writer *w, uint32_t v) {
    unsigned char b[4] = { v >> 24, v >> 16, v >> 8, v };
    put(w, b, 4);
}

static void putStore(Writer *w, const Store *s) {
    put32(w, (uint32_t) s->n);
    for (size_t i = 0; i < s->n; i++) {
        size_t kl = strlen(s->items[i].key);
        put32(w, (uint32_t) kl);
        put(w, s->items[i].key, kl);
        put32(w, (uint32_t) s->items[i].len);
        put(w, s->items[i].val, s->items[i].len);
    }
}

typedef struct { const unsigned char *p, *end; } Reader;

static int get32(Reader *r, uint32_t *v) {
    if (r->end - r->p < 4) return 0;
    *v = (uint32_t) r->p[0] << 24 | (uint32_t) r->p[1] << 16 | (uint32_t) r->p[2] << 8 | r->p[3];
    r->p += 4;
    return 1;
}

static int getStore(Reader *r, Store *s) {
    uint32_t n, kl, vl;
    if (!get32(r, &n)) return 0;
    for (uint32_t i = 0; i < n; i++) {
        if (!get32(r, &kl) || (size_t) (r->end - r->p) < kl) return 0;
        char *key = malloc(kl + 1);
        if (!key) return 0;
        memcpy(key, r->p, kl);
        key[kl] = 0;
        r->p += kl;
        if (!get32(r, &vl) || (size_t) (r->end - r->p) < vl) { free(key); return 0; }
        if (!storePut(s, key, r->p, vl)) return 0;
        r->p += vl;
    }
    return 1;
}

/* ---- JNI ---- */
JNIEXPORT jlong JNICALL FN(nCreate)(JNIEnv *env, jobject self) {
    RawData *o = calloc(1, sizeof *o);
    if (!o) return 0;
    pthread_mutex_init(&o->lock, NULL);
    o->licenseStatus = 1;
    return (jlong) (intptr_t) o;
}

JNIEXPORT void JNICALL FN(nDestroy)(JNIEnv *env, jobject self, jlong handle) {
    RawData *o = obj(handle);
    if (!o) return;
    storeClear(&o->doc);
    storeClear(&o->extra);
    storeClear(&o->images);
    free(o->raw);
    pthread_mutex_destroy(&o->lock);
    free(o);
}

JNIEXPORT jint JNICALL FN(nSetLicense)(JNIEnv *env, jobject self, jlong handle, jstring license, jobject context) {
    RawData *o = obj(handle);
    char *text = dupString(env, license);
    const char *c = text ? text : "";
    while (*c == ' ' || *c == '\t' || *c == '\r' || *c == '\n') c++;
    /* Nothing here can verify a licence: an empty text is not parsed, any other is not valid. */
    int status = *c ? -1 : 1;
    free(text);
    if (o) o->licenseStatus = status;
    return status;
}

JNIEXPORT jint JNICALL FN(nGetLicenseStatus)(JNIEnv *env, jobject self, jlong handle) {
    RawData *o = obj(handle);
    return o ? o->licenseStatus : 1;
}

JNIEXPORT jstring JNICALL FN(nGetLicenseDocument)(JNIEnv *env, jobject self, jlong handle) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jobjectArray JNICALL FN(nGetDocumentData)(JNIEnv *env, jobject self, jlong handle) {
    RawData *o = obj(handle);
    if (!o) return NULL;
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    if (!stringClass) return NULL;
    pthread_mutex_lock(&o->lock);
    jobjectArray out = (*env)->NewObjectArray(env, (jsize) (o->doc.n * 2), stringClass, NULL);
    for (size_t i = 0; out && i < o->doc.n; i++) {
        jstring k = (*env)->NewStringUTF(env, o->doc.items[i].key);
        jstring v = (*env)->NewStringUTF(env, (const char *) o->doc.items[i].val);
        if (!k || !v) { out = NULL; break; }
        (*env)->SetObjectArrayElement(env, out, (jsize) (i * 2), k);
        (*env)->SetObjectArrayElement(env, out, (jsize) (i * 2 + 1), v);
        (*env)->DeleteLocalRef(env, k);
        (*env)->DeleteLocalRef(env, v);
    }
    pthread_mutex_unlock(&o->lock);
    return out;
}

JNIEXPORT void JNICALL FN(nAddDocumentData)(JNIEnv *env, jobject self, jlong handle, jobjectArray data) {
    RawData *o = obj(handle);
    if (o) addPairs(env, o, &o->doc, data);
}

JNIEXPORT void JNICALL FN(nAddExtraData)(JNIEnv *env, jobject self, jlong handle, jobjectArray data) {
    RawData *o = obj(handle);
    if (o) addPairs(env, o, &o->extra, data);
}

JNIEXPORT jint JNICALL FN(nRemoveDocumentDataWithKeyStartedByKey)(JNIEnv *env, jobject self, jlong handle, jstring prefix) {
    RawData *o = obj(handle);
    char *p = dupString(env, prefix);
    jint removed = 0;
    if (o && p) {
        size_t pl = strlen(p), kept = 0;
        pthread_mutex_lock(&o->lock);
        for (size_t i = 0; i < o->doc.n; i++) {
            Entry *e = &o->doc.items[i];
            if (strncmp(e->key, p, pl) == 0) {
                free(e->key);
                free(e->val);
                removed++;
            } else {
                o->doc.items[kept++] = *e;
            }
        }
        o->doc.n = kept;
        pthread_mutex_unlock(&o->lock);
    }
    free(p);
    return removed;
}

JNIEXPORT void JNICALL FN(nAddImageData)(JNIEnv *env, jobject self, jlong handle, jstring key, jbyteArray value) {
    RawData *o = obj(handle);
    if (!o || !value) return;
    char *k = dupString(env, key);
    if (!k) return;
    jsize len = (*env)->GetArrayLength(env, value);
    jbyte *bytes = (*env)->GetByteArrayElements(env, value, NULL);
    if (!bytes) { free(k); return; }
    pthread_mutex_lock(&o->lock);
    storePut(&o->images, k, bytes, (size_t) len);
    pthread_mutex_unlock(&o->lock);
    (*env)->ReleaseByteArrayElements(env, value, bytes, JNI_ABORT);
}

JNIEXPORT jboolean JNICALL FN(nFormatRawData)(JNIEnv *env, jobject self, jlong handle) {
    RawData *o = obj(handle);
    if (!o) return JNI_FALSE;
    Writer w = { NULL, 0, 0, 1 };
    pthread_mutex_lock(&o->lock);
    put(&w, "FPRD\1", 5);
    putStore(&w, &o->doc);
    putStore(&w, &o->extra);
    putStore(&w, &o->images);
    if (w.ok) {
        free(o->raw);
        o->raw = w.buf;
        o->rawLen = w.len;
    } else {
        free(w.buf);
    }
    pthread_mutex_unlock(&o->lock);
    return w.ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL FN(nGetFormattedRawBase64)(JNIEnv *env, jobject self, jlong handle) {
    RawData *o = obj(handle);
    if (!o) return NULL;
    pthread_mutex_lock(&o->lock);
    char *text = o->raw ? b64encode(o->raw, o->rawLen) : NULL;
    pthread_mutex_unlock(&o->lock);
    if (!text) return NULL;
    jstring out = (*env)->NewStringUTF(env, text);
    free(text);
    return out;
}

/* Replaces the stores with the container's contents: 0 when read, -1 when the text is no Base64,
 * -2 when the bytes are no container (the stores are then left as they were). */
JNIEXPORT jint JNICALL FN(nDeFormatRawDataBase64)(JNIEnv *env, jobject self, jlong handle, jstring data) {
    RawData *o = obj(handle);
    char *text = dupString(env, data);
    if (!o || !text) { free(text); return -1; }
    size_t len = 0;
    unsigned char *bytes = b64decode(text, &len);
    free(text);
    if (!bytes) return -1;
    Store stores[3];
    memset(stores, 0, sizeof stores);
    Reader r = { bytes, bytes + len };
    int ok = len >= 5 && memcmp(bytes, "FPRD\1", 5) == 0;
    if (ok) r.p += 5;
    for (int i = DOC; ok && i <= IMAGES; i++) ok = getStore(&r, &stores[i]);
    ok = ok && r.p == r.end;
    free(bytes);
    if (!ok) {
        for (int i = DOC; i <= IMAGES; i++) storeClear(&stores[i]);
        return -2;
    }
    pthread_mutex_lock(&o->lock);
    storeClear(&o->doc);
    storeClear(&o->extra);
    storeClear(&o->images);
    o->doc = stores[DOC];
    o->extra = stores[EXTRA];
    o->images = stores[IMAGES];
    pthread_mutex_unlock(&o->lock);
    return 0;
}
