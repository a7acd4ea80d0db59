/*
 * Stands in for the native PressSync calculation library "presssynccalc_jni" (System.loadLibrary
 * in com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet and PSC_JNI), which is not in the
 * tree.
 *
 * It serves only the settings the curve editor hands over when its window opens and the lists
 * its preferences offer (PSC_TCurveSet's CurveSetJNI):
 *  - the names of the density filter standards and of the delta E formulas, in the order the
 *    preferences store as index: the constants of the project's own enums PSC_TDensityFilterStandard
 *    and PSC_TLabFormula;
 *  - the density filter standard, paper-relative density and the delta E formula for CMYK and
 *    other inks, kept as set.
 * Curve sets (initCurveSet and the calls on its handle): a handle is made and disposed; no curve
 * set or template is here, so the lists of curve sets and templates are empty, loading, creating,
 * saving a curve set and starting a setup or measurement fail with an error the caller reads back
 * (getLastError, getLastErrorMsg, getLastErrorArguments: the name asked for), and a handle without
 * a curve set has no strategy, setup, history or pending measurement (0), is not dirty, and keeps
 * its annotation and info tags empty.
 * The calculations themselves (measurements, setups, delta E) are not served: their native methods
 * are absent and fail with UnsatisfiedLinkError when called.
 *
 * Built by stubs/native/build.sh into target/native/libpresssynccalc_jni.so; bin/run, bin/stubs
 * and the tests put that folder on java.library.path.
 */
#include <jni.h>

#include <stdio.h>

#define CURVESET(name) Java_com_ralletor_bg_core_dgc_presssynccalc_jni_PSC_1TCurveSet_00024CurveSetJNI_##name

#define ENUM_PKG "com/ralletor/bg/core/dgc/presssynccalc/jni/"

static int sDensityFilterStandard = 0;
static jboolean sDensityRelative = JNI_FALSE;
static int sDeltaEFunctionCMYK = 0;
static int sDeltaEFunctionOther = 0;

