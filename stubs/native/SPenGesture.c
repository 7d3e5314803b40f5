/*
 * Stand-in for libSPenGesture, the S Pen SDK's native gesture engine behind
 * com.samsung.spen.engine.gesture.SPenGestureEngineJni. A plain template matcher: each registered gesture is kept as
 * its points resampled evenly along the path; recognising gives the registered ids nearest first, with the mean point
 * distance x100 as the "degree" (0 = same shape). There is no default gesture set; user data saves to a file as is.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>

#define F(name) Java_com_samsung_spen_engine_gesture_SPenGestureEngineJni_jni_1TCC_1##name
#define N 32
#define MAX 64

typedef struct { int id; float p[N][2]; } Gesture;
static Gesture gestures[MAX];
static int count, nextId;

/* Points come as (x,y) byte pairs; (255,0) ends a stroke and (255,255) the gesture. */
static int resample(JNIEnv *env, jbyteArray array, int len, float out[N][2]) {
    float x[1024], y[1024], total = 0;
    int n = 0;
    jbyte *b = (*env)->GetByteArrayElements(env, array, NULL);
    for (int i = 0; i < len && n < 1024; i++) {
        unsigned char ux = b[2 * i], uy = b[2 * i + 1];
        if (ux == 255) {
            if (uy == 255) break;
            continue;
        }
        x[n] = ux;
        y[n] = uy;
        if (n > 0) total += hypotf(x[n] - x[n - 1], y[n] - y[n - 1]);
        n++;
    }
    (*env)->ReleaseByteArrayElements(env, array, b, JNI_ABORT);
    if (n == 0) return 0;
    float step = total / (N - 1), acc = 0, px = x[0], py = y[0];
    int k = 0;
    out[k][0] = px;
    out[k++][1] = py;
    for (int i = 1; i < n && k < N; i++) {
        float d = hypotf(x[i] - px, y[i] - py);
        while (d > 0 && acc + d >= step && k < N) {
            float t = (step - acc) / d;
            px += t * (x[i] - px);
            py += t * (y[i] - py);
            out[k][0] = px;
            out[k++][1] = py;
            d = hypotf(x[i] - px, y[i] - py);
            acc = 0;
        }
        acc += d;
        px = x[i];
        py = y[i];
    }
    for (; k < N; k++) {
        out[k][0] = x[n - 1];
        out[k][1] = y[n - 1];
    }
    return 1;
}

JNIEXPORT jboolean JNICALL F(OpenSPenGestureEngine)(JNIEnv *env, jobject o, jstring path) { return JNI_TRUE; }

JNIEXPORT jboolean JNICALL F(CloseSPenGestureEngine)(JNIEnv *env, jobject o) { return JNI_TRUE; }

JNIEXPORT jboolean JNICALL F(LoadDefaultSPenGestureData)(JNIEnv *env, jobject o) { return JNI_FALSE; }

JNIEXPORT jint JNICALL F(RegisterSPenGesture)(JNIEnv *env, jobject o, jbyteArray points, jint len) {
    if (count == MAX || !resample(env, points, len, gestures[count].p)) return -1;
    gestures[count].id = nextId++;
    return gestures[count++].id;
}

JNIEXPORT jint JNICALL F(RecognizeSPenGesture)(JNIEnv *env, jobject o, jbyteArray points, jint len, jintArray result) {
    float p[N][2];
    jint r[20];
    int found = 0;
    for (int i = 0; i < 20; i++) r[i] = -1;
    if (resample(env, points, len, p)) {
        for (int g = 0; g < count; g++) {
            float sum = 0;
            for (int k = 0; k < N; k++) sum += hypotf(p[k][0] - gestures[g].p[k][0], p[k][1] - gestures[g].p[k][1]);
            jint degree = (jint) (sum / N * 100);
            int at = found < 10 ? found++ : 10;
            while (at > 0 && r[2 * at - 1] > degree) {
                if (at < 10) {
                    r[2 * at] = r[2 * at - 2];
                    r[2 * at + 1] = r[2 * at - 1];
                }
                at--;
            }
            if (at < 10) {
                r[2 * at] = gestures[g].id;
                r[2 * at + 1] = degree;
            }
        }
    }
    (*env)->SetIntArrayRegion(env, result, 0, 20, r);
    return found;
}

JNIEXPORT jboolean JNICALL F(DeleteSPenGesture)(JNIEnv *env, jobject o, jint id) {
    for (int g = 0; g < count; g++) {
        if (gestures[g].id == id) {
            gestures[g] = gestures[--count];
            return JNI_TRUE;
        }
    }
    return JNI_FALSE;
}

static jboolean withFile(JNIEnv *env, jstring path, const char *mode, int save) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(name, mode);
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (f == NULL) return JNI_FALSE;
    int ok = save ? fwrite(&count, sizeof count, 1, f) && fwrite(&nextId, sizeof nextId, 1, f)
                    && fwrite(gestures, sizeof(Gesture), count, f) == (size_t) count
                  : fread(&count, sizeof count, 1, f) && fread(&nextId, sizeof nextId, 1, f) && count <= MAX
                    && fread(gestures, sizeof(Gesture), count, f) == (size_t) count;
    fclose(f);
    if (!ok && !save) count = 0;
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL F(LoadUserSPenGestureData)(JNIEnv *env, jobject o, jstring path) { return withFile(env, path, "rb", 0); }

JNIEXPORT jboolean JNICALL F(SaveUserSPenGestureData)(JNIEnv *env, jobject o, jstring path) { return withFile(env, path, "wb", 1); }
