/*
 * Stand-in for the maker's native library mxalnat, which can't be had here: only the natives
 * that dornebex calls. The shared memory is real POSIX shared memory named /mxalnat_<id>
 * (/dev/shm/mxalnat_<id> on Linux); CryptPwd is a reversible hex encoding, not the maker's
 * encryption. Every answer starts with "0" for done, "2" when the region already exists,
 * "1" for any other failure.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/mman.h>
#include <unistd.h>

typedef struct {
    char *addr;
    size_t size;
    char name[64];
} regione;

static void nome_regione(JNIEnv *env, jstring shid, char *name)
{
    const char *id = (*env)->GetStringUTFChars(env, shid, NULL);
    snprintf(name, 64, "/mxalnat_%s", id);
    (*env)->ReleaseStringUTFChars(env, shid, id);
}

static void imposta_handle(JNIEnv *env, jclass cls, const char *field, regione *r)
{
    jfieldID fid = (*env)->GetStaticFieldID(env, cls, field, "J");
    (*env)->SetStaticLongField(env, cls, fid, (jlong)(intptr_t)r);
}

static void scrivi(JNIEnv *env, regione *r, jstring s)
{
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    memset(r->addr, 0, r->size);
    strncpy(r->addr, c, r->size - 1);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static regione *apri(JNIEnv *env, jstring shid, jlong size, int flags)
{
    regione *r = calloc(1, sizeof(regione));
    nome_regione(env, shid, r->name);
    r->size = (size_t)size;
    int fd = shm_open(r->name, flags, 0666);
    if (fd < 0 || ((flags & O_CREAT) && ftruncate(fd, r->size) != 0)) {
        if (fd >= 0) close(fd);
        free(r);
        return NULL;
    }
    r->addr = mmap(NULL, r->size, PROT_READ | PROT_WRITE, MAP_SHARED, fd, 0);
    close(fd);
    if (r->addr == MAP_FAILED) {
        free(r);
        return NULL;
    }
    return r;
}

JNIEXPORT jstring JNICALL Java_dornebex_mxalnat_ShaMemCreate(JNIEnv *env, jobject obj, jstring shid, jlong size, jstring s)
{
    regione *r = apri(env, shid, size, O_CREAT | O_EXCL | O_RDWR);
    if (r == NULL) {
        char name[64];
        nome_regione(env, shid, name);
        int fd = shm_open(name, O_RDONLY, 0);
        if (fd >= 0) {
            close(fd);
            return (*env)->NewStringUTF(env, "2");
        }
        return (*env)->NewStringUTF(env, "1");
    }
    scrivi(env, r, s);
    imposta_handle(env, (*env)->GetObjectClass(env, obj), "hid", r);
    return (*env)->NewStringUTF(env, "0");
}

JNIEXPORT jstring JNICALL Java_dornebex_mxalnat_ShaMemGetHandle(JNIEnv *env, jobject obj, jstring shid, jlong size)
{
    regione *r = apri(env, shid, size, O_RDWR);
    if (r == NULL)
        return (*env)->NewStringUTF(env, "1");
    imposta_handle(env, (*env)->GetObjectClass(env, obj), "hidtmp", r);
    return (*env)->NewStringUTF(env, "0");
}

JNIEXPORT jstring JNICALL Java_dornebex_mxalnat_ShaMemGet(JNIEnv *env, jobject obj, jlong hid, jstring shid, jlong size)
{
    regione *r = (regione *)(intptr_t)hid;
    if (r == NULL)
        return (*env)->NewStringUTF(env, "1");
    char *buf = calloc(r->size + 2, 1);
    buf[0] = '0';
    memcpy(buf + 1, r->addr, r->size);
    jstring ret = (*env)->NewStringUTF(env, buf);
    free(buf);
    return ret;
}

JNIEXPORT jstring JNICALL Java_dornebex_mxalnat_ShaMemSet(JNIEnv *env, jobject obj, jlong hid, jstring shid, jlong size, jstring s)
{
    regione *r = (regione *)(intptr_t)hid;
    if (r == NULL)
        return (*env)->NewStringUTF(env, "1");
    scrivi(env, r, s);
    return (*env)->NewStringUTF(env, "0");
}

JNIEXPORT jstring JNICALL Java_dornebex_mxalnat_ShaMemFree(JNIEnv *env, jobject obj, jlong hid)
{
    regione *r = (regione *)(intptr_t)hid;
    if (r == NULL || munmap(r->addr, r->size) != 0 || shm_unlink(r->name) != 0)
        return (*env)->NewStringUTF(env, "1");
    free(r);
    return (*env)->NewStringUTF(env, "0");
}

JNIEXPORT jstring JNICALL Java_dornebex_mxalnat_CryptPwd(JNIEnv *env, jobject obj, jstring s)
{
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    size_t n = strlen(c);
    char *out = calloc(2 * n + 1, 1);
    for (size_t i = 0; i < n; i++)
        sprintf(out + 2 * i, "%02x", (unsigned char)c[i]);
    (*env)->ReleaseStringUTFChars(env, s, c);
    jstring ret = (*env)->NewStringUTF(env, out);
    free(out);
    return ret;
}

JNIEXPORT jstring JNICALL Java_dornebex_mxalnat_DeCryptPwd(JNIEnv *env, jobject obj, jstring s)
{
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    size_t n = strlen(c) / 2;
    char *out = calloc(n + 1, 1);
    unsigned int b;
    for (size_t i = 0; i < n && sscanf(c + 2 * i, "%2x", &b) == 1; i++)
        out[i] = (char)b;
    (*env)->ReleaseStringUTFChars(env, s, c);
    jstring ret = (*env)->NewStringUTF(env, out);
    free(out);
    return ret;
}

JNIEXPORT jstring JNICALL Java_dornebex_mxalnat_GetSystemDirectory(JNIEnv *env, jobject obj)
{
    return (*env)->NewStringUTF(env, "C:\\Windows\\System32");
}
