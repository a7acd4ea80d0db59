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
 * The calculations themselves (curve sets, measurements, setups, delta E) are not served: their
 * native methods are absent and fail with UnsatisfiedLinkError when called.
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
