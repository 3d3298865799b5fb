/*
 * libNativeAubio.so: the JNI glue behind com.gizwits.smart.sdk.light.NativeAubio, over aubio
 * (Debian's libaubio-dev). Pitch: aubio_pitch ("default" method, output in Hz) fed one hop of
 * samples per getPitch call. Tempo: aubio_tempo fed one sample per getTempo call; the sample goes
 * to slot `index` of the hop buffer, and the hop runs when its last slot is filled. The aubio
 * objects live in the instance's Long fields (ptr/input/pitch, ptr_tempo/input_tempo/tempo).
 * Build (pom.xml, antrun "build-native-aubio"): gcc -shared -fPIC -O2 -I<jdk>/include
 *   -I<jdk>/include/linux -o target/native/libNativeAubio.so native/NativeAubio.c -laubio
 */
#include <stdint.h>
#include <jni.h>
#include <aubio/aubio.h>

#define FN(name) Java_com_gizwits_smart_sdk_light_NativeAubio_##name

/* Position of the last beat aubio reported. aubio_tempo_do writes the beat's fraction of the hop,
 * which is 0 for a beat right on a hop boundary, so a beat is told by this position moving, in a
 * hop louder than the tempo silence threshold (as aubio_tempo_do gates its own output). */
static uint_t last_beat;

static void *get_ptr(JNIEnv *env, jobject self, const char *field) {
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), field, "J");
    return (void *) (intptr_t) (*env)->GetLongField(env, self, id);
}

static void set_ptr(JNIEnv *env, jobject self, const char *field, void *value) {
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), field, "J");
    (*env)->SetLongField(env, self, id, (jlong) (intptr_t) value);
}

JNIEXPORT void JNICALL FN(cleanupPitch)(JNIEnv *env, jobject self) {
    aubio_pitch_t *o = get_ptr(env, self, "ptr");
    fvec_t *in = get_ptr(env, self, "input");
    fvec_t *out = get_ptr(env, self, "pitch");
    if (o) del_aubio_pitch(o);
    if (in) del_fvec(in);
    if (out) del_fvec(out);
    set_ptr(env, self, "ptr", NULL);
    set_ptr(env, self, "input", NULL);
    set_ptr(env, self, "pitch", NULL);
}

JNIEXPORT void JNICALL FN(initPitch)(JNIEnv *env, jobject self, jint winSize, jint sampleSize, jint sampleRate) {
    FN(cleanupPitch)(env, self);
    aubio_pitch_t *o = new_aubio_pitch("default", winSize, sampleSize, sampleRate);
    aubio_pitch_set_unit(o, "Hz");
    set_ptr(env, self, "ptr", o);
    set_ptr(env, self, "input", new_fvec(sampleSize));
    set_ptr(env, self, "pitch", new_fvec(1));
}

JNIEXPORT jfloat JNICALL FN(getPitch)(JNIEnv *env, jobject self, jfloatArray samples) {
    aubio_pitch_t *o = get_ptr(env, self, "ptr");
    fvec_t *in = get_ptr(env, self, "input");
    fvec_t *out = get_ptr(env, self, "pitch");
    if (!o) return 0;
    jsize n = (*env)->GetArrayLength(env, samples);
    if (n > (jsize) in->length) n = in->length;
    fvec_zeros(in);
    (*env)->GetFloatArrayRegion(env, samples, 0, n, in->data);
    aubio_pitch_do(o, in, out);
    return out->data[0];
}

JNIEXPORT void JNICALL FN(cleanupTempo)(JNIEnv *env, jobject self) {
    aubio_tempo_t *o = get_ptr(env, self, "ptr_tempo");
    fvec_t *in = get_ptr(env, self, "input_tempo");
    fvec_t *out = get_ptr(env, self, "tempo");
    if (o) del_aubio_tempo(o);
    if (in) del_fvec(in);
    if (out) del_fvec(out);
    set_ptr(env, self, "ptr_tempo", NULL);
    set_ptr(env, self, "input_tempo", NULL);
    set_ptr(env, self, "tempo", NULL);
}

JNIEXPORT void JNICALL FN(initTempo)(JNIEnv *env, jobject self, jint winSize, jint sampleSize, jint sampleRate) {
    FN(cleanupTempo)(env, self);
    aubio_tempo_t *o = new_aubio_tempo("default", winSize, sampleSize, sampleRate);
    last_beat = aubio_tempo_get_last(o);
    set_ptr(env, self, "ptr_tempo", o);
    set_ptr(env, self, "input_tempo", new_fvec(sampleSize));
    set_ptr(env, self, "tempo", new_fvec(2));
}

/* Returns {beat flag (1 when the hop just run holds a beat, else 0), current BPM}. */
JNIEXPORT jfloatArray JNICALL FN(getTempo)(JNIEnv *env, jobject self, jfloat value, jint index) {
    aubio_tempo_t *o = get_ptr(env, self, "ptr_tempo");
    fvec_t *in = get_ptr(env, self, "input_tempo");
    fvec_t *out = get_ptr(env, self, "tempo");
    jfloat res[2] = {0, 0};
    if (o && index >= 0 && (uint_t) index < in->length) {
        in->data[index] = value;
        if ((uint_t) index == in->length - 1) {
            aubio_tempo_do(o, in, out);
            if (aubio_tempo_get_last(o) != last_beat) {
                last_beat = aubio_tempo_get_last(o);
                res[0] = !aubio_silence_detection(in, aubio_tempo_get_silence(o));
            }
        }
        res[1] = aubio_tempo_get_bpm(o);
    }
    jfloatArray result = (*env)->NewFloatArray(env, 2);
    (*env)->SetFloatArrayRegion(env, result, 0, 2, res);
    return result;
}

/* Sensitivity arrives as 50 minus the user's sensitivity; it is the tempo silence threshold in dB:
 * hops quieter than it report no beat. */
JNIEXPORT void JNICALL FN(setTempoParams)(JNIEnv *env, jobject self, jfloat sensitivityValue) {
    aubio_tempo_t *o = get_ptr(env, self, "ptr_tempo");
    if (o) aubio_tempo_set_silence(o, sensitivityValue);
}
