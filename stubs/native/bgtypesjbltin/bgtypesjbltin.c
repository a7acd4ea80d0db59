/*
 * Stands in for the native library "bgtypesjbltin" (System.loadLibrary in
 * com.ralletor.bg.core.server.bgtypes.BG_TUtils.LoadDLL), which is not in the tree.
 *
 * It serves the native methods of BG_TUtils and BG_TURL on this machine (Linux):
 *  - BG_TUtils: process id, build number and product tree name (taken from the project's own
 *    BG_TBuildInfo), file copy, file attributes, directory creation after a template, raising a
 *    signal;
 *  - BG_TURL: the Windows registry, UNC names and network shares, which do not exist here: no
 *    registry entries, no UNC name, no shares.
 *
 * Built by stubs/native/build.sh into target/native/libbgtypesjbltin.so; bin/run, bin/stubs and
 * the tests put that folder on java.library.path.
 */
#include <jni.h>

#include <errno.h>
#include <fcntl.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/types.h>
#include <unistd.h>

#define UTILS(name) Java_com_ralletor_bg_core_server_bgtypes_BG_1TUtils_##name
#define URL(name) Java_com_ralletor_bg_core_server_bgtypes_BG_1TURL_##name

/* BG_TUtils.FILE_ATTRIBUTE_READONLY / FILE_ATTRIBUTE_HIDDEN */
#define ATTR_READONLY 5
#define ATTR_HIDDEN 6

/* Windows' SIGBREAK, which BG_TUtils raises to get a thread dump; SIGQUIT does that here. */
#define WIN_SIGBREAK 21

/* Calls a static String method without arguments of BG_TBuildInfo; NULL when that fails. */
static jstring BuildInfo(JNIEnv *env, const char *method)
{
    jclass cls = (*env)->FindClass(env, "com/ralletor/bg/core/server/bgtypes/BG_TBuildInfo");
    if (cls == NULL) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    jmethodID mid = (*env)->GetStaticMethodID(env, cls, method, "()Ljava/lang/String;");
    if (mid == NULL) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    jstring s = (jstring)(*env)->CallStaticObjectMethod(env, cls, mid);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return s;
}

JNIEXPORT jint JNICALL UTILS(nProcessID)(JNIEnv *env, jclass cls)
{
    return (jint)getpid();
}

