/* Stand-in for the FMOD effect engine behind org.fmod.effects.Example (and its older copy
 * com.alroza.toonhive.Example), libexample.so: it keeps the paths cBegin is given and, on save, writes the
 * input sound to the output path unchanged. Effects, toggles and playback do nothing. */
#include <jni.h>
#include <stdio.h>

static char in_path[4096], out_path[4096];

static void begin(JNIEnv *env, jstring in, jstring out)
{
    const char *s = (*env)->GetStringUTFChars(env, in, NULL);
    snprintf(in_path, sizeof in_path, "%s", s);
    (*env)->ReleaseStringUTFChars(env, in, s);
    s = (*env)->GetStringUTFChars(env, out, NULL);
    snprintf(out_path, sizeof out_path, "%s", s);
    (*env)->ReleaseStringUTFChars(env, out, s);
}

static jint save(void)
{
    FILE *in = fopen(in_path, "rb"), *out = in ? fopen(out_path, "wb") : NULL;
    char buf[65536];
    size_t n;
    if (!out) {
        if (in) fclose(in);
        return -1;
    }
    while ((n = fread(buf, 1, sizeof buf, in)) > 0) fwrite(buf, 1, n, out);
    fclose(in);
    fclose(out);
    return 0;
}

/* each native of both Example classes */
#define BOTH(ret, name, params, body) \
    JNIEXPORT ret JNICALL Java_org_fmod_effects_Example_##name params body \
    JNIEXPORT ret JNICALL Java_com_alroza_toonhive_Example_##name params body
#define NOP(name, ...) BOTH(void, name, (JNIEnv *env, jobject self, ##__VA_ARGS__), {})
#define F jfloat

BOTH(void, cBegin, (JNIEnv *env, jobject self, jstring in, jstring out), { begin(env, in, out); })
BOTH(void, cBeginForMultipleEffects, (JNIEnv *env, jobject self, jstring in, jstring out), { begin(env, in, out); })
BOTH(jint, cWriteAndEndSave, (JNIEnv *env, jobject self, jint ms), { return save(); })
BOTH(void, cEndSave, (JNIEnv *env, jobject self), { save(); })
BOTH(jboolean, cGetPaused, (JNIEnv *env, jobject self), { return JNI_FALSE; })
NOP(cPause) NOP(cUpdate) NOP(cEnd) NOP(cRemoveEffects)
NOP(cLowpassToggle) NOP(cHighpassToggle) NOP(cEchoToggle) NOP(cFlangeToggle)
NOP(cDistortionToggle) NOP(cChorusToggle) NOP(cParameqToggle)
NOP(cApplyPitch, F a, jint b) NOP(cApplyEcho, jint a, F b, F c, F d) NOP(cApplyTremolo, F a, F b, F c, F d, F e)
NOP(cApplyChorus, F a, F b, F c) NOP(cApplyDistortion, F a) NOP(cChangeFrequency, F a)
NOP(cApplyOscillator, jint a, F b) NOP(cApplyHighPass, jint a, F b) NOP(cApplyLowPass, jint a, F b)
NOP(cApplyFlange, F a, F b) NOP(cApplyReeverb, F a, F b, F c, F d)
NOP(cApplyPitchB, F a, F b) NOP(cApplyEchoB, F a, F b, F c, F d)
NOP(cApplyTremoloB, F a, F b, F c, F d, F e, F f, F g, F h)
NOP(cApplyChorusB, F a, F b, F c, F d, F e, F f, F g) NOP(cApplyDistortionB, F a)
NOP(cApplyOscillatorB, jint a, F b) NOP(cApplyHighPassB, F a, F b) NOP(cApplyLowPassB, F a, F b)
NOP(cApplyFlangeB, F a, F b, F c, F d)
NOP(cApplyReeverbB, F a, F b, F c, F d, F e, F f, F g, F h, F i, F j, F k, F l, F m, F n)
