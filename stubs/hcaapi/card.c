/* Stand-in for the vendor's libHCAAPIJNI.so: HCAAPI's module, session, card data and card object
 * natives, over the card's PKCS#11 module opened with dlopen. See stubs/README.md. */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "card.h"

static int generation;

int hca_ok(JNIEnv *env, jobject self, CK_RV rv)
{
    hca_set_error(env, self, (int)rv);
    return rv == CKR_OK;
}

/* An int result: value with ErrorCode 0, or -1 with ErrorCode rv. */
static jint int_result(JNIEnv *env, jobject self, CK_RV rv, jint value)
{
    return hca_ok(env, self, rv) ? value : -1;
}

/* The module file: moduleName as given when it holds a '/', else moduleName (default
 * libHCAPKCS11.so) in modulePath or, without one, beside this library. */
HCA_NATIVE(jint, InitModule)(JNIEnv *env, jobject self, jstring modulePath, jstring moduleName)
{
    char *dir = ju_string(env, modulePath), *name = ju_string(env, moduleName), *file = NULL;
    const char *n = name != NULL && *name ? name : "libHCAPKCS11.so";
    CK_RV rv = CKR_CRYPTOKI_ALREADY_INITIALIZED;
    Dl_info me;
    if (strchr(n, '/') == NULL && (dir == NULL || !*dir) && dladdr((void *)hca_ok, &me)) {
        free(dir);
        dir = strdup(me.dli_fname);
        *strrchr(dir, '/') = 0;
    }
    if (strchr(n, '/') != NULL || dir == NULL || asprintf(&file, "%s/%s", dir, n) < 0)
        file = strdup(n);
    if (pu_module(NULL) == NULL && pu_load(file, &rv) != NULL)
        rv = CKR_OK;
    free(dir);
    free(name);
    free(file);
    return int_result(env, self, rv, rv == CKR_OK ? ++generation : -1);
}

HCA_NATIVE(jint, CloseModule)(JNIEnv *env, jobject self, jint moduleHandle)
{
    CK_RV rv = pu_module(NULL) == NULL ? CKR_CRYPTOKI_NOT_INITIALIZED
        : moduleHandle != generation ? CKR_ARGUMENTS_BAD : pu_unload(NULL);
    return int_result(env, self, rv, 0);
}

/* The slot of a slotId: its index in the module's list of slots with a token; the module, or NULL
 * with *rv. */
static CK_FUNCTION_LIST_PTR slot_of(jint index, CK_SLOT_ID *slot, CK_RV *rv)
{
    CK_FUNCTION_LIST_PTR f = pu_module(NULL);
    int n = 0;
    CK_SLOT_ID *ids = f == NULL ? NULL : pu_slots(f, 1, &n, rv);
    *rv = f == NULL ? CKR_CRYPTOKI_NOT_INITIALIZED
        : ids != NULL && (index < 0 || index >= n) ? CKR_SLOT_ID_INVALID : *rv;
    if (*rv == CKR_OK)
        *slot = ids[index];
    free(ids);
    return *rv == CKR_OK ? f : NULL;
}

/* A session on the slot, logged in as user with pin; the session handle or -1. */
static jint open_session(JNIEnv *env, jobject self, jint index, CK_FLAGS flags, jstring pin,
        CK_USER_TYPE user)
{
    char *p = ju_string(env, pin);
    CK_SLOT_ID slot;
    CK_SESSION_HANDLE s = 0;
    CK_RV rv;
    CK_FUNCTION_LIST_PTR f = slot_of(index, &slot, &rv);
    if (f != NULL)
        rv = f->C_OpenSession(slot, CKF_SERIAL_SESSION | flags, NULL, NULL, &s);
    if (rv == CKR_OK && (rv = f->C_Login(s, user, (CK_UTF8CHAR *)p, p ? strlen(p) : 0))
            == CKR_USER_ALREADY_LOGGED_IN)
        rv = CKR_OK;
    if (rv != CKR_OK && s != 0)
        f->C_CloseSession(s);
    free(p);
    return int_result(env, self, rv, (jint)s);
}

HCA_NATIVE(jint, InitSession)(JNIEnv *env, jobject self, jint slotId, jint flags, jstring pin)
{
    return open_session(env, self, slotId, (CK_FLAGS)flags, pin, CKU_USER);
}

HCA_NATIVE(jint, InitSOSession)(JNIEnv *env, jobject self, jint slotId, jint flags, jstring soPin)
{
    return open_session(env, self, slotId, (CK_FLAGS)flags | CKF_RW_SESSION, soPin, CKU_SO);
}

HCA_NATIVE(jint, CloseSession)(JNIEnv *env, jobject self, jint slotId, jint sessionHandle)
{
    return int_result(env, self, P11(C_CloseSession, (CK_ULONG)sessionHandle), 0);
}

/* SoftHSM2 never blocks the user PIN, which stays as it is: the token checks the SO PIN by logging
 * the session in again as SO with it (a session that isn't the SO's gets the module's refusal). */
