/* Stand-in for the vendor's libAresPKIJNI.so: the PKCS#11 token natives of AresTokenManager and
 * AresTokenImpl, over a module opened with dlopen (see stubs/README.md). */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <openssl/objects.h>
#include "jniutil.h"
#include "token.h"

#define TE "com/norvolix/pki/token/AresTokenException"
#define M(n) Java_com_norvolix_pki_token_AresTokenManager__1##n
#define T(n) Java_com_norvolix_pki_token_impl_AresTokenImpl__1##n
/* The module _getPresentTokenTypeList looks into: the GCA card's. */
#define GCA_MODULE "libaetpkss.so"

int tk_nid(int code)
{
    static const int nids[] = { NID_sha1, NID_md2, NID_md4, NID_md5, -1, NID_ripemd160, -1,
        NID_sha256, NID_sha384, NID_sha512, NID_sha224 };
    return code < 0 || code > 10 ? -1 : nids[code];
}

CK_MECHANISM_TYPE tk_mech(int code)
{
    return code == 1 ? CKM_RSA_X_509 : code == 2 || code == 3 ? CKM_RSA_PKCS : (CK_MECHANISM_TYPE)-1;
}

char *tk_prop(JNIEnv *env, const char *key)
{
    jclass c = (*env)->FindClass(env, "java/lang/System");
    jmethodID m = (*env)->GetStaticMethodID(env, c, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    return ju_string(env, (*env)->CallStaticObjectMethod(env, c, m, (*env)->NewStringUTF(env, key)));
}

jlongArray tk_longs(JNIEnv *env, const CK_ULONG *v, int n)
{
    jlongArray a = (*env)->NewLongArray(env, n);
    int i;
    for (i = 0; i < n; i++) {
        jlong l = v[i];
        (*env)->SetLongArrayRegion(env, a, i, 1, &l);
    }
    return a;
}

static int fail(JNIEnv *env, CK_RV rv, const char *func)
{
    if (rv != CKR_OK)
        ju_throw(env, TE, rv, func);
    return rv != CKR_OK;
}

/* The module the token natives use: the one loaded last that is still loaded. */
static CK_FUNCTION_LIST_PTR mod(JNIEnv *env, const char *func)
{
    CK_FUNCTION_LIST_PTR f = pu_module(NULL);
    fail(env, f == NULL ? CKR_CRYPTOKI_NOT_INITIALIZED : CKR_OK, func);
    return f;
}

/* The module file of an AresTokenManager, as its loadLibrary names it. */
static char *mgr_path(JNIEnv *env, jobject self)
{
    jfieldID fid = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "libName", "Ljava/lang/String;");
    char *name = ju_string(env, (*env)->GetObjectField(env, self, fid)), *p = malloc(strlen(name) + 8);
    sprintf(p, "lib%s.so", name);
    free(name);
    return p;
}

/* Whether the module holds a token whose label starts with prefix. */
static int has_label(CK_FUNCTION_LIST_PTR f, const char *prefix)
{
    char l[33];
    int i, n, found = 0;
    CK_RV rv;
    CK_SLOT_ID *slots = f == NULL ? NULL : pu_slots(f, 0, &n, &rv);
    for (i = 0; slots != NULL && i < n; i++)
        found |= pu_label(f, slots[i], l) == CKR_OK && strncmp(l, prefix, strlen(prefix)) == 0;
    free(slots);
    return found;
}

JNIEXPORT void JNICALL M(initP11)(JNIEnv *env, jobject self, jbyteArray path)
{
    CK_RV rv = CKR_OK;
    char *p = (char *)ju_bytes(env, path, NULL);
    if (pu_load(p, &rv) == NULL)
        fail(env, rv, "_initP11");
    free(p);
}

JNIEXPORT void JNICALL M(freeP11)(JNIEnv *env, jobject self)
{
    char *p = mgr_path(env, self);
    pu_unload(p);
    free(p);
}

JNIEXPORT jlongArray JNICALL M(getSlots)(JNIEnv *env, jobject self)
{
    char *p = mgr_path(env, self);
    CK_FUNCTION_LIST_PTR f = pu_module(p);
    CK_SLOT_ID *slots;
    CK_RV rv;
    int n;
    jlongArray a = NULL;
    free(p);
    if (f != NULL && (slots = pu_slots(f, 0, &n, &rv)) != NULL) {
        a = tk_longs(env, slots, n);
        free(slots);
    }
    return a;
}

