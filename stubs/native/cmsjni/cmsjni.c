/*
 * Stands in for the native colour-management library "cmsjni" (System.loadLibrary in
 * com.ralletor.bg.core.color.cms.cmsjni.CmsJni), which is not in the tree.
 *
 * The curve editors ask it for the ink database. Here the session opens (TCMS_Init) and the ink
 * database is empty: no ink books, no inks, no book or ink name to convert (NULL), no ink values.
 *
 * Built by stubs/native/build.sh into target/native/libcmsjni.so; bin/run, bin/stubs and the
 * tests put that folder on java.library.path. The other libraries CmsJni loads first (UTF8FS,
 * CDL, ...) are not needed; their absence is only printed.
 */
#include <jni.h>

#define CMS(name) Java_com_ralletor_bg_core_color_cms_cmsjni_CmsJni_##name

JNIEXPORT jint JNICALL CMS(TCMS_1Init)(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jint JNICALL CMS(TCMS_1End)(JNIEnv *env, jclass cls) { return 0; }

/* no ink books */
JNIEXPORT jobjectArray JNICALL CMS(TIDB_1ListInkBooks)(JNIEnv *env, jclass cls)
{
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    return stringClass == NULL ? NULL : (*env)->NewObjectArray(env, 0, stringClass, NULL);
}

/* no such book: no list of inks; no such ink: handle 0 */
JNIEXPORT jlongArray JNICALL CMS(TIDB_1ListInks)(JNIEnv *env, jclass cls, jstring book) { return NULL; }
JNIEXPORT jlong JNICALL CMS(TIDB_1GetInk)(JNIEnv *env, jclass cls, jstring book, jstring ink) { return 0; }
JNIEXPORT jlong JNICALL CMS(TIDB_1GetInkFromBGName)(JNIEnv *env, jclass cls, jstring book, jstring ink) { return 0; }

/* the calls on an ink that is not there */
JNIEXPORT jint JNICALL CMS(TInk_1Kill)(JNIEnv *env, jclass cls, jlong ink) { return -1; }
JNIEXPORT jstring JNICALL CMS(TInk_1GetName)(JNIEnv *env, jclass cls, jlong ink) { return NULL; }
JNIEXPORT jstring JNICALL CMS(TInk_1GetBGName)(JNIEnv *env, jclass cls, jlong ink) { return NULL; }
JNIEXPORT jstring JNICALL CMS(TInk_1GetBGBook)(JNIEnv *env, jclass cls, jlong ink) { return NULL; }
JNIEXPORT jdoubleArray JNICALL CMS(TInk_1GetValue)(JNIEnv *env, jclass cls, jlong ink, jstring space, jint n, jint len)
{ return NULL; }

/* names of books and inks that are not there */
JNIEXPORT jstring JNICALL CMS(TIDB_1GUINameToBGNameOfBook)(JNIEnv *env, jclass cls, jstring book) { return NULL; }
JNIEXPORT jstring JNICALL CMS(TIDB_1GUINameToBGNameOfInk)(JNIEnv *env, jclass cls, jstring book, jstring ink) { return NULL; }
JNIEXPORT jstring JNICALL CMS(TIDB_1BGNameToGUINameOfBook)(JNIEnv *env, jclass cls, jstring book) { return NULL; }
JNIEXPORT jstring JNICALL CMS(TIDB_1BGNameToGUINameOfInk)(JNIEnv *env, jclass cls, jstring book, jstring ink) { return NULL; }
JNIEXPORT jstring JNICALL CMS(TIDB_1Shrt2Cn)(JNIEnv *env, jclass cls, jstring shortName, jstring lang) { return NULL; }
