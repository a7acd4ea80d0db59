/*
 * Stands in for the native licence library "flexjni" (System.loadLibrary in
 * com.ralletor.bg.core.base.flex.flexjni.FlexJni), which is not in the tree. It refuses every
 * licence: a session opens, but no feature is licensed (flex_info answers -1, no licences are
 * counted, none can be taken), so the programs that ask say so and end as without a licence.
 *
 * Built by stubs/native/build.sh into target/native/libflexjni.so. FlexJni also asks for a
 * library "flex" first; its absence is only printed.
 */
#include <jni.h>

#define FLEX(name) Java_com_ralletor_bg_core_base_flex_flexjni_FlexJni_##name

/* handle of the licence session: any positive value opens it */
JNIEXPORT jlong JNICALL FLEX(nflex_1init)(JNIEnv *env, jclass cls) { return 1; }
JNIEXPORT jlong JNICALL FLEX(nflex_1initEx)(JNIEnv *env, jclass cls, jint mode) { return 1; }
JNIEXPORT void JNICALL FLEX(nflex_1exit)(JNIEnv *env, jclass cls) { }

/* 0 would mean licensed: every feature is refused */
JNIEXPORT jint JNICALL FLEX(nflex_1info)(JNIEnv *env, jclass cls, jstring feature) { return -1; }
JNIEXPORT jint JNICALL FLEX(nflex_1numberlicenses)(JNIEnv *env, jclass cls, jstring feature) { return 0; }
JNIEXPORT jint JNICALL FLEX(nflex_1alloc)(JNIEnv *env, jclass cls, jstring feature) { return -1; }
JNIEXPORT jint JNICALL FLEX(nflex_1free)(JNIEnv *env, jclass cls, jstring feature) { return -1; }
JNIEXPORT void JNICALL FLEX(nflex_1set_1location)(JNIEnv *env, jclass cls, jstring location) { }
JNIEXPORT jstring JNICALL FLEX(nflex_1vendorstring)(JNIEnv *env, jclass cls, jstring vendor) { return NULL; }
