/* Stand-in for the vendor's libAresPKIJNI.so: the HCA card natives of HCATokenManager and the
 * HCA*TokenImpl classes; readers are settings, cards are SoftHSM2 tokens (see stubs/README.md). */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/objects.h>
#include "jniutil.h"
#include "token.h"

#define HE "com/norvolix/pki/token/HCATokenException"
#define J(C, n) Java_com_norvolix_pki_token_##C##__1##n
/* What a serial-port card reports for a repeated login, which HCASPTokenImpl tolerates. */
#define SP_LOGGED_IN 0xC2000003LL

static CK_FUNCTION_LIST_PTR hca;

static int fail(JNIEnv *env, CK_RV rv, const char *func)
{
    if (rv != CKR_OK)
        ju_throw(env, HE, rv, func);
    return rv != CKR_OK;
}

/* The card module: libaetpkss.so, the GCA manager's (AresTokenManager's "aetpkss"). */
static CK_FUNCTION_LIST_PTR module(JNIEnv *env, const char *func)
{
    CK_RV rv = CKR_OK;
    if (hca == NULL && (hca = pu_load("libaetpkss.so", &rv)) == NULL)
        fail(env, rv, func);
    return hca;
}

/* A session on the card in the reader the system property names (its value: the card's token
 * label); 0 when there is none, with a throw when func isn't NULL. */
static CK_SESSION_HANDLE open_card(JNIEnv *env, const char *reader, const char *func)
{
    CK_FUNCTION_LIST_PTR f = module(env, func == NULL ? "_isHCA" : func);
    char *label = f == NULL ? NULL : tk_prop(env, reader);
    CK_SLOT_ID slot;
    CK_SESSION_HANDLE s = 0;
    CK_RV rv = label == NULL ? CKR_TOKEN_NOT_PRESENT : pu_slot(f, label, &slot);
    if (rv == CKR_OK)
        rv = f->C_OpenSession(slot, CKF_SERIAL_SESSION | CKF_RW_SESSION, NULL, NULL, &s);
    if (f != NULL && func != NULL)
        fail(env, rv, func);
    free(label);
    return rv == CKR_OK ? s : 0;
}

/* The value of the card's object of class cls with that label / one-byte id (data objects:
 * application "HCA"), malloc'd; NULL with a throw when func isn't NULL. */
static unsigned char *value(JNIEnv *env, jlong s, CK_OBJECT_CLASS cls, const char *label, int id, int *len, const char *func)
{
    CK_FUNCTION_LIST_PTR f = module(env, func);
    unsigned char b = id, *v = NULL;
    CK_RV rv = CKR_OK;
    if (f != NULL)
        v = pu_object_value(f, s, cls, label, label == NULL ? &b : NULL, 1, CKA_VALUE, len, &rv);
    if (f != NULL && func != NULL)
        fail(env, rv, func);
    return v;
}

static jbyteArray array(JNIEnv *env, jlong s, CK_OBJECT_CLASS cls, const char *label, int id, const char *func)
{
    int n;
    unsigned char *v = value(env, s, cls, label, id, &n, func);
    jbyteArray a = v == NULL ? NULL : ju_array(env, v, n);
    free(v);
    return a;
}

/* The first byte of a one-byte data object ("version", "type"); -1 after a throw or when absent. */
static int byte(JNIEnv *env, jlong s, const char *label, const char *func)
{
    int n, r;
    unsigned char *v = value(env, s, CKO_DATA, label, 0, &n, func);
    r = v == NULL || n < 1 ? -1 : v[0];
    free(v);
    return r;
}

static int card_version(JNIEnv *env)
{
    CK_SESSION_HANDLE s = open_card(env, "hca.pcsc", NULL);
    int v = s == 0 ? 0 : byte(env, s, "version", NULL);
    if (s != 0)
        hca->C_CloseSession(s);
    return v;
}

