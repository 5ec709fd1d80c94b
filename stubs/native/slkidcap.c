/*
 * Stand-in for the sensor's native driver (JNI natives of SlkIDCapV0): the real sensor and
 * driver can't be had. It simulates a sensor in its plainest form:
 * - the finger on the sensor is the binary PGM (P5, 8-bit) named by the system property
 *   slkidcap.finger, read at each capture; with none there is no finger;
 * - slkidcap.unplugged=true makes the device stop answering (status and capture fail).
 * Parameters are 4-byte little-endian values by code; codes it does not know are stored, and
 * the read-only ones (width, height, firmware, quality, fake status) are never read from there.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>

#define FN(name) JNICALL Java_com_quanetia_android_biometric_SlkIDCapV0_##name

enum { P_WIDTH = 1, P_HEIGHT = 2, P_DPI = 3, P_FIRMWARE = 202, P_QUALITY = 1016, P_FAKE_ON = 2002, P_FAKE_STATUS = 2004 };
enum { ERR_NO_FINGER = -1, ERR_HANDLE = -2, ERR_SIZE = -3, ERR_NOT_ANSWERING = -5, ERR_WDT = -6 };
enum { MAX_SENSORS = 16, MAX_PARAMS = 32, FIRMWARE = 0x0103 /* 1.3 */, LIVE_FINGER = 1 };

typedef struct {
    int open, dpi, fake_on, quality, fake_status, wdt_enabled, wdt_interval, nparams;
    int codes[MAX_PARAMS], values[MAX_PARAMS];
} sensor;

static sensor sensors[MAX_SENSORS];

static sensor *get(jlong h) {
    return h > 0 && h <= MAX_SENSORS && sensors[h - 1].open ? &sensors[h - 1] : NULL;
}

static void power_on(sensor *s) {
    memset(s, 0, sizeof *s);
    s->open = 1;
    s->dpi = 500;
}

static jlong open_sensor(void) {
    for (int i = 0; i < MAX_SENSORS; i++) {
        if (!sensors[i].open) {
            power_on(&sensors[i]);
            return i + 1;
        }
    }
    return 0;
}

static int width(sensor *s) { return 300 * s->dpi / 500; }
static int height(sensor *s) { return 400 * s->dpi / 500; }