/* "<build number>;<date> <time>", as GetServerVersionEx splits it at ';'. */
JNIEXPORT jstring JNICALL UTILS(nBuildNumber)(JNIEnv *env, jclass cls)
{
    char buf[256];
    const char *parts[3] = {"?", "", ""};
    jstring s[3];
    const char *names[3] = {"GetBuildNumber", "GetDate", "GetTime"};
    for (int i = 0; i < 3; i++) {
        s[i] = BuildInfo(env, names[i]);
        if (s[i] != NULL)
            parts[i] = (*env)->GetStringUTFChars(env, s[i], NULL);
    }
    snprintf(buf, sizeof buf, "%s;%s %s", parts[0], parts[1], parts[2]);
    for (int i = 0; i < 3; i++) {
        if (s[i] != NULL)
            (*env)->ReleaseStringUTFChars(env, s[i], parts[i]);
    }
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jstring JNICALL UTILS(nProductTreeName)(JNIEnv *env, jclass cls)
{
    jstring s = BuildInfo(env, "GetProductTreeName");
    return s != NULL ? s : (*env)->NewStringUTF(env, "?");
}

JNIEXPORT void JNICALL UTILS(nRaise)(JNIEnv *env, jclass cls, jint sig)
{
    raise(sig == WIN_SIGBREAK ? SIGQUIT : (int)sig);
}

/* Copies a file; NULL when done, else the reason. */
JNIEXPORT jstring JNICALL UTILS(nCopyFile)(JNIEnv *env, jclass cls, jstring jfrom, jstring jto,
                                           jboolean overwrite)
{
    char msg[512];
    msg[0] = 0;
    const char *from = (*env)->GetStringUTFChars(env, jfrom, NULL);
    const char *to = (*env)->GetStringUTFChars(env, jto, NULL);
    struct stat st;
    int in = -1, out = -1;

    if (stat(from, &st) != 0) {
        snprintf(msg, sizeof msg, "%s: %s", from, strerror(errno));
    } else if (!overwrite && access(to, F_OK) == 0) {
        snprintf(msg, sizeof msg, "%s: exists", to);
    } else if ((in = open(from, O_RDONLY)) < 0) {
        snprintf(msg, sizeof msg, "%s: %s", from, strerror(errno));
    } else if ((out = open(to, O_WRONLY | O_CREAT | O_TRUNC, st.st_mode & 07777)) < 0) {
        snprintf(msg, sizeof msg, "%s: %s", to, strerror(errno));
    } else {
        char buf[65536];
        ssize_t n;
        while ((n = read(in, buf, sizeof buf)) > 0) {
            char *p = buf;
            while (n > 0) {
                ssize_t w = write(out, p, (size_t)n);
                if (w < 0) {
                    snprintf(msg, sizeof msg, "%s: %s", to, strerror(errno));
                    n = -1;
                    break;
                }
                p += w;
                n -= w;
            }
            if (n < 0)
                break;
        }
        if (n < 0 && msg[0] == 0)
            snprintf(msg, sizeof msg, "%s: %s", from, strerror(errno));
    }
    if (in >= 0)
        close(in);
    if (out >= 0 && close(out) != 0 && msg[0] == 0)
        snprintf(msg, sizeof msg, "%s: %s", to, strerror(errno));

    (*env)->ReleaseStringUTFChars(env, jfrom, from);
    (*env)->ReleaseStringUTFChars(env, jto, to);
    return msg[0] ? (*env)->NewStringUTF(env, msg) : NULL;
}

/* Read-only: the write permissions are taken away or given back (as the umask allows).
 * Hidden: no such attribute here (hidden files are named with a leading '.'): false. */
JNIEXPORT jboolean JNICALL UTILS(nSetFileAttribute)(JNIEnv *env, jclass cls, jstring jname,
                                                    jshort attribute, jboolean enabled)
{
    jboolean rv = JNI_FALSE;
    if (attribute != ATTR_READONLY)
        return rv;
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    struct stat st;
    if (stat(name, &st) == 0) {
        mode_t mode = st.st_mode & 07777;
        if (enabled) {
            mode &= ~(S_IWUSR | S_IWGRP | S_IWOTH);
        } else {
            mode_t mask = umask(0);
            umask(mask);
            mode |= (S_IWUSR | S_IWGRP | S_IWOTH) & ~mask;
        }
        rv = chmod(name, mode) == 0 ? JNI_TRUE : JNI_FALSE;
    }
    (*env)->ReleaseStringUTFChars(env, jname, name);
    return rv;
}

/* Gives src the permissions of the template directory dest; 0 when done, else errno. */
JNIEXPORT jint JNICALL UTILS(nApplyAttributes)(JNIEnv *env, jclass cls, jstring jsrc, jstring jdest)
{
    const char *src = (*env)->GetStringUTFChars(env, jsrc, NULL);
    const char *dest = (*env)->GetStringUTFChars(env, jdest, NULL);
    struct stat st;
    int rc = 0;
    if (stat(dest, &st) != 0 || chmod(src, st.st_mode & 07777) != 0)
        rc = errno;
    (*env)->ReleaseStringUTFChars(env, jsrc, src);
    (*env)->ReleaseStringUTFChars(env, jdest, dest);
    return rc;
}

/* Creates the directory src after the template directory dest; 0 when done, else errno. */
JNIEXPORT jint JNICALL UTILS(nCreateDirectoryEx)(JNIEnv *env, jclass cls, jstring jsrc, jstring jdest)
{
    const char *src = (*env)->GetStringUTFChars(env, jsrc, NULL);
    const char *dest = (*env)->GetStringUTFChars(env, jdest, NULL);
    struct stat st;
    int rc = 0;
    if (stat(dest, &st) != 0)
        rc = errno;
    else if (mkdir(src, st.st_mode & 07777) != 0)
        rc = errno;
    (*env)->ReleaseStringUTFChars(env, jsrc, src);
    (*env)->ReleaseStringUTFChars(env, jdest, dest);
    return rc;
}

/* No Windows registry here: no entries. */
JNIEXPORT jobjectArray JNICALL URL(GetRegistryEntries)(JNIEnv *env, jclass cls, jstring key)
{
    return NULL;
}

/* No mapped network drives here: no UNC name for a path. */
JNIEXPORT jstring JNICALL URL(GetUNC)(JNIEnv *env, jclass cls, jstring path)
{
    return NULL;
}

/* No network shares here: the table is left empty. */
JNIEXPORT void JNICALL URL(GetShares)(JNIEnv *env, jclass cls, jobject table)
{
}