JNIEXPORT jint JNICALL M(isGCA50Card)(JNIEnv *env, jobject self)
{
    char *p = mgr_path(env, self);
    int r = has_label(pu_module(p), "GCA50");
    free(p);
    return r;
}

JNIEXPORT jlong JNICALL M(getPresentTokenTypeList)(JNIEnv *env, jclass cls)
{
    CK_RV rv;
    CK_FUNCTION_LIST_PTR f = pu_load(GCA_MODULE, &rv);
    jlong types = (has_label(f, "GCA") ? 0x01 : 0) | (has_label(f, "HICOS") ? 0x200 : 0);
    if (f != NULL)
        pu_unload(GCA_MODULE);
    return types;
}

JNIEXPORT jlong JNICALL T(openSession)(JNIEnv *env, jobject self, jlong slot)
{
    CK_FUNCTION_LIST_PTR f = mod(env, "_openSession");
    CK_SESSION_HANDLE s = 0;
    if (f != NULL)
        fail(env, f->C_OpenSession(slot, CKF_SERIAL_SESSION | CKF_RW_SESSION, NULL, NULL, &s), "_openSession");
    return s;
}

JNIEXPORT void JNICALL T(closeSession)(JNIEnv *env, jobject self, jlong s)
{
    CK_FUNCTION_LIST_PTR f = mod(env, "_closeSession");
    if (f != NULL)
        fail(env, f->C_CloseSession(s), "_closeSession");
}

JNIEXPORT void JNICALL T(login)(JNIEnv *env, jobject self, jlong s, jbyteArray pin)
{
    CK_FUNCTION_LIST_PTR f = mod(env, "_login");
    int n;
    unsigned char *p = ju_bytes(env, pin, &n);
    if (f != NULL)
        fail(env, f->C_Login(s, CKU_USER, p, n), "_login");
    free(p);
}

JNIEXPORT void JNICALL T(logout)(JNIEnv *env, jobject self, jlong s)
{
    CK_FUNCTION_LIST_PTR f = mod(env, "_logout");
    if (f != NULL)
        fail(env, f->C_Logout(s), "_logout");
}

static jstring text(JNIEnv *env, const void *p, int n)
{
    char b[65];
    memcpy(b, p, n);
    b[n] = 0;
    return (*env)->NewStringUTF(env, b);
}

JNIEXPORT jobjectArray JNICALL T(getTokenInfo2)(JNIEnv *env, jobject self, jint flags, jlong slot)
{
    CK_FUNCTION_LIST_PTR f = mod(env, "_getTokenInfo2");
    CK_TOKEN_INFO ti;
    jclass lc = (*env)->FindClass(env, "java/lang/Long");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, lc, "valueOf", "(J)Ljava/lang/Long;");
    jobjectArray a;
    CK_ULONG nums[10];
    char b[32];
    time_t now = time(NULL);
    int i;
    if (f == NULL || fail(env, f->C_GetTokenInfo(slot, &ti), "_getTokenInfo2"))
        return NULL;
    a = (*env)->NewObjectArray(env, 18, (*env)->FindClass(env, "java/lang/Object"), NULL);
    (*env)->SetObjectArrayElement(env, a, 0, text(env, ti.label, sizeof ti.label));
    (*env)->SetObjectArrayElement(env, a, 1, text(env, ti.manufacturerID, sizeof ti.manufacturerID));
    (*env)->SetObjectArrayElement(env, a, 2, text(env, ti.model, sizeof ti.model));
    (*env)->SetObjectArrayElement(env, a, 3, text(env, ti.serialNumber, sizeof ti.serialNumber));
    sprintf(b, "%lX", ti.flags);
    (*env)->SetObjectArrayElement(env, a, 4, (*env)->NewStringUTF(env, b));
    memcpy(nums, (CK_ULONG[]){ ti.ulMaxSessionCount, ti.ulSessionCount, ti.ulMaxRwSessionCount,
        ti.ulRwSessionCount, ti.ulMaxPinLen, ti.ulMinPinLen, ti.ulTotalPublicMemory,
        ti.ulFreePublicMemory, ti.ulTotalPrivateMemory, ti.ulFreePrivateMemory }, sizeof nums);
    for (i = 0; i < 10; i++)
        (*env)->SetObjectArrayElement(env, a, 5 + i, (*env)->CallStaticObjectMethod(env, lc, valueOf, (jlong)nums[i]));
    sprintf(b, "%d.%d", ti.hardwareVersion.major, ti.hardwareVersion.minor);
    (*env)->SetObjectArrayElement(env, a, 15, (*env)->NewStringUTF(env, b));
    sprintf(b, "%d.%d", ti.firmwareVersion.major, ti.firmwareVersion.minor);
    (*env)->SetObjectArrayElement(env, a, 16, (*env)->NewStringUTF(env, b));
    /* A token without a clock gets the host's (UTC). */
    if (ti.flags & CKF_CLOCK_ON_TOKEN)
        memcpy(b, ti.utcTime, 16);
    else
        strftime(b, sizeof b, "%Y%m%d%H%M%S00", gmtime(&now));
    (*env)->SetObjectArrayElement(env, a, 17, text(env, b, 16));
    return a;
}