/* The system property's value into buf, or NULL when it is not set. */
static char *property(JNIEnv *env, const char *name, char *buf, size_t size) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get_property = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, sys, get_property, (*env)->NewStringUTF(env, name));
    if (value == NULL) {
        return NULL;
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    snprintf(buf, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return buf;
}

static int unplugged(JNIEnv *env) {
    char buf[8];
    return property(env, "slkidcap.unplugged", buf, sizeof buf) && strcmp(buf, "true") == 0;
}

/* The next number of a PGM header, after white space and # comments; -1 if there is none. */
static int pgm_number(FILE *f) {
    int c, n;
    while ((c = fgetc(f)) == '#' || isspace(c)) {
        if (c == '#') {
            while ((c = fgetc(f)) != '\n' && c != EOF) {
            }
        }
    }
    ungetc(c, f);
    return fscanf(f, "%d", &n) == 1 ? n : -1;
}

static unsigned char *read_pgm(const char *path, int *w, int *h) {
    FILE *f = fopen(path, "rb");
    if (f == NULL) {
        return NULL;
    }
    unsigned char *pixels = NULL;
    if (fgetc(f) == 'P' && fgetc(f) == '5') {
        *w = pgm_number(f);
        *h = pgm_number(f);
        int maxval = pgm_number(f);
        if (*w > 0 && *h > 0 && maxval > 0 && maxval < 256 && isspace(fgetc(f))) {
            pixels = malloc((size_t) *w * *h);
            if (pixels != NULL && fread(pixels, 1, (size_t) *w * *h, f) != (size_t) *w * *h) {
                free(pixels);
                pixels = NULL;
            }
        }
    }
    fclose(f);
    return pixels;
}

/* The share of 16 x 16 blocks that hold ridges (contrast above a quarter of the range), 0-100. */
static int quality(const unsigned char *frame, int w, int h) {
    int blocks = 0, covered = 0;
    for (int by = 0; by + 16 <= h; by += 16) {
        for (int bx = 0; bx + 16 <= w; bx += 16) {
            int lo = 255, hi = 0;
            for (int y = by; y < by + 16; y++) {
                for (int x = bx; x < bx + 16; x++) {
                    int p = frame[y * w + x];
                    lo = p < lo ? p : lo;
                    hi = p > hi ? p : hi;
                }
            }
            blocks++;
            covered += hi - lo > 64;
        }
    }
    return blocks ? covered * 100 / blocks : 0;
}

JNIEXPORT jlong FN(openDevice)(JNIEnv *env, jclass cls, jobject conn) {
    return conn ? open_sensor() : 0;
}

JNIEXPORT jlong FN(openDeviceByLibusb)(JNIEnv *env, jclass cls, jint vid, jint pid, jint fd, jint in, jint out) {
    return vid && pid ? open_sensor() : 0;
}

JNIEXPORT jint FN(closeDevice)(JNIEnv *env, jclass cls, jlong h) {
    sensor *s = get(h);
    if (s == NULL) {
        return ERR_HANDLE;
    }
    s->open = 0;
    return 0;
}

JNIEXPORT jint FN(setParameter)(JNIEnv *env, jclass cls, jlong h, jint code, jbyteArray value, jint size) {
    sensor *s = get(h);
    if (s == NULL) {
        return ERR_HANDLE;
    }
    jbyte bytes[4] = {0};
    int n = size < 4 ? size : 4;
    if (n <= 0 || (*env)->GetArrayLength(env, value) < n) {
        return ERR_SIZE;
    }
    (*env)->GetByteArrayRegion(env, value, 0, n, bytes);
    int v = (bytes[0] & 0xff) | (bytes[1] & 0xff) << 8 | (bytes[2] & 0xff) << 16 | (bytes[3] & 0xff) << 24;
    if (code == P_DPI) {
        s->dpi = v > 0 ? v : s->dpi;
        return 0;
    }
    if (code == P_FAKE_ON) {
        s->fake_on = v;
        return 0;
    }
    int i = 0;
    while (i < s->nparams && s->codes[i] != code) {
        i++;
    }
    if (i == MAX_PARAMS) {
        return ERR_SIZE;
    }
    s->nparams += i == s->nparams;
    s->codes[i] = code;
    s->values[i] = v;
    return 0;
}

JNIEXPORT jint FN(getParameter)(JNIEnv *env, jclass cls, jlong h, jint code, jbyteArray value, jintArray size) {
    sensor *s = get(h);
    if (s == NULL) {
        return ERR_HANDLE;
    }
    int v = 0;
    switch (code) {
    case P_WIDTH: v = width(s); break;
    case P_HEIGHT: v = height(s); break;
    case P_DPI: v = s->dpi; break;
    case P_FIRMWARE: v = FIRMWARE; break;
    case P_FAKE_ON: v = s->fake_on; break;
    case P_QUALITY: v = s->quality; break;
    case P_FAKE_STATUS: v = s->fake_status; break;
    default:
        for (int i = 0; i < s->nparams; i++) {
            if (s->codes[i] == code) {
                v = s->values[i];
            }
        }
    }
    if ((*env)->GetArrayLength(env, value) < 4) {
        return ERR_SIZE;
    }
    jbyte bytes[4] = {v & 0xff, v >> 8 & 0xff, v >> 16 & 0xff, v >> 24 & 0xff};
    jint four = 4;
    (*env)->SetByteArrayRegion(env, value, 0, 4, bytes);
    (*env)->SetIntArrayRegion(env, size, 0, 1, &four);
    return 0;
}

JNIEXPORT jint FN(capture)(JNIEnv *env, jclass cls, jlong h, jbyteArray image, jint size) {
    sensor *s = get(h);
    if (s == NULL) {
        return ERR_HANDLE;
    }
    if (unplugged(env)) {
        return ERR_NOT_ANSWERING;
    }
    s->quality = 0;
    s->fake_status = 0;
    int w = width(s), fh = height(s), iw, ih;
    if (size < w * fh || (*env)->GetArrayLength(env, image) < w * fh) {
        return ERR_SIZE;
    }
    char path[4096];
    unsigned char *finger = property(env, "slkidcap.finger", path, sizeof path) ? read_pgm(path, &iw, &ih) : NULL;
    if (finger == NULL) {
        return ERR_NO_FINGER;
    }
    unsigned char *frame = malloc((size_t) w * fh);
    memset(frame, 255, (size_t) w * fh);
    for (int y = 0; y < ih && y < fh; y++) {
        memcpy(frame + y * w, finger + y * iw, iw < w ? iw : w);
    }
    s->quality = quality(frame, w, fh);
    s->fake_status = s->fake_on ? LIVE_FINGER : 0;
    (*env)->SetByteArrayRegion(env, image, 0, w * fh, (jbyte *) frame);
    free(frame);
    free(finger);
    return w * fh;
}

JNIEXPORT jint FN(checkSensor)(JNIEnv *env, jclass cls, jlong h, jint flag) {
    return get(h) != NULL;
}

JNIEXPORT jint FN(status)(JNIEnv *env, jclass cls, jlong h) {
    return get(h) == NULL ? ERR_HANDLE : unplugged(env) ? ERR_NOT_ANSWERING : 0;
}

JNIEXPORT jint FN(reboot)(JNIEnv *env, jclass cls, jlong h) {
    sensor *s = get(h);
    if (s == NULL) {
        return ERR_HANDLE;
    }
    power_on(s);
    return 0;
}

JNIEXPORT jint FN(rebootEx)(JNIEnv *env, jclass cls, jobject conn) {
    return conn ? 0 : ERR_HANDLE;
}

JNIEXPORT jint FN(upgrade)(JNIEnv *env, jclass cls, jlong h, jbyteArray data, jint size) {
    return get(h) && data && size > 0 && size <= (*env)->GetArrayLength(env, data) ? 0 : ERR_SIZE;
}

JNIEXPORT jint FN(wdtEnable)(JNIEnv *env, jclass cls, jlong h, jint interval) {
    sensor *s = get(h);
    if (s == NULL) {
        return ERR_HANDLE;
    }
    s->wdt_enabled = 1;
    s->wdt_interval = interval;
    return 0;
}

JNIEXPORT jint FN(wdtReset)(JNIEnv *env, jclass cls, jlong h) {
    sensor *s = get(h);
    return s == NULL ? ERR_HANDLE : s->wdt_enabled ? 0 : ERR_WDT;
}
