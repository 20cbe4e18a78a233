/*
 * Stand-in for the native disc importer (libimporter), which can't be had. It implements
 * GameImporter's two natives over plain ISO 9660 directory records (Joliet and Rock Ridge are
 * not read): isIso finds the primary volume descriptor, importIso copies one folder of the disc,
 * with everything below it, to outDir/partition, ISO names lower-cased and the ";1" version
 * dropped. The build compiles it with gcc for the machine it runs on.
 */
#include <jni.h>
#include <ctype.h>
#include <errno.h>
#include <fcntl.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <unistd.h>

#define SECTOR 2048

struct import {
    JNIEnv *env;
    jobject progress;
    jmethodID on_progress;
    int fd;
    int copy;               /* 0: only count the bytes; 1: copy */
    long long done, total;
    unsigned char found[256];   /* the record of the folder to copy */
    char error[512];
};

static uint32_t le32(const unsigned char *p) {
    return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t) p[3] << 24;
}

/* pread, so that the descriptor's offset doesn't matter. */
static int read_at(int fd, void *buf, size_t n, off_t at) {
    return pread(fd, buf, n, at) == (ssize_t) n;
}

/* The primary volume descriptor at sector 16: type 1, "CD001", version 1. */
static int read_pvd(int fd, unsigned char *pvd) {
    return read_at(fd, pvd, SECTOR, 16 * SECTOR) && pvd[0] == 1
            && memcmp(pvd + 1, "CD001", 5) == 0 && pvd[6] == 1;
}

/* A record's name as installed: lower case, without ";1". */
static void file_name(const unsigned char *rec, char *out) {
    int n = rec[32], i;
    for (i = 0; i < n && rec[33 + i] != ';'; i++) out[i] = (char) tolower(rec[33 + i]);
    out[i] = 0;
}

/* Calls fn on each record of the directory at extent (not "." or ".."); stops at fn's non-zero. */
static int each_record(struct import *im, uint32_t extent, uint32_t size,
        int (*fn)(struct import *, const unsigned char *, void *), void *arg) {
    unsigned char sector[SECTOR];
    for (uint32_t off = 0; off < size; off += SECTOR) {
        if (!read_at(im->fd, sector, SECTOR, (off_t) extent * SECTOR + off)) {
            snprintf(im->error, sizeof im->error, "read error in the disc image");
            return 1;
        }
        /* Records don't cross sectors; a zero length pads the rest of one. */
        for (int at = 0; at < SECTOR && sector[at] != 0; at += sector[at]) {
            const unsigned char *rec = sector + at;
            if (rec[32] == 1 && (rec[33] == 0 || rec[33] == 1)) continue;
            int r = fn(im, rec, arg);
            if (r) return r;
        }
    }
    return 0;
}

static int copy_tree(struct import *im, uint32_t extent, uint32_t size, const char *dir);

/* Reports the bytes done so far; non-zero when progress answered false. */
static int report(struct import *im) {
    int percent = im->total ? (int) (im->done * 100 / im->total) : 100;
    jboolean go = (*im->env)->CallBooleanMethod(im->env, im->progress, im->on_progress,
            (jint) percent, (jlong) im->done, (jlong) im->total);
    if ((*im->env)->ExceptionCheck(im->env) || !go) {
        snprintf(im->error, sizeof im->error, "cancelled");
        return 1;
    }
    return 0;
}

static int copy_file(struct import *im, const unsigned char *rec, const char *path) {
    unsigned char buf[64 * 1024];
    off_t at = (off_t) le32(rec + 2) * SECTOR;
    uint32_t left = le32(rec + 10);
    int out = open(path, O_WRONLY | O_CREAT | O_TRUNC, 0644);
    if (out < 0) {
        snprintf(im->error, sizeof im->error, "write error: %s: %s", path, strerror(errno));
        return 1;
    }
    int r = 0;
    while (left > 0 && !r) {
        size_t n = left < sizeof buf ? left : sizeof buf;
        if (!read_at(im->fd, buf, n, at)) {
            snprintf(im->error, sizeof im->error, "read error in the disc image");
            r = 1;
        } else if (write(out, buf, n) != (ssize_t) n) {
            snprintf(im->error, sizeof im->error, "write error: %s: %s", path, strerror(errno));
            r = 1;
        } else {
            at += n;
            left -= n;
            im->done += n;
            r = report(im);
        }
    }
    if (close(out) != 0 && !r) {
        snprintf(im->error, sizeof im->error, "write error: %s: %s", path, strerror(errno));
        r = 1;
    }
    return r;
}