static void login(JNIEnv *env, jlong s, jbyteArray pin, jlong repeated, const char *func)
{
    CK_FUNCTION_LIST_PTR f = module(env, func);
    int n;
    unsigned char *p = ju_bytes(env, pin, &n);
    CK_RV rv = f == NULL ? CKR_OK : f->C_Login(s, CKU_USER, p, n);
    fail(env, rv == CKR_USER_ALREADY_LOGGED_IN ? repeated : rv, func);
    free(p);
}

/* Signs the digest (nid) or decrypts (mech) with the card's private key keyId. */
static jbyteArray key_op(JNIEnv *env, jlong s, int keyId, int nid, CK_MECHANISM_TYPE mech, jbyteArray data, const char *func)
{
    CK_FUNCTION_LIST_PTR f = module(env, func);
    CK_BYTE id = keyId;
    CK_SESSION_INFO si;
    CK_OBJECT_HANDLE h;
    CK_RV rv = f == NULL || nid < 0 || mech == (CK_MECHANISM_TYPE)-1 ? CKR_MECHANISM_INVALID
        : pu_object(f, s, CKO_PRIVATE_KEY, NULL, &id, 1, &h);
    int len, dl;
    unsigned char *in = ju_bytes(env, data, &dl), *out = NULL;
    jbyteArray a = NULL;
    /* No such key: none with that id, or none visible before a login. */
    if (rv == CKR_OBJECT_HANDLE_INVALID)
        rv = f->C_GetSessionInfo(s, &si) != CKR_OK ? CKR_SESSION_HANDLE_INVALID
            : si.state == CKS_RW_USER_FUNCTIONS ? CKR_KEY_HANDLE_INVALID : CKR_USER_NOT_LOGGED_IN;
    else if (rv == CKR_OK)
        out = mech ? pu_decrypt(f, s, h, mech, in, dl, &len, &rv) : pu_sign(f, s, h, nid, in, dl, &len, &rv);
    if (f != NULL && !fail(env, rv, func))
        a = ju_array(env, out, len);
    free(in);
    free(out);
    return a;
}

/* A serial-port card's decryption: the key's own mechanism (key 1 PKCS#1, key 2 raw), as the
 * Java classes pair them. */
static jbyteArray sp_decrypt(JNIEnv *env, jlong s, jint k, jbyteArray data)
{
    return key_op(env, s, k, 0, tk_mech(k == 1 ? 2 : k == 2 ? 1 : 0), data, "_decryptByKey");
}

JNIEXPORT void JNICALL J(HCATokenManager, initial)(JNIEnv *env, jobject o)
{
    module(env, "_initial");
}

JNIEXPORT jint JNICALL J(HCATokenManager, isHCA)(JNIEnv *env, jobject o)
{
    return card_version(env) == 1;
}

JNIEXPORT jint JNICALL J(HCATokenManager, isHCA2)(JNIEnv *env, jobject o)
{
    return card_version(env) == 2;
}

/* The natives every card class has. */
#define CARD(C) \
JNIEXPORT void JNICALL J(C, close)(JNIEnv *env, jobject o, jlong s) \
{ CK_FUNCTION_LIST_PTR f = module(env, "_close"); if (f != NULL) fail(env, f->C_CloseSession(s), "_close"); } \
JNIEXPORT jbyteArray JNICALL J(C, getCertificate)(JNIEnv *env, jobject o, jlong s, jint idx) \
{ return array(env, s, CKO_CERTIFICATE, NULL, idx, "_getCertificate"); } \
JNIEXPORT jbyteArray JNICALL J(C, getSN)(JNIEnv *env, jobject o, jlong s) \
{ return array(env, s, CKO_DATA, "sn", 0, "_getSN"); } \
JNIEXPORT jint JNICALL J(C, getCardType)(JNIEnv *env, jobject o, jlong s) \
{ return byte(env, s, "type", "_getCardType"); }

