/*
 * Stands in for the native curve library "ccurvejni" (System.loadLibrary in
 * com.ralletor.bg.core.dgc.ccurve.ccurvejni.CCurveJni_TCurveReader), which is not in the tree.
 *
 * It serves the library part, on this machine (Linux):
 *  - a library opens on the DGC folder: the Java property dgc.dir when set (as for the DGCServer),
 *    else <DATAROOT>/bg_data_dgc_v010 (DATAROOT: Java property, else environment), the folder the
 *    config server stand-in gives for bg_data_dgc; or on the folder the caller names
 *    (InitCCurveLibRoot). GetLastError tells when no folder is defined (-10), the folder cannot be
 *    read (-11) or its refdgc folder cannot be read (-12);
 *  - the lists of resources are the files of that folder by extension, one folder for all types
 *    as the DGCServer keeps them (DGC_TLocalMgr): .dgc (types 1, 2), .scrdgc (4), .icpro (8),
 *    .prsync (64), .ted (128), and refdgc/<name>.dgc (16); sorted by name, with extension.
 * The curve engine itself is not here: no curve file is read or written. Opening or creating a
 * resource, a combiner or a pack answers 0 with the error "not supported" (-100), or "resource
 * not found" (-50) for a file that does not exist; the calls on resources answer as on a
 * resource that is not there: nothing done, no values, no names, empty lists.
 *
 * Built by stubs/native/build.sh into target/native/libccurvejni.so; bin/run, bin/stubs and the
 * tests put that folder on java.library.path. The other libraries CCurveJni_TCurveReader loads
 * first (UTF8FS, CDL, ...) are not needed; their absence is only printed.
 */
#include <jni.h>

#include <dirent.h>
#include <errno.h>
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <unistd.h>

#define PKG(name) Java_com_ralletor_bg_core_dgc_ccurve_ccurvejni_##name
#define READER(name) PKG(CCurveJni_1TCurveReader_##name)
#define DGC(name) PKG(CCurveJni_1TDgc_##name)
#define STRAT(name) PKG(CCurveJni_1TDgcStrategy_##name)
#define PSSTRAT(name) PKG(CCurveJni_1TPressSyncStrategy_##name)
#define COMB(name) PKG(CCurveJni_1TCombiner_##name)
#define PACK(name) PKG(CCurveJni_1TPacker_##name)

/* error values of CCurveJni_TCurveReader */
#define CCURVE_OK 0
#define CCURVE_ERR_UNSPECIFIED -1
#define CCURVE_ERR_NO_BG_DATA_DGC_DEFINED -10
#define CCURVE_ERR_DGCDIR_NOT_ACCESIBLE -11
#define CCURVE_ERR_REFDGCDIR_NOT_ACCESIBLE -12
#define CCURVE_ERR_RESOURCE_NOT_FOUND -50
#define CCURVE_ERR_NOT_SUPPORTED -100

/* resource types of CCurveJni_TCurveReader */
#define CCURVE_REF_DGC 16

#define REF_FOLDER "refdgc"
#define DGC_FOLDER "bg_data_dgc_v010"

/* ---------------------------------------------------------------- libraries */

#define MAX_LIBS 16

typedef struct
{
    int used;
    char root[PATH_MAX];
    int lastError;
    int pressSyncMajor;
} Lib;

static Lib sLibs[MAX_LIBS];

/* The library of a handle (1..MAX_LIBS), or NULL. */
static Lib *GetLib(jlong id)
{
    if (id < 1 || id > MAX_LIBS || !sLibs[id - 1].used)
        return NULL;
    return &sLibs[id - 1];
}

static void SetError(jlong id, int err)
{
    Lib *lib = GetLib(id);
    if (lib != NULL)
        lib->lastError = err;
}

/* A readable folder: 0; else the errno of the failure. */
static int FolderError(const char *path)
{
    struct stat st;
    if (stat(path, &st) != 0)
        return errno;
    if (!S_ISDIR(st.st_mode))
        return ENOTDIR;
    return access(path, R_OK | X_OK) == 0 ? 0 : errno;
}