JNIEXPORT jstring JNICALL T(getMechanismInfo)(JNIEnv *env, jobject self, jint flags, jlong slot)
{
    CK_FUNCTION_LIST_PTR f = mod(env, "_getMechanismInfo");
    CK_MECHANISM_TYPE *m;
    CK_MECHANISM_INFO mi;
    CK_ULONG n = 0, i;
    char *s, *p;
    jstring r;
    if (f == NULL || fail(env, f->C_GetMechanismList(slot, NULL, &n), "_getMechanismInfo"))
        return NULL;
    m = malloc((n + 1) * sizeof *m);
    p = s = malloc(n * 64 + 1);
    *s = 0;
    if (!fail(env, f->C_GetMechanismList(slot, m, &n), "_getMechanismInfo"))
        for (i = 0; i < n; i++)
            if (f->C_GetMechanismInfo(slot, m[i], &mi) == CKR_OK)
                p += sprintf(p, "0x%lX %lu %lu 0x%lX\n", m[i], mi.ulMinKeySize, mi.ulMaxKeySize, mi.flags);
    r = (*env)->ExceptionCheck(env) ? NULL : (*env)->NewStringUTF(env, s);
    free(m);
    free(s);
    return r;
}

/* The objects of class cls with that label and id (null: any), as a long[]; NULL after a throw
 * (func non-NULL) or on failure. */
static jlongArray find(JNIEnv *env, jlong s, CK_OBJECT_CLASS cls, jbyteArray label, jbyteArray id, const char *func)
{
    CK_FUNCTION_LIST_PTR f = pu_module(NULL);
    int ll, il, n;
    unsigned char *l = ju_bytes(env, label, &ll), *i = ju_bytes(env, id, &il);
    CK_RV rv = CKR_CRYPTOKI_NOT_INITIALIZED;
    CK_OBJECT_HANDLE *h = f == NULL ? NULL : pu_find(f, s, cls, l, ll, i, il, NULL, &n, &rv);
    jlongArray a = h == NULL ? NULL : tk_longs(env, h, n);
    if (h == NULL && func != NULL)
        fail(env, rv, func);
    free(l);
    free(i);
    free(h);
    return a;
}

JNIEXPORT jlongArray JNICALL T(FindCertificates)(JNIEnv *env, jobject self, jlong s, jbyteArray label, jbyteArray id)
{
    return find(env, s, CKO_CERTIFICATE, label, id, NULL);
}

JNIEXPORT jlongArray JNICALL T(FindRSAPrivateKey)(JNIEnv *env, jobject self, jlong s, jbyteArray label, jbyteArray id)
{
    return find(env, s, CKO_PRIVATE_KEY, label, id, "_FindRSAPrivateKey");
}

static jbyteArray attr(JNIEnv *env, jlong s, jlong h, CK_ATTRIBUTE_TYPE t, const char *func)
{
    CK_FUNCTION_LIST_PTR f = mod(env, func);
    CK_RV rv;
    int n;
    unsigned char *v = f == NULL ? NULL : pu_attr(f, s, h, t, &n, &rv);
    jbyteArray a = v == NULL ? NULL : ju_array(env, v, n);
    if (f != NULL && v == NULL)
        fail(env, rv, func);
    free(v);
    return a;
}

JNIEXPORT jbyteArray JNICALL T(getObjID)(JNIEnv *env, jobject self, jlong s, jlong h)
{
    return attr(env, s, h, CKA_ID, "_getObjID");
}

JNIEXPORT jbyteArray JNICALL T(getObjLabel)(JNIEnv *env, jobject self, jlong s, jlong h)
{
    return attr(env, s, h, CKA_LABEL, "_getObjLabel");
}

JNIEXPORT jbyteArray JNICALL T(exportCertificate)(JNIEnv *env, jobject self, jlong s, jlong h)
{
    return attr(env, s, h, CKA_VALUE, "_exportCertificate");
}