#define PCSC(C) CARD(C) \
JNIEXPORT jlong JNICALL J(C, open)(JNIEnv *env, jobject o) \
{ return open_card(env, "hca.pcsc", "_open"); } \
JNIEXPORT void JNICALL J(C, login)(JNIEnv *env, jobject o, jlong s, jbyteArray pin) \
{ login(env, s, pin, CKR_USER_ALREADY_LOGGED_IN, "_login"); } \
JNIEXPORT jbyteArray JNICALL J(C, sign)(JNIEnv *env, jobject o, jlong s, jint k, jint alg, jbyteArray d) \
{ return key_op(env, s, k, tk_nid(alg), 0, d, "_sign"); } \
JNIEXPORT jbyteArray JNICALL J(C, decryptByKey)(JNIEnv *env, jobject o, jlong s, jint k, jint alg, jbyteArray d) \
{ return key_op(env, s, k, 0, tk_mech(alg), d, "_decryptByKey"); } \
JNIEXPORT jbyteArray JNICALL J(C, getInfo)(JNIEnv *env, jobject o, jlong s) \
{ return array(env, s, CKO_DATA, "info", 0, "_getInfo"); } \
JNIEXPORT jbyteArray JNICALL J(C, getRecord)(JNIEnv *env, jobject o, jlong s, jint n) \
{ char l[16]; sprintf(l, "record%d", n); return array(env, s, CKO_DATA, l, 0, "_getRecord"); }

PCSC(impl_HCAPCSCTokenImpl)
PCSC(impl_HCA2PCSCTokenImpl)
CARD(impl_HCASPTokenImpl)

JNIEXPORT void JNICALL J(impl_HCASPTokenImpl, initialize)(JNIEnv *env, jclass c)
{
    module(env, "_initialize");
}

JNIEXPORT jlongArray JNICALL J(impl_HCASPTokenImpl, open)(JNIEnv *env, jobject o, jint port)
{
    char reader[32];
    CK_ULONG r[2];
    sprintf(reader, "hca.port.%d", port);
    if ((r[0] = open_card(env, reader, "_open")) == 0 || (int)(r[1] = byte(env, r[0], "version", "_open")) < 0)
        return NULL;
    return tk_longs(env, r, 2);
}

JNIEXPORT void JNICALL J(impl_HCASPTokenImpl, login)(JNIEnv *env, jobject o, jlong s, jbyteArray pin)
{
    login(env, s, pin, SP_LOGGED_IN, "_login");
}

JNIEXPORT void JNICALL J(impl_HCASPTokenImpl, login2)(JNIEnv *env, jobject o, jlong s, jbyteArray pin)
{
    login(env, s, pin, SP_LOGGED_IN, "_login2");
}

JNIEXPORT jbyteArray JNICALL J(impl_HCASPTokenImpl, sign)(JNIEnv *env, jobject o, jlong s, jint k, jbyteArray d)
{
    return key_op(env, s, k, NID_sha1, 0, d, "_sign");
}

JNIEXPORT jbyteArray JNICALL J(impl_HCASPTokenImpl, decryptByKey)(JNIEnv *env, jobject o, jlong s, jint k, jbyteArray d)
{
    return sp_decrypt(env, s, k, d);
}

JNIEXPORT jbyteArray JNICALL J(impl_HCA2SPTokenImpl, decryptByKey)(JNIEnv *env, jobject o, jlong s, jint k, jbyteArray d)
{
    return sp_decrypt(env, s, k, d);
}

/* A serial-port reader returns a record after a length byte. */
JNIEXPORT jbyteArray JNICALL J(impl_HCASPTokenImpl, getRecord)(JNIEnv *env, jobject o, jlong s, jint n)
{
    char l[16];
    int len;
    unsigned char *v, *b;
    jbyteArray a;
    sprintf(l, "record%d", n);
    if ((v = value(env, s, CKO_DATA, l, 0, &len, "_getRecord")) == NULL)
        return NULL;
    b = malloc(len + 1);
    b[0] = len;
    memcpy(b + 1, v, len);
    a = ju_array(env, b, len + 1);
    free(v);
    free(b);
    return a;
}