/* Opens a library on root (NULL or "" when no folder is defined); its handle, 0 when all are in use. */
static jlong OpenLib(const char *root)
{
    int i;
    for (i = 0; i < MAX_LIBS; i++)
    {
        if (!sLibs[i].used)
            break;
    }
    if (i == MAX_LIBS)
        return 0;
    Lib *lib = &sLibs[i];
    memset(lib, 0, sizeof *lib);
    lib->used = 1;
    if (root == NULL || root[0] == '\0')
        lib->lastError = CCURVE_ERR_NO_BG_DATA_DGC_DEFINED;
    else
    {
        snprintf(lib->root, sizeof lib->root, "%s", root);
        char ref[PATH_MAX];
        snprintf(ref, sizeof ref, "%s/%s", root, REF_FOLDER);
        int refError = FolderError(ref);
        if (FolderError(root) != 0)
            lib->lastError = CCURVE_ERR_DGCDIR_NOT_ACCESIBLE;
        else if (refError != 0 && refError != ENOENT) /* no refdgc folder: no reference DGCs */
            lib->lastError = CCURVE_ERR_REFDGCDIR_NOT_ACCESIBLE;
    }
    return i + 1;
}

/* The Java system property name into buf; 0 when it is not set. */
static int JavaProperty(JNIEnv *env, const char *name, char *buf, size_t size)
{
    jclass cls = (*env)->FindClass(env, "java/lang/System");
    if (cls == NULL)
    {
        (*env)->ExceptionClear(env);
        return 0;
    }
    jmethodID mid = (*env)->GetStaticMethodID(env, cls, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    if (mid == NULL)
    {
        (*env)->ExceptionClear(env);
        return 0;
    }
    jstring value = (jstring)(*env)->CallStaticObjectMethod(env, cls, mid, (*env)->NewStringUTF(env, name));
    if ((*env)->ExceptionCheck(env))
    {
        (*env)->ExceptionClear(env);
        return 0;
    }
    if (value == NULL)
        return 0;
    const char *s = (*env)->GetStringUTFChars(env, value, NULL);
    snprintf(buf, size, "%s", s);
    (*env)->ReleaseStringUTFChars(env, value, s);
    return buf[0] != '\0';
}

JNIEXPORT jlong JNICALL READER(InitCCurveLib)(JNIEnv *env, jclass cls)
{
    char dir[PATH_MAX - 32], root[PATH_MAX];
    const char *dataRoot;
    if (JavaProperty(env, "dgc.dir", root, sizeof root))
        return OpenLib(root);
    if (JavaProperty(env, "DATAROOT", dir, sizeof dir))
        dataRoot = dir;
    else
        dataRoot = getenv("DATAROOT");
    if (dataRoot == NULL || dataRoot[0] == '\0')
        return OpenLib(NULL);
    snprintf(root, sizeof root, "%s/%s", dataRoot, DGC_FOLDER);
    return OpenLib(root);
}

JNIEXPORT jlong JNICALL READER(InitCCurveLibRoot)(JNIEnv *env, jclass cls, jstring path)
{
    if (path == NULL)
        return OpenLib(NULL);
    const char *s = (*env)->GetStringUTFChars(env, path, NULL);
    jlong id = OpenLib(s);
    (*env)->ReleaseStringUTFChars(env, path, s);
    return id;
}

JNIEXPORT void JNICALL READER(ExitCCurveLib)(JNIEnv *env, jclass cls, jlong ccurveLib)
{
    Lib *lib = GetLib(ccurveLib);
    if (lib != NULL)
        lib->used = 0;
}

JNIEXPORT jstring JNICALL READER(GetRootDir)(JNIEnv *env, jclass cls, jlong ccurveLib)
{
    Lib *lib = GetLib(ccurveLib);
    return lib == NULL || lib->root[0] == '\0' ? NULL : (*env)->NewStringUTF(env, lib->root);
}

JNIEXPORT jint JNICALL READER(GetLastError)(JNIEnv *env, jclass cls, jlong ccurveLib)
{
    Lib *lib = GetLib(ccurveLib);
    return lib == NULL ? CCURVE_ERR_UNSPECIFIED : lib->lastError;
}

JNIEXPORT jint JNICALL READER(SetPressSyncSupport)(JNIEnv *env, jclass cls, jlong ccurveLib, jint major)
{
    Lib *lib = GetLib(ccurveLib);
    if (lib == NULL)
        return CCURVE_ERR_UNSPECIFIED;
    lib->pressSyncMajor = major;
    lib->lastError = CCURVE_OK;
    return CCURVE_OK;
}

/* ---------------------------------------------------------------- lists of resources */

/* extension -> resource types it serves, in the DGC folder itself */
static const struct { const char *ext; int types; } sExtensions[] = {
    {".dgc", 1 | 2}, {".scrdgc", 4}, {".icpro", 8}, {".prsync", 64}, {".ted", 128},
};

typedef struct
{
    char **names;
    int count, size;
} Names;

static void AddName(Names *list, const char *name)
{
    if (list->count == list->size)
    {
        int size = list->size == 0 ? 32 : 2 * list->size;
        char **names = realloc(list->names, size * sizeof *names);
        if (names == NULL)
            return;
        list->names = names;
        list->size = size;
    }
    char *copy = strdup(name);
    if (copy != NULL)
        list->names[list->count++] = copy;
}

static int HasExtension(const char *name, const char *ext)
{
    size_t n = strlen(name), e = strlen(ext);
    return n > e && strcasecmp(name + n - e, ext) == 0;
}

/* Adds the regular files of folder whose types (by extension; refOnly: .dgc only) meet filter. -1 when the folder cannot be read. */
static int ListFolder(const char *folder, int filter, int refOnly, Names *list)
{
    DIR *dir = opendir(folder);
    if (dir == NULL)
        return -1;
    struct dirent *entry;
    char path[PATH_MAX];
    struct stat st;
    while ((entry = readdir(dir)) != NULL)
    {
        snprintf(path, sizeof path, "%s/%s", folder, entry->d_name);
        if (stat(path, &st) != 0 || !S_ISREG(st.st_mode))
            continue;
        if (refOnly)
        {
            if (HasExtension(entry->d_name, ".dgc"))
                AddName(list, entry->d_name);
            continue;
        }
        for (size_t i = 0; i < sizeof sExtensions / sizeof sExtensions[0]; i++)
        {
            if ((sExtensions[i].types & filter) != 0 && HasExtension(entry->d_name, sExtensions[i].ext))
            {
                AddName(list, entry->d_name);
                break;
            }
        }
    }
    closedir(dir);
    return 0;
}

static int CompareNames(const void *a, const void *b)
{
    return strcasecmp(*(char *const *)a, *(char *const *)b);
}

/* A String[] of the names (freed here), or NULL. */
static jobjectArray ToJava(JNIEnv *env, Names *list)
{
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jobjectArray array = stringClass == NULL ? NULL : (*env)->NewObjectArray(env, list->count, stringClass, NULL);
    for (int i = 0; i < list->count; i++)
    {
        if (array != NULL)
        {
            jstring s = (*env)->NewStringUTF(env, list->names[i]);
            (*env)->SetObjectArrayElement(env, array, i, s);
            (*env)->DeleteLocalRef(env, s);
        }
        free(list->names[i]);
    }
    free(list->names);
    list->names = NULL;
    list->count = list->size = 0;
    return array;
}

static jobjectArray EmptyList(JNIEnv *env)
{
    Names none = {NULL, 0, 0};
    return ToJava(env, &none);
}

JNIEXPORT jobjectArray JNICALL READER(ListOfResources)(JNIEnv *env, jclass cls, jlong ccurveLib, jint filter)
{
    Lib *lib = GetLib(ccurveLib);
    if (lib == NULL)
        return NULL;
    Names list = {NULL, 0, 0};
    lib->lastError = CCURVE_OK;
    if (lib->root[0] == '\0')
        lib->lastError = CCURVE_ERR_NO_BG_DATA_DGC_DEFINED;
    else
    {
        if ((filter & ~CCURVE_REF_DGC) != 0 && ListFolder(lib->root, filter, 0, &list) != 0)
            lib->lastError = CCURVE_ERR_DGCDIR_NOT_ACCESIBLE;
        if ((filter & CCURVE_REF_DGC) != 0)
        {
            char ref[PATH_MAX];
            snprintf(ref, sizeof ref, "%s/%s", lib->root, REF_FOLDER);
            if (ListFolder(ref, filter, 1, &list) != 0 && errno != ENOENT)
                lib->lastError = CCURVE_ERR_REFDGCDIR_NOT_ACCESIBLE;
        }
    }
    if (list.count > 1)
        qsort(list.names, list.count, sizeof *list.names, CompareNames);
    return ToJava(env, &list);
}

/* ---------------------------------------------------------------- resources: none are read here */

/* Opening path (absolute, or relative to the DGC folder): "not found" when no such file, else "not supported". */
static jlong OpenResource(JNIEnv *env, jlong ccurveLib, jstring path)
{
    Lib *lib = GetLib(ccurveLib);
    if (lib == NULL)
        return 0;
    int err = CCURVE_ERR_RESOURCE_NOT_FOUND;
    if (path != NULL)
    {
        const char *s = (*env)->GetStringUTFChars(env, path, NULL);
        char full[PATH_MAX];
        if (s[0] == '/')
            snprintf(full, sizeof full, "%s", s);
        else
            snprintf(full, sizeof full, "%s/%s", lib->root, s);
        if (access(full, F_OK) == 0)
            err = CCURVE_ERR_NOT_SUPPORTED;
        (*env)->ReleaseStringUTFChars(env, path, s);
    }
    lib->lastError = err;
    return 0;
}

/* The answers on a resource, combiner or pack that is not there: the error is set, nothing is done. */
#define NONE(lib) (SetError((lib), CCURVE_ERR_NOT_SUPPORTED))
#define ARGS JNIEnv *env, jclass cls, jlong lib, jlong id

JNIEXPORT jlong JNICALL READER(InitCCurveResource)(JNIEnv *env, jclass cls, jlong lib, jstring path)
{ return OpenResource(env, lib, path); }
JNIEXPORT void JNICALL READER(KillCCurveResource)(ARGS) { }
JNIEXPORT jint JNICALL READER(Upgrade)(ARGS) { NONE(lib); return CCURVE_ERR_NOT_SUPPORTED; }
JNIEXPORT jdoubleArray JNICALL READER(GetCompensationTable)(ARGS, jint size, jstring ink, jstring dot, jstring lpi, jdouble w, jdouble h, jint angle)
{ NONE(lib); return NULL; }
JNIEXPORT jdouble JNICALL READER(GetCompensationValue)(ARGS, jdouble v, jstring ink, jstring dot, jstring lpi, jdouble w, jdouble h, jint angle)
{ NONE(lib); return 0; }
JNIEXPORT jstring JNICALL READER(GetCompensationName)(ARGS, jstring ink, jstring dot, jstring lpi, jdouble w, jdouble h, jint angle)
{ NONE(lib); return NULL; }
JNIEXPORT jint JNICALL READER(GetCurveType)(ARGS) { NONE(lib); return 0; }
JNIEXPORT jstring JNICALL READER(GetName)(ARGS) { NONE(lib); return NULL; }
JNIEXPORT jboolean JNICALL READER(NeedsSaving)(ARGS) { return JNI_FALSE; }
JNIEXPORT jint JNICALL READER(SaveAs)(ARGS, jstring path) { NONE(lib); return CCURVE_ERR_NOT_SUPPORTED; }
JNIEXPORT jstring JNICALL READER(CCurveStrategySetDGCNode)(ARGS, jstring node, jstring ink, jstring halftone, jstring lpi)
{ NONE(lib); return NULL; }
JNIEXPORT jstring JNICALL READER(CCurveStrategySetPSCurveSetNode)(ARGS, jstring node, jstring ink, jstring shape, jstring lpi)
{ NONE(lib); return NULL; }
JNIEXPORT jint JNICALL READER(IsCloudResourceCanBeSaved)(JNIEnv *env, jclass cls, jlong lib, jstring path, jint edit, jstring user, jstring group)
{ NONE(lib); return CCURVE_ERR_NOT_SUPPORTED; }

/* CCurveJni_TDgc */
JNIEXPORT jlong JNICALL DGC(NewDGCResource)(JNIEnv *env, jclass cls, jlong lib, jstring name) { NONE(lib); return 0; }
JNIEXPORT jlong JNICALL DGC(InitDGCResource)(JNIEnv *env, jclass cls, jlong lib, jstring path, jboolean ref)
{ return OpenResource(env, lib, path); }
JNIEXPORT jlong JNICALL DGC(NewDGCResourceFromASCIIFile)(JNIEnv *env, jclass cls, jlong lib, jstring path, jboolean ref, jchar sep)
{ return OpenResource(env, lib, path); }
JNIEXPORT jint JNICALL DGC(SaveAsRef)(ARGS, jstring path) { NONE(lib); return CCURVE_ERR_NOT_SUPPORTED; }
JNIEXPORT jint JNICALL DGC(SaveAsASCII)(ARGS, jstring path, jchar sep) { NONE(lib); return CCURVE_ERR_NOT_SUPPORTED; }
JNIEXPORT jboolean JNICALL DGC(GetIsRef)(ARGS) { NONE(lib); return JNI_FALSE; }
JNIEXPORT jdouble JNICALL DGC(GetSmoothingFactor)(ARGS) { NONE(lib); return 0; }
JNIEXPORT jdouble JNICALL DGC(GetMaxDensity)(ARGS) { NONE(lib); return 0; }
JNIEXPORT jint JNICALL DGC(GetNoMeasuredVals)(ARGS) { NONE(lib); return 0; }
JNIEXPORT jdouble JNICALL DGC(GetMeasuredValue)(ARGS, jint i, jint j, jboolean left) { NONE(lib); return 0; }
JNIEXPORT jdouble JNICALL DGC(GetMinValue)(ARGS) { NONE(lib); return 0; }
JNIEXPORT jdouble JNICALL DGC(GetMaxValue)(ARGS) { NONE(lib); return 0; }
JNIEXPORT jboolean JNICALL DGC(GetKeep0)(ARGS) { NONE(lib); return JNI_FALSE; }
JNIEXPORT jdouble JNICALL DGC(GetZeroRange)(ARGS) { NONE(lib); return 0; }
JNIEXPORT jboolean JNICALL DGC(GetKeep100)(ARGS) { NONE(lib); return JNI_FALSE; }
JNIEXPORT jboolean JNICALL DGC(GetUseReference)(ARGS) { NONE(lib); return JNI_FALSE; }
JNIEXPORT jint JNICALL DGC(GetLeftMeasuredType)(ARGS) { NONE(lib); return 0; }
JNIEXPORT jint JNICALL DGC(GetRightMeasuredType)(ARGS) { NONE(lib); return 0; }
JNIEXPORT jdoubleArray JNICALL DGC(GetDotGainTable)(ARGS, jint size) { NONE(lib); return NULL; }
JNIEXPORT jdouble JNICALL DGC(GetDotGainValue)(ARGS, jdouble v) { NONE(lib); return 0; }
JNIEXPORT jstring JNICALL DGC(GetReferenceName)(ARGS) { NONE(lib); return NULL; }
JNIEXPORT jstring JNICALL DGC(GetAnnotation)(ARGS) { NONE(lib); return NULL; }
JNIEXPORT jboolean JNICALL DGC(GetOptimize)(ARGS) { NONE(lib); return JNI_FALSE; }
JNIEXPORT jboolean JNICALL DGC(GetBumpLeft)(ARGS) { NONE(lib); return JNI_FALSE; }
JNIEXPORT jdouble JNICALL DGC(GetLeftDerivativeValue)(ARGS) { NONE(lib); return 0; }
JNIEXPORT jdouble JNICALL DGC(GetLeftBumpRange)(ARGS) { NONE(lib); return 0; }
JNIEXPORT jdoubleArray JNICALL DGC(GetBumpParams)(ARGS) { NONE(lib); return NULL; }
JNIEXPORT void JNICALL DGC(SetSmoothingFactor)(ARGS, jdouble v) { NONE(lib); }
JNIEXPORT void JNICALL DGC(SetMaxDensity)(ARGS, jdouble v) { NONE(lib); }
JNIEXPORT jint JNICALL DGC(AddMeasuredValue)(ARGS, jdouble x, jdouble y, jboolean left) { NONE(lib); return CCURVE_ERR_NOT_SUPPORTED; }
JNIEXPORT void JNICALL DGC(DeleteMeasuredValue__JJDDZ)(ARGS, jdouble x, jdouble y, jboolean left) { NONE(lib); }
JNIEXPORT void JNICALL DGC(DeleteMeasuredValue__JJI)(ARGS, jint i) { NONE(lib); }
JNIEXPORT jint JNICALL DGC(ChangeMeasuredValue__JJDDDDZ)(ARGS, jdouble x0, jdouble y0, jdouble x1, jdouble y1, jboolean left)
{ NONE(lib); return CCURVE_ERR_NOT_SUPPORTED; }
JNIEXPORT jint JNICALL DGC(ChangeMeasuredValue__JJIDDZ)(ARGS, jint i, jdouble x, jdouble y, jboolean left)
{ NONE(lib); return CCURVE_ERR_NOT_SUPPORTED; }
JNIEXPORT void JNICALL DGC(SwapMeasuredValues)(ARGS) { NONE(lib); }
JNIEXPORT void JNICALL DGC(SetMinValue)(ARGS, jdouble v) { NONE(lib); }
JNIEXPORT void JNICALL DGC(SetMaxValue)(ARGS, jdouble v) { NONE(lib); }
JNIEXPORT void JNICALL DGC(SetKeep0)(ARGS, jboolean v) { NONE(lib); }
JNIEXPORT void JNICALL DGC(SetZeroRange)(ARGS, jdouble v) { NONE(lib); }
JNIEXPORT void JNICALL DGC(SetKeep100)(ARGS, jboolean v) { NONE(lib); }
JNIEXPORT void JNICALL DGC(SetReference)(ARGS, jboolean use, jstring name) { NONE(lib); }
JNIEXPORT void JNICALL DGC(SetLeftMeasuredType)(ARGS, jint v) { NONE(lib); }
JNIEXPORT void JNICALL DGC(SetRightMeasuredType)(ARGS, jint v) { NONE(lib); }
JNIEXPORT void JNICALL DGC(SetAnnotation)(ARGS, jstring v) { NONE(lib); }
JNIEXPORT void JNICALL DGC(SetOptimize)(ARGS, jboolean v) { NONE(lib); }
JNIEXPORT void JNICALL DGC(SetBumpLeft)(ARGS, jboolean v) { NONE(lib); }
JNIEXPORT void JNICALL DGC(SetLeftDerivativeValue)(ARGS, jdouble v) { NONE(lib); }
JNIEXPORT void JNICALL DGC(SetLeftBumpRange)(ARGS, jdouble v) { NONE(lib); }

/* CCurveJni_TDgcStrategy */
JNIEXPORT jlong JNICALL STRAT(NewDGCStrategyResource)(JNIEnv *env, jclass cls, jlong lib, jstring name) { NONE(lib); return 0; }
JNIEXPORT jstring JNICALL STRAT(GetInfoOfRoot)(ARGS) { NONE(lib); return NULL; }
JNIEXPORT jstring JNICALL STRAT(GetInfoOfChild)(ARGS, jstring node, jint i) { NONE(lib); return NULL; }
JNIEXPORT jstring JNICALL STRAT(ChangeValuesOfNode)(ARGS, jstring node, jstring v1, jstring v2, jstring dgc) { NONE(lib); return NULL; }
JNIEXPORT void JNICALL STRAT(RemoveNode)(ARGS, jstring node) { NONE(lib); }
JNIEXPORT jstring JNICALL STRAT(InsertNode)(ARGS, jstring node, jchar type, jstring book, jstring ink) { NONE(lib); return NULL; }
JNIEXPORT jstring JNICALL STRAT(GetAllowedNodeTypesForInsertion)(ARGS, jstring node) { NONE(lib); return NULL; }
JNIEXPORT void JNICALL STRAT(SetExpandedStateOfNode)(ARGS, jstring node, jboolean v) { NONE(lib); }
JNIEXPORT jstring JNICALL STRAT(GetAnnotation)(ARGS) { NONE(lib); return NULL; }
JNIEXPORT void JNICALL STRAT(SetAnnotation)(ARGS, jstring v) { NONE(lib); }
JNIEXPORT jint JNICALL STRAT(GetCurveNodeType)(ARGS, jstring node) { NONE(lib); return 0; }

/* CCurveJni_TPressSyncStrategy; the PressSync names and attribute series are the engine's: none here */
JNIEXPORT jlong JNICALL PSSTRAT(NewPressSyncStrategyResource)(JNIEnv *env, jclass cls, jlong lib, jstring name) { NONE(lib); return 0; }
JNIEXPORT jstring JNICALL PSSTRAT(GetInfoOfRoot)(ARGS) { NONE(lib); return NULL; }
JNIEXPORT jstring JNICALL PSSTRAT(GetInfoOfChild)(ARGS, jstring node, jint i) { NONE(lib); return NULL; }
JNIEXPORT jstring JNICALL PSSTRAT(ChangeValuesOfNode)(ARGS, jstring node, jstring v1, jstring v2, jstring v3, jstring dgc)
{ NONE(lib); return NULL; }
JNIEXPORT void JNICALL PSSTRAT(RemoveNode)(ARGS, jstring node) { NONE(lib); }
JNIEXPORT jstring JNICALL PSSTRAT(InsertNode)(ARGS, jstring node, jchar type, jstring v1, jstring v2, jstring v3) { NONE(lib); return NULL; }
JNIEXPORT jstring JNICALL PSSTRAT(GetAllowedNodeTypesForInsertion)(ARGS, jstring node) { NONE(lib); return NULL; }
JNIEXPORT void JNICALL PSSTRAT(SetExpandedStateOfNode)(ARGS, jstring node, jboolean v) { NONE(lib); }
JNIEXPORT jstring JNICALL PSSTRAT(GetAnnotation)(ARGS) { NONE(lib); return NULL; }
JNIEXPORT void JNICALL PSSTRAT(SetAnnotation)(ARGS, jstring v) { NONE(lib); }
JNIEXPORT jstring JNICALL PSSTRAT(GetPressSyncName)(JNIEnv *env, jclass cls, jstring a, jint b, jdouble c, jdouble d) { return NULL; }
JNIEXPORT jstring JNICALL PSSTRAT(GetPressSyncNameString)(JNIEnv *env, jclass cls, jstring a, jstring b, jstring c, jstring d) { return NULL; }
JNIEXPORT jstring JNICALL PSSTRAT(GetPressSyncAttributeSeries)(JNIEnv *env, jclass cls, jstring a) { return NULL; }
JNIEXPORT jint JNICALL PSSTRAT(GetPressSyncAttributeMidpoint)(JNIEnv *env, jclass cls, jstring a) { return 0; }
JNIEXPORT jstring JNICALL PSSTRAT(GetPressSyncAttributeMidpointString)(JNIEnv *env, jclass cls, jstring a) { return NULL; }
JNIEXPORT jdouble JNICALL PSSTRAT(GetPressSyncAttributeMinimum)(JNIEnv *env, jclass cls, jstring a) { return 0; }
JNIEXPORT jstring JNICALL PSSTRAT(GetPressSyncAttributeMinimumString)(JNIEnv *env, jclass cls, jstring a) { return NULL; }
JNIEXPORT jdouble JNICALL PSSTRAT(GetPressSyncAttributeMaximum)(JNIEnv *env, jclass cls, jstring a) { return 0; }
JNIEXPORT jstring JNICALL PSSTRAT(GetPressSyncAttributeMaximumString)(JNIEnv *env, jclass cls, jstring a) { return NULL; }

/* CCurveJni_TCombiner: combining needs the curves, so no combiner is made */
JNIEXPORT jlong JNICALL COMB(NewCCurveCombiner__J_3Ljava_lang_String_2)(JNIEnv *env, jclass cls, jlong lib, jobjectArray res)
{ NONE(lib); return 0; }
JNIEXPORT jlong JNICALL COMB(NewCCurveCombiner__J_3Ljava_lang_String_2_3I)(JNIEnv *env, jclass cls, jlong lib, jobjectArray res, jintArray types)
{ NONE(lib); return 0; }
JNIEXPORT jlong JNICALL COMB(NewCCurveCombiner__J_3J_3I)(JNIEnv *env, jclass cls, jlong lib, jlongArray curves, jintArray types)
{ NONE(lib); return 0; }
JNIEXPORT jint JNICALL COMB(Add__JJLjava_lang_String_2)(ARGS, jstring path) { NONE(lib); return CCURVE_ERR_NOT_SUPPORTED; }
JNIEXPORT jint JNICALL COMB(Add__JJLjava_lang_String_2I)(ARGS, jstring path, jint type) { NONE(lib); return CCURVE_ERR_NOT_SUPPORTED; }
JNIEXPORT jint JNICALL COMB(Add__JJJI)(ARGS, jlong reader, jint type) { NONE(lib); return CCURVE_ERR_NOT_SUPPORTED; }

/* CCurveJni_TPacker: packs are the engine's archive format, so no pack is made or read */
JNIEXPORT jlong JNICALL PACK(NewCCurvePacker__J_3Ljava_lang_String_2Ljava_lang_String_2)(JNIEnv *env, jclass cls, jlong lib, jobjectArray paths, jstring pack)
{ NONE(lib); return 0; }
JNIEXPORT jlong JNICALL PACK(NewCCurvePacker__JLjava_lang_String_2Ljava_lang_String_2)(JNIEnv *env, jclass cls, jlong lib, jstring file, jstring dir)
{ NONE(lib); return 0; }
JNIEXPORT jint JNICALL PACK(Pack)(ARGS) { NONE(lib); return CCURVE_ERR_NOT_SUPPORTED; }
JNIEXPORT jint JNICALL PACK(Unpack)(ARGS, jint overwrite) { NONE(lib); return CCURVE_ERR_NOT_SUPPORTED; }
JNIEXPORT jobjectArray JNICALL PACK(ListAllResourcesInPack)(ARGS) { NONE(lib); return EmptyList(env); }
JNIEXPORT jobjectArray JNICALL PACK(ListMissingResources)(ARGS) { NONE(lib); return EmptyList(env); }
JNIEXPORT jobjectArray JNICALL PACK(ListExistingResources)(ARGS) { NONE(lib); return EmptyList(env); }
JNIEXPORT jint JNICALL PACK(KillCCurvePacker)(ARGS) { return CCURVE_OK; }
