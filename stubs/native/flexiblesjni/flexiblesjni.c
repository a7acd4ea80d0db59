/*
 * Stands in for the native library "flexiblesjni" (System.loadLibrary in
 * com.ralletor.bg.pack.flexibles.flexcad.CADApplication.init), the core of the 3D flexible
 * packaging editor, which is not in the tree.
 *
 * It serves what the editor asks before a document is open, on this machine (Linux):
 *  - LicensingContext: the licensing store, which holds no product key here: no key, no licence
 *    (obtainProductLicense answers false), every activation or deactivation fails, no licence
 *    server answers. The editor's licence check therefore refuses, always.
 *  - Preferences: numbers kept by name (the length and volume units start at millimetres and
 *    millilitres) and the "show extras" switch, loaded from and saved to the preferences file the
 *    editor names; no recent files, since no document is ever opened here.
 *  - Design: the list of bag types of the core, which is empty here.
 *  - NativeLocalization, Logging, ApplicationResources: nothing to translate, no native log, no
 *    resource folder and no icons.
 * Documents, designs, appearances and views (the CAD engine itself) are not served: their
 * native methods are absent and fail with UnsatisfiedLinkError when called.
 *
 * Built by stubs/native/build.sh into target/native/libflexiblesjni.so; bin/run, bin/stubs and
 * the tests put that folder on java.library.path.
 */
#include <jni.h>

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define JNIF(cls, name) Java_com_ralletor_bg_pack_flexibles_JNI_##cls##_##name

#define RESULT_CLASS "com/ralletor/bg/pack/flexibles/JNI/LicensingContext$Result"
#define NOT_LICENSED "No licence can be activated or deactivated here."

/* ---------------------------------------------------------------- preferences */

#define MAX_PREFS 64
#define MAX_NAME 128

static char sPrefNames[MAX_PREFS][MAX_NAME];
static double sPrefValues[MAX_PREFS];
static int sNrOfPrefs = 0;
static char *sPrefsFile = NULL;

static const char *sShowExtras = "Show Extras";

/* Index of a preference, or -1. */
static int FindPref(const char *name)
{
    int i;
    for (i = 0; i < sNrOfPrefs; i++)
        if (strcmp(sPrefNames[i], name) == 0)
            return i;
    return -1;
}

static void SetPref(const char *name, double value)
{
    int i = FindPref(name);
    if (i < 0)
    {
        if (sNrOfPrefs >= MAX_PREFS || strlen(name) >= MAX_NAME)
            return;
        i = sNrOfPrefs++;
        strcpy(sPrefNames[i], name);
    }
    sPrefValues[i] = value;
}

static double GetPref(const char *name)
{
    int i = FindPref(name);
    return i < 0 ? 0.0 : sPrefValues[i];
}

static void DefaultPrefs(void)
{
    if (sNrOfPrefs > 0)
        return;
    SetPref("Default Length Unit", 1.0);    /* DimensionField.MM */
    SetPref("Default Volume Unit", 0.001);  /* VolumeField.ML */
    SetPref(sShowExtras, 0.0);
}