/* The names of the constants of enum type (values(), then name()), as a String[]; NULL when that fails. */
static jobjectArray EnumNames(JNIEnv *env, const char *type)
{
    char sig[256];
    jclass cls = (*env)->FindClass(env, type);
    if (cls == NULL)
    {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    snprintf(sig, sizeof sig, "()[L%s;", type);
    jmethodID values = (*env)->GetStaticMethodID(env, cls, "values", sig);
    jmethodID name = (*env)->GetMethodID(env, cls, "name", "()Ljava/lang/String;");
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    if (values == NULL || name == NULL || stringClass == NULL)
    {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    jobjectArray constants = (jobjectArray)(*env)->CallStaticObjectMethod(env, cls, values);
    if (constants == NULL || (*env)->ExceptionCheck(env))
    {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    jsize n = (*env)->GetArrayLength(env, constants);
    jobjectArray names = (*env)->NewObjectArray(env, n, stringClass, NULL);
    for (jsize i = 0; names != NULL && i < n; i++)
    {
        jobject constant = (*env)->GetObjectArrayElement(env, constants, i);
        jobject s = (*env)->CallObjectMethod(env, constant, name);
        (*env)->SetObjectArrayElement(env, names, i, s);
        (*env)->DeleteLocalRef(env, s);
        (*env)->DeleteLocalRef(env, constant);
    }
    return names;
}

JNIEXPORT jobjectArray JNICALL CURVESET(getDensityFilterStandardNames)(JNIEnv *env, jclass cls)
{
    return EnumNames(env, ENUM_PKG "PSC_TDensityFilterStandard");
}

JNIEXPORT jobjectArray JNICALL CURVESET(getDeltaEFunctionNames)(JNIEnv *env, jclass cls)
{
    return EnumNames(env, ENUM_PKG "PSC_TLabFormula");
}

JNIEXPORT void JNICALL CURVESET(setDensityFilterStandard)(JNIEnv *env, jclass cls, jint index)
{
    sDensityFilterStandard = index;
}

JNIEXPORT jint JNICALL CURVESET(getDensityFilterStandard)(JNIEnv *env, jclass cls)
{
    return sDensityFilterStandard;
}

JNIEXPORT void JNICALL CURVESET(setDensityRelative)(JNIEnv *env, jclass cls, jboolean relative)
{
    sDensityRelative = relative;
}

/* isCMYK: the formula for the process inks, else for the other inks */
JNIEXPORT void JNICALL CURVESET(setDeltaEFunction)(JNIEnv *env, jclass cls, jint index, jboolean isCMYK)
{
    if (isCMYK)
        sDeltaEFunctionCMYK = index;
    else
        sDeltaEFunctionOther = index;
}

/* ---- curve sets ---- */

#define ERR_NOCURVESET (-1)

static jlong sLastHandle = 0;
static int sLastError = 0;
static char sLastErrorMsg[512];
static char sLastErrorArg[256];

static jlong Fail(JNIEnv *env, const char *msg, jstring arg)
{
    const char *a = arg != NULL ? (*env)->GetStringUTFChars(env, arg, NULL) : NULL;
    sLastError = ERR_NOCURVESET;
    snprintf(sLastErrorArg, sizeof sLastErrorArg, "%s", a != NULL ? a : "");
    snprintf(sLastErrorMsg, sizeof sLastErrorMsg, "%s%s%s", msg, a != NULL ? ": " : "", a != NULL ? a : "");
    if (a != NULL)
        (*env)->ReleaseStringUTFChars(env, arg, a);
    return ERR_NOCURVESET;
}

static jobjectArray Strings(JNIEnv *env, int n, const char *only)
{
    jobjectArray r = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    if (r != NULL && n == 1)
        (*env)->SetObjectArrayElement(env, r, 0, (*env)->NewStringUTF(env, only));
    return r;
}

JNIEXPORT jlong JNICALL CURVESET(initCurveSet)(JNIEnv *env, jclass cls)
{
    return ++sLastHandle;
}

JNIEXPORT void JNICALL CURVESET(dispose)(JNIEnv *env, jclass cls, jlong h) {}

JNIEXPORT jstring JNICALL CURVESET(getAnnotation)(JNIEnv *env, jclass cls, jlong h)
{
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL CURVESET(setAnnotation)(JNIEnv *env, jclass cls, jlong h, jstring a) {}

JNIEXPORT jstring JNICALL CURVESET(getCurvesetInfoTagValue)(JNIEnv *env, jclass cls, jlong h, jstring tag)
{
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL CURVESET(setCurvesetInfoTagValue)(JNIEnv *env, jclass cls, jlong h, jstring tag, jstring v) {}

JNIEXPORT jlong JNICALL CURVESET(createCurveSet__JI_3Lcom_ralletor_bg_core_dgc_presssynccalc_jni_PSC_1TInk_2_3Lcom_ralletor_bg_core_dgc_presssynccalc_jni_PSC_1TInk_2)
    (JNIEnv *env, jclass cls, jlong h, jint license, jobjectArray inks, jobjectArray ratios)
{
    return Fail(env, "no curve set can be made here", NULL);
}

JNIEXPORT jlong JNICALL CURVESET(createCurveSet__JLjava_lang_String_2Ljava_lang_String_2)
    (JNIEnv *env, jclass cls, jlong h, jstring templ, jstring name)
{
    return Fail(env, "curve set template not found", templ);
}

JNIEXPORT jlong JNICALL CURVESET(loadCurveSet)(JNIEnv *env, jclass cls, jlong h, jstring name)
{
    return Fail(env, "curve set not found", name);
}

JNIEXPORT jboolean JNICALL CURVESET(isDirty)(JNIEnv *env, jclass cls, jlong h)
{
    return JNI_FALSE;
}

JNIEXPORT jlong JNICALL CURVESET(closeCurveSet)(JNIEnv *env, jclass cls, jlong h)
{
    return 0;
}

JNIEXPORT jlong JNICALL CURVESET(saveCurveSet)(JNIEnv *env, jclass cls, jlong h, jstring name, jboolean force)
{
    return Fail(env, "no curve set to save", name);
}

JNIEXPORT jlong JNICALL CURVESET(getPressyncStrategy)(JNIEnv *env, jclass cls, jlong h) { return 0; }
JNIEXPORT jlong JNICALL CURVESET(getActiveSetup)(JNIEnv *env, jclass cls, jlong h) { return 0; }
JNIEXPORT jlong JNICALL CURVESET(getIncompleteMeasurement)(JNIEnv *env, jclass cls, jlong h) { return 0; }
JNIEXPORT jlong JNICALL CURVESET(getHistory)(JNIEnv *env, jclass cls, jlong h) { return 0; }

JNIEXPORT jlong JNICALL CURVESET(startNewSetup)(JNIEnv *env, jclass cls, jlong h, jlong strategy, jlong history)
{
    return Fail(env, "no curve set loaded", NULL);
}

JNIEXPORT jlong JNICALL CURVESET(startNewMeasurement)(JNIEnv *env, jclass cls, jlong h, jint type, jlong strategy)
{
    return Fail(env, "no curve set loaded", NULL);
}

JNIEXPORT jobjectArray JNICALL CURVESET(getListOfPSCurveSets)(JNIEnv *env, jclass cls, jlong h)
{
    return Strings(env, 0, NULL);
}

JNIEXPORT jobjectArray JNICALL CURVESET(getListOfPSCurveSetTemplates)(JNIEnv *env, jclass cls, jlong h)
{
    return Strings(env, 0, NULL);
}

JNIEXPORT jint JNICALL CURVESET(getLastError)(JNIEnv *env, jclass cls, jlong h, jboolean reset)
{
    int e = sLastError;
    if (reset)
        sLastError = 0;
    return e;
}

JNIEXPORT jstring JNICALL CURVESET(getLastErrorMsg)(JNIEnv *env, jclass cls, jlong h, jboolean reset)
{
    jstring s = (*env)->NewStringUTF(env, sLastError != 0 ? sLastErrorMsg : "");
    if (reset)
        sLastError = 0;
    return s;
}

JNIEXPORT jobjectArray JNICALL CURVESET(getLastErrorArguments)(JNIEnv *env, jclass cls, jlong h, jboolean reset)
{
    jobjectArray r = Strings(env, sLastError != 0 ? 1 : 0, sLastErrorArg);
    if (reset)
        sLastError = 0;
    return r;
}

/* no warnings are raised here */
JNIEXPORT jint JNICALL CURVESET(getLastWarning)(JNIEnv *env, jclass cls, jlong h, jboolean reset) { return 0; }

JNIEXPORT jstring JNICALL CURVESET(getLastWarningMsg)(JNIEnv *env, jclass cls, jlong h, jboolean reset)
{
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jobjectArray JNICALL CURVESET(getLastWarningArguments)(JNIEnv *env, jclass cls, jlong h, jboolean reset)
{
    return Strings(env, 0, NULL);
}