/* Adds attribute t with the array's bytes to the template when the array isn't null; the copies
 * are freed by create(). */
static void add(JNIEnv *env, CK_ATTRIBUTE *t, int *n, CK_ATTRIBUTE_TYPE type, jbyteArray a)
{
    int len;
    unsigned char *v = ju_bytes(env, a, &len);
    if (v != NULL)
        t[(*n)++] = (CK_ATTRIBUTE){ type, v, len };
}

/* Creates the object from the first n attributes (those from `from` on are malloc'd copies). */
static jlong create(JNIEnv *env, jlong s, CK_ATTRIBUTE *t, int from, int n, const char *func)
{
    CK_FUNCTION_LIST_PTR f = mod(env, func);
    CK_OBJECT_HANDLE h = 0;
    if (f != NULL)
        fail(env, f->C_CreateObject(s, t, n, &h), func);
    while (n > from)
        free(t[--n].pValue);
    return h;
}

static CK_BBOOL yes = CK_TRUE, no = CK_FALSE;

JNIEXPORT jlong JNICALL T(importCertificate2)(JNIEnv *env, jobject self, jint flags, jlong s, jboolean priv,
    jbyteArray label, jbyteArray id, jbyteArray issuer, jbyteArray subject, jbyteArray serial, jbyteArray cert)
{
    CK_OBJECT_CLASS cls = CKO_CERTIFICATE;
    CK_CERTIFICATE_TYPE ct = CKC_X_509;
    CK_ATTRIBUTE t[10] = { { CKA_CLASS, &cls, sizeof cls }, { CKA_CERTIFICATE_TYPE, &ct, sizeof ct },
        { CKA_TOKEN, &yes, 1 }, { CKA_PRIVATE, priv ? &yes : &no, 1 } };
    int n = 4, sl;
    unsigned char *sn = ju_bytes(env, serial, &sl), *der = malloc(sl + 2);
    /* CKA_SERIAL_NUMBER is the DER INTEGER; the Java side passes its content octets. */
    der[0] = 0x02;
    der[1] = sl;
    memcpy(der + 2, sn, sl);
    free(sn);
    t[n++] = (CK_ATTRIBUTE){ CKA_SERIAL_NUMBER, der, sl + 2 };
    add(env, t, &n, CKA_LABEL, label);
    add(env, t, &n, CKA_ID, id);
    add(env, t, &n, CKA_ISSUER, issuer);
    add(env, t, &n, CKA_SUBJECT, subject);
    add(env, t, &n, CKA_VALUE, cert);
    return create(env, s, t, 4, n, "_importCertificate2");
}

JNIEXPORT jlong JNICALL T(importRSAPrivateKey)(JNIEnv *env, jobject self, jint flags, jlong s, jboolean token,
    jboolean priv, jboolean sensitive, jbyteArray label, jbyteArray id, jbyteArray subject, jbyteArray n,
    jbyteArray e, jbyteArray d, jbyteArray p, jbyteArray q, jbyteArray dp, jbyteArray dq, jbyteArray qinv)
{
    CK_OBJECT_CLASS cls = CKO_PRIVATE_KEY;
    CK_KEY_TYPE kt = CKK_RSA;
    CK_ATTRIBUTE t[18] = { { CKA_CLASS, &cls, sizeof cls }, { CKA_KEY_TYPE, &kt, sizeof kt },
        { CKA_TOKEN, token ? &yes : &no, 1 }, { CKA_PRIVATE, priv ? &yes : &no, 1 },
        { CKA_SENSITIVE, sensitive ? &yes : &no, 1 }, { CKA_SIGN, &yes, 1 }, { CKA_DECRYPT, &yes, 1 } };
    int c = 7, i;
    jbyteArray v[] = { label, id, subject, n, e, d, p, q, dp, dq, qinv };
    CK_ATTRIBUTE_TYPE types[] = { CKA_LABEL, CKA_ID, CKA_SUBJECT, CKA_MODULUS, CKA_PUBLIC_EXPONENT,
        CKA_PRIVATE_EXPONENT, CKA_PRIME_1, CKA_PRIME_2, CKA_EXPONENT_1, CKA_EXPONENT_2, CKA_COEFFICIENT };
    for (i = 0; i < 11; i++)
        add(env, t, &c, types[i], v[i]);
    return create(env, s, t, 7, c, "_importRSAPrivateKey");
}