HCA_NATIVE(jint, UnblockUserPIN)(JNIEnv *env, jobject self, jint slotId, jint sessionHandle,
        jstring soPin)
{
    char *p = ju_string(env, soPin);
    CK_SESSION_INFO si;
    CK_RV rv = P11(C_GetSessionInfo, (CK_ULONG)sessionHandle, &si);
    if (rv == CKR_OK && si.state == CKS_RW_SO_FUNCTIONS)
        rv = P11(C_Logout, (CK_ULONG)sessionHandle);
    if (rv == CKR_OK)
        rv = P11(C_Login, (CK_ULONG)sessionHandle, CKU_SO, (CK_UTF8CHAR *)p, p ? strlen(p) : 0);
    free(p);
    return int_result(env, self, rv, 0);
}

/* pu_object in the module open; CKR_CRYPTOKI_NOT_INITIALIZED without one. */
static CK_RV find_object(CK_SESSION_HANDLE s, CK_OBJECT_CLASS cls, const char *label,
        const void *id, int idlen, CK_OBJECT_HANDLE *h)
{
    CK_FUNCTION_LIST_PTR f = pu_module(NULL);
    return f == NULL ? CKR_CRYPTOKI_NOT_INITIALIZED : pu_object(f, s, cls, label, id, idlen, h);
}

/* Attribute type of find_object's object, malloc'd with a NUL after it (its length in *len); NULL
 * with ErrorCode set. */
static unsigned char *object_value(JNIEnv *env, jobject self, CK_SESSION_HANDLE s,
        CK_OBJECT_CLASS cls, const char *label, const void *id, int idlen, CK_ATTRIBUTE_TYPE type,
        int *len)
{
    CK_FUNCTION_LIST_PTR f = pu_module(NULL);
    CK_RV rv = CKR_CRYPTOKI_NOT_INITIALIZED;
    unsigned char *v = f == NULL ? NULL
        : pu_object_value(f, s, cls, label, id, idlen, type, len, &rv);
    hca_ok(env, self, rv);
    return v;
}

/* object_value of the card in slot index, in a session of its own. */
static unsigned char *card_value(JNIEnv *env, jobject self, jint index, CK_OBJECT_CLASS cls,
        const char *label, const void *id, CK_ATTRIBUTE_TYPE type, int *len)
{
    CK_SLOT_ID slot;
    CK_SESSION_HANDLE s;
    unsigned char *v = NULL;
    CK_RV rv;
    CK_FUNCTION_LIST_PTR f = slot_of(index, &slot, &rv);
    if (f != NULL && (rv = f->C_OpenSession(slot, CKF_SERIAL_SESSION, NULL, NULL, &s)) == CKR_OK) {
        v = object_value(env, self, s, cls, label, id, 1, type, len);
        f->C_CloseSession(s);
    } else
        hca_ok(env, self, rv);
    return v;
}

/* The value of the card's data object of that label. */
static unsigned char *card_data(JNIEnv *env, jobject self, jint index, const char *label, int *len)
{
    return card_value(env, self, index, CKO_DATA, label, NULL, CKA_VALUE, len);
}

/* The first byte of a data object as an int. */
static jint card_byte(JNIEnv *env, jobject self, jint index, const char *label)
{
    int n;
    unsigned char *v = card_data(env, self, index, label, &n);
    jint r = v == NULL ? -1 : v[0];
    free(v);
    return r;
}

HCA_NATIVE(jint, GetCardHCACardVersion)(JNIEnv *env, jobject self, jint slotId)
{
    return card_byte(env, self, slotId, "version");
}

HCA_NATIVE(jint, GetHCACardType)(JNIEnv *env, jobject self, jint slotId)
{
    return card_byte(env, self, slotId, "type");
}

HCA_NATIVE(jstring, GetHCACardSN)(JNIEnv *env, jobject self, jint slotId)
{
    int n;
    unsigned char *v = card_data(env, self, slotId, "sn", &n);
    jstring r = v == NULL ? NULL : (*env)->NewStringUTF(env, (char *)v);
    free(v);
    return r;
}

HCA_NATIVE(jbyteArray, GetHCACardInfo)(JNIEnv *env, jobject self, jint slotId)
{
    int n;
    unsigned char *v = card_data(env, self, slotId, "info", &n);
    jbyteArray r = v == NULL ? NULL : ju_array(env, v, n);
    free(v);
    return r;
}

/* The modulus bits of the card's key 1. */
HCA_NATIVE(jint, GetHCAKeyLength)(JNIEnv *env, jobject self, jint slotId)
{
    int n;
    unsigned char *v = card_value(env, self, slotId, CKO_PUBLIC_KEY, NULL, "\1", CKA_MODULUS_BITS,
        &n);
    jint r = v == NULL ? -1 : (jint)*(CK_ULONG *)v;
    free(v);
    return r;
}

/* GetHCABasicData's fields: record, start and length on the card, width in the applet's SIZE_HPC
 * (person) / SIZE_HOP (organization) layouts; by card type and version. */
