/*
 * libhamlibjni: the native side of uk.co.ralsavik.picondo.model.hamlib.HamlibRig, written against
 * Hamlib's C API (Debian's libhamlib-dev). It stands in for the rig-control library the program
 * loads with System.loadLibrary("hamlibjni"); every call goes to a real Hamlib rig, such as
 * Hamlib's dummy rig (model 1).
 *
 * One rig is open at a time. A mutex serialises the Hamlib calls, since the polling thread and
 * the JavaFX thread both use the rig. Hard errors (I/O, time-out, protocol) throw
 * HamlibRig.RigConnectionException; soft ones (not available, rejected) give an error code, or an
 * empty value when reading. Build: stubs/hamlibjni/build.sh
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <hamlib/rig.h>

#define EXCEPTION "uk/co/ralsavik/picondo/model/hamlib/HamlibRig$RigConnectionException"

/* What the calls below give when no rig is open; Hamlib's own codes are negative. */
#define NOT_OPEN 1

static RIG *rig;
static jobject callback;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void throw_rig(JNIEnv *env, const char *what, int ret)
{
    char message[256];
    snprintf(message, sizeof message, "%s: %s", what, ret == NOT_OPEN ? "rig not open" : rigerror(ret));
    jclass cls = (*env)->FindClass(env, EXCEPTION);
    if (cls != NULL) {
        (*env)->ThrowNew(env, cls, message);
    }
}

/* A soft error code is returned to the caller; a hard one, or no open rig, is thrown. */
static int checked(JNIEnv *env, const char *what, int ret)
{
    if (ret != RIG_OK && !RIG_IS_SOFT_ERRCODE(-ret)) {
        throw_rig(env, what, ret);
    }
    return ret;
}

static int set_conf(const char *name, const char *value)
{
    return rig_set_conf(rig, rig_token_lookup(rig, name), value);
}

static const char *parity_name(char letter)
{
    switch (letter) {
    case 'E': return "Even";
    case 'O': return "Odd";
    case 'M': return "Mark";
    case 'S': return "Space";
    default: return "None";
    }
}

/* Opens the rig; the serial settings apply to rigs on a serial port. Returns 0 or a Hamlib error. */
static int open_rig(JNIEnv *env, jint model, jstring port, jint baud, jint dataBits, jint stopBits,
                    jstring parity, const char *dtr, const char *rts)
{
    char number[16];
    const char *portName = (*env)->GetStringUTFChars(env, port, NULL);
    const char *parityName = (*env)->GetStringUTFChars(env, parity, NULL);
    int ret;

    pthread_mutex_lock(&lock);
    if (rig != NULL) {
        rig_close(rig);
        rig_cleanup(rig);
    }
    rig_set_debug(RIG_DEBUG_ERR);
    rig = rig_init(model);
    if (rig == NULL) {
        ret = -RIG_ENIMPL;
    } else {
        ret = set_conf("rig_pathname", portName);
        if (ret == RIG_OK && rig->caps->port_type == RIG_PORT_SERIAL) {
            snprintf(number, sizeof number, "%d", (int) baud);
            ret = set_conf("serial_speed", number);
            snprintf(number, sizeof number, "%d", (int) dataBits);
            ret = ret != RIG_OK ? ret : set_conf("data_bits", number);
            snprintf(number, sizeof number, "%d", (int) stopBits);
            ret = ret != RIG_OK ? ret : set_conf("stop_bits", number);
            ret = ret != RIG_OK ? ret : set_conf("serial_parity", parity_name(parityName[0]));
            ret = ret != RIG_OK || dtr == NULL ? ret : set_conf("dtr_state", dtr);
            ret = ret != RIG_OK || rts == NULL ? ret : set_conf("rts_state", rts);
        }
        ret = ret != RIG_OK ? ret : rig_open(rig);
        if (ret != RIG_OK) {
            rig_cleanup(rig);
            rig = NULL;
        }
    }
    pthread_mutex_unlock(&lock);

    (*env)->ReleaseStringUTFChars(env, port, portName);
    (*env)->ReleaseStringUTFChars(env, parity, parityName);
    return ret;
}

JNIEXPORT jint JNICALL Java_uk_co_ralsavik_picondo_model_hamlib_HamlibRig_init(JNIEnv *env, jobject self,
        jint model, jstring port, jint baud, jint dataBits, jint stopBits, jstring parity)
{
    return open_rig(env, model, port, baud, dataBits, stopBits, parity, NULL, NULL);
}

JNIEXPORT jint JNICALL Java_uk_co_ralsavik_picondo_model_hamlib_HamlibRig_initWithHandshake(JNIEnv *env,
        jobject self, jint model, jstring port, jint baud, jint dataBits, jint stopBits, jstring parity,
        jboolean dtr, jboolean rts)
{
    return open_rig(env, model, port, baud, dataBits, stopBits, parity, dtr ? "ON" : "OFF", rts ? "ON" : "OFF");
}

