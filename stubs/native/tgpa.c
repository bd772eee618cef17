/*
 * Stand-in for libtgpa, the native part of the TGPA device-id SDK (com.belmeno.mgpa.TGPANative):
 * plain. zkf (the XID) and yje (the UID) each answer a 66-character id, a two-character prefix
 * ('0', the version, then the type: '1' XID, '2' UID) and 64 hex digits from /dev/urandom (or,
 * without it, from the time and pid), made on the first call and the same for the rest of the
 * process. goa(context, index) answers 16 hex digits, a hash of the XID and the index; dbg a short
 * text. Nothing is kept on disk or sent. Built by the Maven build with the machine's gcc (see
 * pom.xml).
 */
#include <jni.h>
#include <stdio.h>
#include <time.h>
#include <unistd.h>

#define F(name) JNICALL Java_com_belmeno_mgpa_TGPANative_##name

static char xid[67], uid[67];

static void make_id(char *id, const char *prefix) {
    unsigned char b[32];
    FILE *f = fopen("/dev/urandom", "rb");
    size_t n = f ? fread(b, 1, sizeof b, f) : 0;
    if (f)
        fclose(f);
    if (n != sizeof b) {
        unsigned long long h = 1469598103934665603ULL ^ (unsigned long long)time(NULL) ^
                               ((unsigned long long)getpid() << 32) ^ (unsigned long long)(size_t)id;
        for (unsigned i = 0; i < sizeof b; i++) {
            h = (h ^ i) * 1099511628211ULL;
            b[i] = (unsigned char)(h >> 56);
        }
    }
    id[0] = prefix[0];
    id[1] = prefix[1];
    for (unsigned i = 0; i < sizeof b; i++)
        sprintf(id + 2 + 2 * i, "%02x", b[i]);
}

/* The id, made on the first call and kept for the process. */
static const char *kept_id(char *id, const char *prefix) {
    if (!id[0])
        make_id(id, prefix);
    return id;
}

JNIEXPORT jstring F(zkf)(JNIEnv *env, jclass cls, jobject context) {
    return (*env)->NewStringUTF(env, kept_id(xid, "01"));
}

JNIEXPORT jstring F(yje)(JNIEnv *env, jclass cls, jobject context) {
    return (*env)->NewStringUTF(env, kept_id(uid, "02"));
}

JNIEXPORT jstring F(goa)(JNIEnv *env, jclass cls, jobject context, jint index) {
    char value[17];
    unsigned long long h = 1469598103934665603ULL;
    for (const char *c = kept_id(xid, "01"); *c; c++)
        h = (h ^ (unsigned char)*c) * 1099511628211ULL;
    h = (h ^ (unsigned)index) * 1099511628211ULL;
    snprintf(value, sizeof value, "%016llx", h);
    return (*env)->NewStringUTF(env, value);
}

JNIEXPORT jstring F(dbg)(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "tgpa stand-in");
}