static const struct field { unsigned char rec, start, len, width; } FIELDS[2][2][8] = {
    { { {1, 0, 10, 10}, {1, 10, 60, 60}, {1, 70, 2, 2}, {2, 0, 2, 2}, {2, 2, 2, 2}, {2, 4, 89, 89},
        {2, 93, 24, 24}, {3, 8, 11, 60} },
      { {1, 0, 10, 10}, {1, 10, 100, 100}, {1, 110, 2, 2}, {2, 0, 2, 2}, {2, 2, 2, 2},
        {2, 4, 89, 89}, {2, 93, 24, 24}, {2, 117, 24, 60} } },
    { { {1, 0, 12, 12}, {1, 12, 30, 30}, {1, 42, 1, 1}, {1, 43, 7, 7}, {1, 50, 11, 11},
        {1, 61, 1, 1} },
      { {1, 0, 40, 40}, {1, 40, 100, 100}, {1, 140, 1, 1}, {1, 141, 7, 7}, {1, 148, 10, 10},
        {1, 158, 1, 1} } } };

/* The holder's fields one after another, each in its width with its trailing spaces as NULs. */
HCA_NATIVE(jbyteArray, GetHCABasicData)(JNIEnv *env, jobject self, jint slotId)
{
    int ver = card_byte(env, self, slotId, "version");
    int type = ver < 0 ? -1 : card_byte(env, self, slotId, "type");
    int n[4] = { 0 }, out = 0, k, ok = ver >= 1 && ver <= 2 && type >= 0 && type <= 1;
    unsigned char *rec[4] = { NULL }, buf[512] = { 0 };
    char label[12];
    const struct field *f = ok ? FIELDS[type][ver - 1] : NULL;
    jbyteArray r = NULL;
    if (!ok && type >= 0)
        hca_set_error(env, self, HCA_E_INPUT);
    for (; ok && f < FIELDS[type][ver - 1] + 8 && f->width; out += f->width, f++) {
        snprintf(label, sizeof label, "record%d", f->rec);
        if (rec[f->rec] == NULL
                && (rec[f->rec] = card_data(env, self, slotId, label, &n[f->rec])) == NULL)
            ok = 0;
        else if (f->start + f->len > n[f->rec]) {
            ok = 0;
            hca_set_error(env, self, HCA_E_INPUT);
        } else
            for (memcpy(buf + out, rec[f->rec] + f->start, f->len), k = f->len;
                    k > 0 && buf[out + k - 1] == ' '; k--)
                buf[out + k - 1] = 0;
    }
    if (ok)
        r = hca_bytes_result(env, self, buf, out, 0);
    for (k = 1; k < 4; k++)
        free(rec[k]);
    return r;
}

/* keyType 0 private key, 1 public key: the card's key of that CKA_ID (and CKA_LABEL pkcs11_id when
 * given); 2: a new AES session key of that value, labelled pkcs11_id. */
HCA_NATIVE(jint, GetKeyObjectHandle)(JNIEnv *env, jobject self, jint slotId, jint sessionHandle,
        jint keyType, jstring pkcs11Id, jbyteArray value)
{
    CK_OBJECT_CLASS cls = CKO_SECRET_KEY;
    CK_KEY_TYPE aes = CKK_AES;
    CK_BBOOL yes = CK_TRUE;
    char *label = ju_string(env, pkcs11Id);
    int n;
    unsigned char *v = ju_bytes(env, value, &n);
    CK_ATTRIBUTE t[] = { { CKA_CLASS, &cls, sizeof cls }, { CKA_VALUE, v, n },
        { CKA_LABEL, label, label == NULL ? 0 : strlen(label) }, { CKA_KEY_TYPE, &aes, sizeof aes },
        { CKA_ENCRYPT, &yes, sizeof yes }, { CKA_DECRYPT, &yes, sizeof yes } };
    CK_OBJECT_HANDLE h = 0;
    CK_RV rv = keyType < 0 || keyType > 2 ? CKR_ARGUMENTS_BAD
        : keyType == 2 ? P11(C_CreateObject, (CK_ULONG)sessionHandle, t, 6, &h)
        : find_object((CK_ULONG)sessionHandle, keyType ? CKO_PUBLIC_KEY : CKO_PRIVATE_KEY, label,
            v ? v : (void *)"", n, &h);
    free(label);
    free(v);
    return int_result(env, self, rv, (jint)h);
}

HCA_NATIVE(jint, DeleteKeyObject)(JNIEnv *env, jobject self, jint slotId, jint sessionHandle,
        jint objHdl)
{
    return int_result(env, self,
        P11(C_DestroyObject, (CK_ULONG)sessionHandle, (CK_ULONG)objHdl), 0);
}

/* The DER of the card's certificate of CKA_ID certType (and CKA_LABEL pkcs11_id when given). */
HCA_NATIVE(jbyteArray, GetCertificateFromGPKICard)(JNIEnv *env, jobject self, jint slotId,
        jint sessionHandle, jint certType, jstring pkcs11Id)
{
    unsigned char id = certType;
    char *label = ju_string(env, pkcs11Id);
    int n;
    unsigned char *v = object_value(env, self, (CK_ULONG)sessionHandle, CKO_CERTIFICATE, label, &id,
        1, CKA_VALUE, &n);
    jbyteArray r = v == NULL ? NULL : ju_array(env, v, n);
    free(v);
    free(label);
    return r;
}