JNIEXPORT void JNICALL Java_uk_co_ralsavik_picondo_model_hamlib_HamlibRig_cleanup(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    if (rig != NULL) {
        rig_close(rig);
        rig_cleanup(rig);
        rig = NULL;
    }
    if (callback != NULL) {
        (*env)->DeleteGlobalRef(env, callback);
        callback = NULL;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jdouble JNICALL Java_uk_co_ralsavik_picondo_model_hamlib_HamlibRig_getFrequency(JNIEnv *env, jobject self)
{
    freq_t freq = 0;
    pthread_mutex_lock(&lock);
    int ret = rig == NULL ? NOT_OPEN : rig_get_freq(rig, RIG_VFO_CURR, &freq);
    pthread_mutex_unlock(&lock);
    if (ret != RIG_OK) {
        throw_rig(env, "get frequency", ret);
    }
    return freq;
}

JNIEXPORT jstring JNICALL Java_uk_co_ralsavik_picondo_model_hamlib_HamlibRig_getMode(JNIEnv *env, jobject self)
{
    rmode_t mode = RIG_MODE_NONE;
    pbwidth_t width;
    pthread_mutex_lock(&lock);
    int ret = rig == NULL ? NOT_OPEN : rig_get_mode(rig, RIG_VFO_CURR, &mode, &width);
    pthread_mutex_unlock(&lock);
    if (ret != RIG_OK) {
        throw_rig(env, "get mode", ret);
        return NULL;
    }
    return (*env)->NewStringUTF(env, rig_strrmode(mode));
}

/* Reads the RF power (0 to 1) under the lock; a rig that cannot tell gives -1. */
static int read_power(float *power)
{
    value_t level;
    *power = -1;
    int ret = rig_has_get_level(rig, RIG_LEVEL_RFPOWER) ? rig_get_level(rig, RIG_VFO_CURR, RIG_LEVEL_RFPOWER, &level) : -RIG_ENAVAIL;
    if (ret == RIG_OK) {
        *power = level.f;
    }
    return ret != RIG_OK && !RIG_IS_SOFT_ERRCODE(-ret) ? ret : RIG_OK;
}

JNIEXPORT jstring JNICALL Java_uk_co_ralsavik_picondo_model_hamlib_HamlibRig_getVFO(JNIEnv *env, jobject self)
{
    vfo_t vfo = RIG_VFO_NONE;
    pthread_mutex_lock(&lock);
    int ret = rig == NULL ? NOT_OPEN : rig_get_vfo(rig, &vfo);
    pthread_mutex_unlock(&lock);
    if (checked(env, "get VFO", ret) != RIG_OK) {
        return (*env)->ExceptionCheck(env) ? NULL : (*env)->NewStringUTF(env, "");
    }
    return (*env)->NewStringUTF(env, rig_strvfo(vfo));
}

JNIEXPORT jdouble JNICALL Java_uk_co_ralsavik_picondo_model_hamlib_HamlibRig_getPower(JNIEnv *env, jobject self)
{
    float power = -1;
    pthread_mutex_lock(&lock);
    int ret = rig == NULL ? NOT_OPEN : read_power(&power);
    pthread_mutex_unlock(&lock);
    checked(env, "get power", ret);
    return power;
}

JNIEXPORT jint JNICALL Java_uk_co_ralsavik_picondo_model_hamlib_HamlibRig_setFrequency(JNIEnv *env, jobject self,
        jdouble frequencyHz)
{
    pthread_mutex_lock(&lock);
    int ret = rig == NULL ? NOT_OPEN : rig_set_freq(rig, RIG_VFO_CURR, frequencyHz);
    pthread_mutex_unlock(&lock);
    return checked(env, "set frequency", ret);
}

JNIEXPORT jint JNICALL Java_uk_co_ralsavik_picondo_model_hamlib_HamlibRig_setMode(JNIEnv *env, jobject self,
        jstring mode)
{
    const char *name = (*env)->GetStringUTFChars(env, mode, NULL);
    rmode_t parsed = rig_parse_mode(name);
    (*env)->ReleaseStringUTFChars(env, mode, name);
    pthread_mutex_lock(&lock);
    int ret = rig == NULL ? NOT_OPEN
            : parsed == RIG_MODE_NONE ? -RIG_EINVAL
            : rig_set_mode(rig, RIG_VFO_CURR, parsed, RIG_PASSBAND_NOCHANGE);
    pthread_mutex_unlock(&lock);
    return checked(env, "set mode", ret);
}

JNIEXPORT jint JNICALL Java_uk_co_ralsavik_picondo_model_hamlib_HamlibRig_setFrequencyAndMode(JNIEnv *env,
        jobject self, jdouble frequencyHz, jstring mode)
{
    int ret = Java_uk_co_ralsavik_picondo_model_hamlib_HamlibRig_setMode(env, self, mode);
    if (ret != RIG_OK || (*env)->ExceptionCheck(env)) {
        return ret;
    }
    return Java_uk_co_ralsavik_picondo_model_hamlib_HamlibRig_setFrequency(env, self, frequencyHz);
}

/* Lowest start (lowest != 0) or highest end of the rig's receive ranges; 0 when it has none. */
static jdouble range_limit(JNIEnv *env, int lowest)
{
    double limit = 0;
    pthread_mutex_lock(&lock);
    int ret = rig == NULL ? NOT_OPEN : RIG_OK;
    if (rig != NULL) {
        for (int i = 0; i < HAMLIB_FRQRANGESIZ && !RIG_IS_FRNG_END(rig->state.rx_range_list[i]); i++) {
            freq_range_t range = rig->state.rx_range_list[i];
            if (lowest ? (limit == 0 || range.startf < limit) : range.endf > limit) {
                limit = lowest ? range.startf : range.endf;
            }
        }
    }
    pthread_mutex_unlock(&lock);
    checked(env, "frequency range", ret);
    return limit;
}

JNIEXPORT jdouble JNICALL Java_uk_co_ralsavik_picondo_model_hamlib_HamlibRig_getMinFrequency(JNIEnv *env, jobject self)
{
    return range_limit(env, 1);
}

JNIEXPORT jdouble JNICALL Java_uk_co_ralsavik_picondo_model_hamlib_HamlibRig_getMaxFrequency(JNIEnv *env, jobject self)
{
    return range_limit(env, 0);
}

JNIEXPORT jobjectArray JNICALL Java_uk_co_ralsavik_picondo_model_hamlib_HamlibRig_getSupportedModes(JNIEnv *env,
        jobject self)
{
    const char *names[64];
    int count = 0;
    pthread_mutex_lock(&lock);
    int ret = rig == NULL ? NOT_OPEN : RIG_OK;
    rmode_t modes = rig == NULL ? RIG_MODE_NONE : rig->state.mode_list;
    pthread_mutex_unlock(&lock);
    if (checked(env, "supported modes", ret) != RIG_OK) {
        return NULL;
    }
    for (int bit = 0; bit < 64; bit++) {
        if (modes & ((rmode_t) 1 << bit)) {
            names[count++] = rig_strrmode((rmode_t) 1 << bit);
        }
    }
    jobjectArray array = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < count; i++) {
        (*env)->SetObjectArrayElement(env, array, i, (*env)->NewStringUTF(env, names[i]));
    }
    return array;
}

JNIEXPORT void JNICALL Java_uk_co_ralsavik_picondo_model_hamlib_HamlibRig_registerCallback(JNIEnv *env, jobject self,
        jobject cb)
{
    pthread_mutex_lock(&lock);
    if (callback != NULL) {
        (*env)->DeleteGlobalRef(env, callback);
    }
    callback = cb == NULL ? NULL : (*env)->NewGlobalRef(env, cb);
    pthread_mutex_unlock(&lock);
}

/* Reads the rig and calls the callback back; a rig that no longer answers gives frequency -1. */
JNIEXPORT void JNICALL Java_uk_co_ralsavik_picondo_model_hamlib_HamlibRig_pollOnceProtected(JNIEnv *env,
        jobject self)
{
    freq_t freq = -1;
    rmode_t mode = RIG_MODE_NONE;
    pbwidth_t width;
    vfo_t vfo = RIG_VFO_NONE;
    float power = -1;

    pthread_mutex_lock(&lock);
    if (rig == NULL || callback == NULL) {
        pthread_mutex_unlock(&lock);
        throw_rig(env, "poll", NOT_OPEN);
        return;
    }
    jobject cb = (*env)->NewLocalRef(env, callback);
    int ret = rig_get_freq(rig, RIG_VFO_CURR, &freq);
    if (ret == RIG_OK) {
        ret = rig_get_mode(rig, RIG_VFO_CURR, &mode, &width);
        ret = RIG_IS_SOFT_ERRCODE(-ret) ? RIG_OK : ret;
    }
    if (ret == RIG_OK) {
        /* frequency and mode tell whether the rig answers; a VFO or power it cannot give stays unknown */
        if (rig_get_vfo(rig, &vfo) != RIG_OK) {
            vfo = RIG_VFO_NONE;
        }
        read_power(&power);
    }
    pthread_mutex_unlock(&lock);

    if (ret != RIG_OK) {
        freq = -1;
    }
    jmethodID update = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, cb), "onRigUpdate",
            "(DLjava/lang/String;Ljava/lang/String;D)V");
    if (update != NULL) {
        (*env)->CallVoidMethod(env, cb, update, (jdouble) freq,
                (*env)->NewStringUTF(env, mode == RIG_MODE_NONE ? "" : rig_strrmode(mode)),
                (*env)->NewStringUTF(env, vfo == RIG_VFO_NONE ? "" : rig_strvfo(vfo)), (jdouble) power);
    }
    (*env)->DeleteLocalRef(env, cb);
}