/* One record below the folder: counted, or copied into the directory arg. */
static int visit(struct import *im, const unsigned char *rec, void *arg) {
    int is_dir = rec[25] & 2;
    if (!im->copy) {
        if (!is_dir) im->total += le32(rec + 10);
        return is_dir ? each_record(im, le32(rec + 2), le32(rec + 10), visit, arg) : 0;
    }
    char name[256], path[4096];
    file_name(rec, name);
    snprintf(path, sizeof path, "%s/%s", (const char *) arg, name);
    return is_dir ? copy_tree(im, le32(rec + 2), le32(rec + 10), path) : copy_file(im, rec, path);
}

static int copy_tree(struct import *im, uint32_t extent, uint32_t size, const char *dir) {
    if (mkdir(dir, 0755) != 0 && errno != EEXIST) {
        snprintf(im->error, sizeof im->error, "write error: %s: %s", dir, strerror(errno));
        return 1;
    }
    return each_record(im, extent, size, visit, (void *) dir);
}

/* Finds the root's folder named arg (any case): its record is kept in found. */
static int match(struct import *im, const unsigned char *rec, void *arg) {
    char name[256];
    file_name(rec, name);
    if (!(rec[25] & 2) || strcasecmp(name, (const char *) arg) != 0) return 0;
    memcpy(im->found, rec, rec[0]);
    return 2;
}

JNIEXPORT jboolean JNICALL Java_com_fensaza_negatron_GameImporter_isIso(
        JNIEnv *env, jclass cls, jint fd) {
    unsigned char pvd[SECTOR];
    (void) env;
    (void) cls;
    return read_pvd(fd, pvd) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_fensaza_negatron_GameImporter_importIso(
        JNIEnv *env, jclass cls, jint fd, jstring partition, jstring outDir, jobject progress) {
    struct import im = { env, progress, NULL, fd, 0, 0, 0, {0}, {0} };
    unsigned char pvd[SECTOR];
    (void) cls;
    im.on_progress = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, progress),
            "onProgress", "(IJJ)Z");
    if (!read_pvd(fd, pvd)) return (*env)->NewStringUTF(env, "not an ISO 9660 disc image");

    const char *part = (*env)->GetStringUTFChars(env, partition, NULL);
    const char *out = (*env)->GetStringUTFChars(env, outDir, NULL);
    char dir[4096];
    snprintf(dir, sizeof dir, "%s/%s", out, part);
    /* The root directory's record sits at offset 156 of the volume descriptor. */
    const unsigned char *root = pvd + 156;
    int r = each_record(&im, le32(root + 2), le32(root + 10), match, (void *) part);
    if (r == 0) {
        snprintf(im.error, sizeof im.error, "folder not found on the disc: %s", part);
        r = 1;
    } else if (r == 2) {
        /* Counted first, so that the percent runs over the whole folder. */
        uint32_t extent = le32(im.found + 2), size = le32(im.found + 10);
        r = each_record(&im, extent, size, visit, NULL);
        im.copy = 1;
        if (r == 0) r = copy_tree(&im, extent, size, dir);
    }
    (*env)->ReleaseStringUTFChars(env, partition, part);
    (*env)->ReleaseStringUTFChars(env, outDir, out);
    if (r == 0) return NULL;
    /* An exception thrown by progress goes on to the caller. */
    if ((*env)->ExceptionCheck(env)) return NULL;
    return (*env)->NewStringUTF(env, im.error);
}