JNIEXPORT jlongArray JNICALL T(generateRSAKeyPair)(JNIEnv *env, jobject self, jlong s, jbyteArray pin,
    jbyteArray label, jbyteArray id, jlong bits)
{
    CK_FUNCTION_LIST_PTR f = mod(env, "_generateRSAKeyPair");
    CK_MECHANISM m = { CKM_RSA_PKCS_KEY_PAIR_GEN, NULL, 0 };
    CK_ULONG mb = bits, h[2] = { 0, 0 };
    CK_BYTE exp[] = { 1, 0, 1 };
    CK_ATTRIBUTE pub[7] = { { CKA_TOKEN, &yes, 1 }, { CKA_MODULUS_BITS, &mb, sizeof mb },
        { CKA_PUBLIC_EXPONENT, exp, 3 }, { CKA_ENCRYPT, &yes, 1 }, { CKA_VERIFY, &yes, 1 } };
    CK_ATTRIBUTE prv[7] = { { CKA_TOKEN, &yes, 1 }, { CKA_PRIVATE, &yes, 1 }, { CKA_SENSITIVE, &yes, 1 },
        { CKA_SIGN, &yes, 1 }, { CKA_DECRYPT, &yes, 1 } };
    int np = 5, nk = 5, pl, in = 0;
    unsigned char *p = ju_bytes(env, pin, &pl);
    CK_RV rv = CKR_OK;
    add(env, pub, &np, CKA_LABEL, label);
    add(env, pub, &np, CKA_ID, id);
    add(env, prv, &nk, CKA_LABEL, label);
    add(env, prv, &nk, CKA_ID, id);
    if (f != NULL && p != NULL)
        in = (rv = f->C_Login(s, CKU_USER, p, pl)) == CKR_OK;
    if (f != NULL && (rv == CKR_OK || rv == CKR_USER_ALREADY_LOGGED_IN))
        rv = f->C_GenerateKeyPair(s, &m, pub, np, prv, nk, &h[0], &h[1]);
    if (in)
        f->C_Logout(s);
    if (f != NULL)
        fail(env, rv, "_generateRSAKeyPair");
    while (np > 5)
        free(pub[--np].pValue);
    while (nk > 5)
        free(prv[--nk].pValue);
    free(p);
    return (*env)->ExceptionCheck(env) ? NULL : tk_longs(env, h, 2);
}

/* Signs (mech -1) or decrypts with the key in a session of its own on the slot. */
static jbyteArray slot_op(JNIEnv *env, jlong slot, jlong key, jlong code, jbyteArray data, int decrypt, const char *func)
{
    CK_FUNCTION_LIST_PTR f = mod(env, func);
    CK_SESSION_HANDLE s;
    CK_RV rv = CKR_MECHANISM_INVALID;
    int n, len = 0, nid = decrypt ? 0 : tk_nid(code);
    CK_MECHANISM_TYPE mech = decrypt ? tk_mech(code) : 0;
    unsigned char *in = ju_bytes(env, data, &n), *out = NULL;
    jbyteArray a = NULL;
    if (f == NULL || nid < 0 || mech == (CK_MECHANISM_TYPE)-1 || (rv = f->C_OpenSession(slot, CKF_SERIAL_SESSION, NULL, NULL, &s)) != CKR_OK) {
        if (f != NULL)
            fail(env, rv, func);
        free(in);
        return NULL;
    }
    out = decrypt ? pu_decrypt(f, s, key, mech, in, n, &len, &rv) : pu_sign(f, s, key, nid, in, n, &len, &rv);
    f->C_CloseSession(s);
    if (!fail(env, rv, func))
        a = ju_array(env, out, len);
    free(in);
    free(out);
    return a;
}

JNIEXPORT jbyteArray JNICALL T(RSASign)(JNIEnv *env, jobject self, jlong slot, jlong key, jlong alg, jbyteArray digest)
{
    return slot_op(env, slot, key, alg, digest, 0, "_RSASign");
}

JNIEXPORT jbyteArray JNICALL T(RSADecrypt)(JNIEnv *env, jobject self, jlong slot, jlong key, jlong mech, jbyteArray data)
{
    return slot_op(env, slot, key, mech, data, 1, "_RSADecrypt");
}

JNIEXPORT void JNICALL T(removeObj)(JNIEnv *env, jobject self, jlong s, jlong h)
{
    CK_FUNCTION_LIST_PTR f = mod(env, "_removeObj");
    if (f != NULL)
        fail(env, f->C_DestroyObject(s, h), "_removeObj");
}