JNIEXPORT jboolean JNICALL JNIF(Preferences, load)(JNIEnv *env, jclass cls, jstring file)
{
    const char *path;
    FILE *f;
    char line[512], name[MAX_NAME];
    double value;

    DefaultPrefs();
    if (file == NULL)
        return JNI_FALSE;
    path = (*env)->GetStringUTFChars(env, file, NULL);
    free(sPrefsFile);
    sPrefsFile = strdup(path);
    (*env)->ReleaseStringUTFChars(env, file, path);
    f = fopen(sPrefsFile, "r");
    if (f == NULL)
        return JNI_FALSE;
    /* one <pref name="..." value="..."/> a line, as save writes them */
    while (fgets(line, sizeof line, f) != NULL)
        if (sscanf(line, " <pref name=\"%127[^\"]\" value=\"%lf\"/>", name, &value) == 2)
            SetPref(name, value);
    fclose(f);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNIF(Preferences, save)(JNIEnv *env, jclass cls)
{
    FILE *f;
    int i;
    if (sPrefsFile == NULL || (f = fopen(sPrefsFile, "w")) == NULL)
        return JNI_FALSE;
    fprintf(f, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<preferences>\n");
    for (i = 0; i < sNrOfPrefs; i++)
        fprintf(f, "  <pref name=\"%s\" value=\"%.17g\"/>\n", sPrefNames[i], sPrefValues[i]);
    fprintf(f, "</preferences>\n");
    return fclose(f) == 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jdouble JNICALL JNIF(Preferences, getDoubleValue)(JNIEnv *env, jclass cls, jstring name)
{
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    double value;
    DefaultPrefs();
    value = GetPref(n);
    (*env)->ReleaseStringUTFChars(env, name, n);
    return value;
}

JNIEXPORT void JNICALL JNIF(Preferences, setDoubleValue)(JNIEnv *env, jclass cls, jstring name, jdouble value)
{
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    DefaultPrefs();
    SetPref(n, value);
    (*env)->ReleaseStringUTFChars(env, name, n);
}

JNIEXPORT jstring JNICALL JNIF(Preferences, getProductName)(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "FlexCAD");
}

JNIEXPORT jstring JNICALL JNIF(Preferences, getVersionString)(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "stand-in core library");
}

JNIEXPORT jint JNICALL JNIF(Preferences, getNrOfRecentFiles)(JNIEnv *env, jclass cls)
{
    return 0;
}

JNIEXPORT jstring JNICALL JNIF(Preferences, getRecentFileSpec)(JNIEnv *env, jclass cls, jint i)
{
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL JNIF(Preferences, getRecentFileName)(JNIEnv *env, jclass cls, jint i)
{
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL JNIF(Preferences, clearRecentFiles)(JNIEnv *env, jclass cls)
{
}

JNIEXPORT jint JNICALL JNIF(Preferences, getMaxNrOfRecentFiles)(JNIEnv *env, jclass cls)
{
    return 4;
}

JNIEXPORT jboolean JNICALL JNIF(Preferences, getShowExtras)(JNIEnv *env, jclass cls)
{
    DefaultPrefs();
    return GetPref(sShowExtras) != 0.0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL JNIF(Preferences, setShowExtras)(JNIEnv *env, jclass cls, jboolean show)
{
    DefaultPrefs();
    SetPref(sShowExtras, show ? 1.0 : 0.0);
}

/* ---------------------------------------------------------------- licensing */

static int sAcquisitionMode = 0;        /* LicensingContext.LOCAL_MODE */
static char *sLicenseServer = NULL;

static jobject Failure(JNIEnv *env)
{
    jclass cls = (*env)->FindClass(env, RESULT_CLASS);
    jmethodID m;
    if (cls == NULL)
        return NULL;
    m = (*env)->GetStaticMethodID(env, cls, "failure", "(Ljava/lang/String;)L" RESULT_CLASS ";");
    if (m == NULL)
        return NULL;
    return (*env)->CallStaticObjectMethod(env, cls, m, (*env)->NewStringUTF(env, NOT_LICENSED));
}

JNIEXPORT jlong JNICALL JNIF(LicensingContext, create)(JNIEnv *env, jclass cls)
{
    return 1;
}

JNIEXPORT void JNICALL JNIF(LicensingContext, destroy)(JNIEnv *env, jclass cls, jlong handle)
{
}

JNIEXPORT jboolean JNICALL JNIF(LicensingContext, checkActivationServerConnection)(JNIEnv *env, jclass cls,
        jlong handle, jobject proxy)
{
    return JNI_FALSE;
}

JNIEXPORT jobject JNICALL JNIF(LicensingContext, networkActivate)(JNIEnv *env, jclass cls, jlong handle,
        jobject proxy, jstring user, jstring password, jstring key)
{
    return Failure(env);
}

JNIEXPORT jobject JNICALL JNIF(LicensingContext, networkDeactivate)(JNIEnv *env, jclass cls, jlong handle,
        jobject proxy, jstring key)
{
    return Failure(env);
}

JNIEXPORT jobject JNICALL JNIF(LicensingContext, saveActivationRequest)(JNIEnv *env, jclass cls, jlong handle,
        jstring user, jstring password, jstring key)
{
    return Failure(env);
}

JNIEXPORT jobject JNICALL JNIF(LicensingContext, saveDeactivationRequest)(JNIEnv *env, jclass cls, jlong handle,
        jstring user, jstring key)
{
    return Failure(env);
}

JNIEXPORT jobject JNICALL JNIF(LicensingContext, fileActivate)(JNIEnv *env, jclass cls, jlong handle, jstring key)
{
    return Failure(env);
}

JNIEXPORT jobject JNICALL JNIF(LicensingContext, fileDeactivate)(JNIEnv *env, jclass cls, jlong handle, jstring key)
{
    return Failure(env);
}

JNIEXPORT void JNICALL JNIF(LicensingContext, setAcquisitionMode)(JNIEnv *env, jclass cls, jlong handle, jint mode)
{
    sAcquisitionMode = mode;
}

JNIEXPORT jint JNICALL JNIF(LicensingContext, getAcquisitionMode)(JNIEnv *env, jclass cls, jlong handle)
{
    return sAcquisitionMode;
}

JNIEXPORT jboolean JNICALL JNIF(LicensingContext, obtainProductLicense)(JNIEnv *env, jclass cls, jlong handle)
{
    return JNI_FALSE;
}

JNIEXPORT jobject JNICALL JNIF(LicensingContext, getBestProductKey)(JNIEnv *env, jclass cls, jlong handle)
{
    return NULL;
}

JNIEXPORT jstring JNICALL JNIF(LicensingContext, getServicesServerURL)(JNIEnv *env, jclass cls, jlong handle)
{
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL JNIF(LicensingContext, getOfflineServicesURL)(JNIEnv *env, jclass cls, jlong handle)
{
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL JNIF(LicensingContext, getAccountCreationURL)(JNIEnv *env, jclass cls, jlong handle)
{
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL JNIF(LicensingContext, getAccountLoginURL)(JNIEnv *env, jclass cls, jlong handle)
{
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL JNIF(LicensingContext, getLostPasswordURL)(JNIEnv *env, jclass cls, jlong handle)
{
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL JNIF(LicensingContext, getNetworkLicenseServer)(JNIEnv *env, jclass cls, jlong handle)
{
    return (*env)->NewStringUTF(env, sLicenseServer != NULL ? sLicenseServer : "");
}

/* Keeps the server name for this run; NULL: no error. */
static jstring KeepServer(JNIEnv *env, jstring server)
{
    const char *s;
    if (server == NULL)
        return NULL;
    s = (*env)->GetStringUTFChars(env, server, NULL);
    free(sLicenseServer);
    sLicenseServer = strdup(s);
    (*env)->ReleaseStringUTFChars(env, server, s);
    return NULL;
}

JNIEXPORT jstring JNICALL JNIF(LicensingContext, setNetworkLicenseServer)(JNIEnv *env, jclass cls, jlong handle,
        jstring server)
{
    return KeepServer(env, server);
}

JNIEXPORT jstring JNICALL JNIF(LicensingContext, storeNetworkLicenseServer)(JNIEnv *env, jclass cls, jlong handle,
        jstring server)
{
    return KeepServer(env, server);
}

JNIEXPORT jboolean JNICALL JNIF(LicensingContext, checkNetworkLicenseServerConnection)(JNIEnv *env, jclass cls,
        jlong handle, jstring server)
{
    return JNI_FALSE;
}

/* ---------------------------------------------------------------- design types */

JNIEXPORT jint JNICALL JNIF(Design, getNrOfTypes)(JNIEnv *env, jclass cls)
{
    return 0;
}

JNIEXPORT jstring JNICALL JNIF(Design, getTypeDescription)(JNIEnv *env, jclass cls, jint type)
{
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL JNIF(Design, getTypeImagePath)(JNIEnv *env, jclass cls, jint type)
{
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jboolean JNICALL JNIF(Design, isTypeLicensed)(JNIEnv *env, jclass cls, jint type)
{
    return JNI_FALSE;
}

/* ---------------------------------------------------------------- localization, logging, resources */

JNIEXPORT jint JNICALL JNIF(NativeLocalization, getNumUntranslatedKeys)(JNIEnv *env, jclass cls)
{
    return 0;
}

JNIEXPORT jstring JNICALL JNIF(NativeLocalization, getUntranslatedKey)(JNIEnv *env, jclass cls, jint index)
{
    return NULL;
}

JNIEXPORT void JNICALL JNIF(NativeLocalization, addTranslation)(JNIEnv *env, jclass cls, jstring key, jstring text)
{
}

JNIEXPORT void JNICALL JNIF(Logging, initialize)(JNIEnv *env, jclass cls)
{
}

JNIEXPORT jstring JNICALL JNIF(ApplicationResources, getResourcesDirectory)(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "");
}

/* "": no such icon (Icons.getIcon then answers null). */
JNIEXPORT jstring JNICALL JNIF(ApplicationResources, getPathForIcon)(JNIEnv *env, jclass cls, jstring name)
{
    return (*env)->NewStringUTF(env, "");
}
