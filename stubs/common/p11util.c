/* Stand-in: PKCS#11 plumbing shared by libAresPKIJNI.so and libHCAAPIJNI.so (see stubs/README.md). */
#include <dlfcn.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/objects.h>
#include <openssl/x509.h>
#include "p11util.h"

#define MAXMOD 8
static struct { char *path; void *dl; CK_FUNCTION_LIST_PTR f; int users; long seq; } mods[MAXMOD];
static long seq;

static int mod_index(const char *path)
{
    int i, last = -1;
    for (i = 0; i < MAXMOD; i++)
        if (mods[i].path != NULL && (path == NULL ? last < 0 || mods[i].seq > mods[last].seq
                : strcmp(mods[i].path, path) == 0))
            last = i;
    return last;
}

CK_FUNCTION_LIST_PTR pu_load(const char *path, CK_RV *rv)
{
    int i = mod_index(path);
    CK_C_GetFunctionList gfl;
    void *dl;
    CK_FUNCTION_LIST_PTR f = NULL;
    if (i >= 0) {
        mods[i].users++;
        return mods[i].f;
    }
    for (i = 0; i < MAXMOD && mods[i].path != NULL; i++)
        ;
    *rv = CKR_GENERAL_ERROR;
    if (i == MAXMOD || (dl = dlopen(path, RTLD_NOW | RTLD_LOCAL)) == NULL)
        return NULL;
    gfl = (CK_C_GetFunctionList)dlsym(dl, "C_GetFunctionList");
    if (gfl == NULL || (*rv = gfl(&f)) != CKR_OK
            || ((*rv = f->C_Initialize(NULL)) != CKR_OK && *rv != CKR_CRYPTOKI_ALREADY_INITIALIZED)) {
        dlclose(dl);
        return NULL;
    }
    mods[i].path = strdup(path);
    mods[i].dl = dl;
    mods[i].f = f;
    mods[i].users = 1;
    mods[i].seq = ++seq;
    return f;
}

CK_RV pu_unload(const char *path)
{
    int i = mod_index(path), j;
    CK_RV rv;
    if (i < 0 || --mods[i].users > 0)
        return CKR_OK;
    /* Names linked to one file are one module (dlopen gives the same library): the last user of
     * any of them finalizes it. */
    for (j = 0; j < MAXMOD && (j == i || mods[j].f != mods[i].f); j++)
        ;
    rv = j < MAXMOD ? CKR_OK : mods[i].f->C_Finalize(NULL);
    dlclose(mods[i].dl);
    free(mods[i].path);
    memset(&mods[i], 0, sizeof mods[i]);
    return rv;
}

CK_FUNCTION_LIST_PTR pu_module(const char *path)
{
    int i = mod_index(path);
    return i < 0 ? NULL : mods[i].f;
}

CK_SLOT_ID *pu_slots(CK_FUNCTION_LIST_PTR f, int all, int *n, CK_RV *rv)
{
    CK_ULONG count = 0, i;
    CK_SLOT_ID *slots;
    CK_TOKEN_INFO ti;
    *n = 0;
    if ((*rv = f->C_GetSlotList(CK_TRUE, NULL, &count)) != CKR_OK)
        return NULL;
    slots = malloc((count + 1) * sizeof *slots);
    if ((*rv = f->C_GetSlotList(CK_TRUE, slots, &count)) != CKR_OK) {
        free(slots);
        return NULL;
    }
    for (i = 0; i < count; i++)
        if (all || (f->C_GetTokenInfo(slots[i], &ti) == CKR_OK && (ti.flags & CKF_TOKEN_INITIALIZED)))
            slots[(*n)++] = slots[i];
    return slots;
}

CK_RV pu_label(CK_FUNCTION_LIST_PTR f, CK_SLOT_ID slot, char *label)
{
    CK_TOKEN_INFO ti;
    int n = sizeof ti.label;
    CK_RV rv = f->C_GetTokenInfo(slot, &ti);
    if (rv != CKR_OK)
        return rv;
    while (n > 0 && ti.label[n - 1] == ' ')
        n--;
    memcpy(label, ti.label, n);
    label[n] = 0;
    return CKR_OK;
}

CK_RV pu_slot(CK_FUNCTION_LIST_PTR f, const char *label, CK_SLOT_ID *slot)
{
    char l[33];
    int i, n;
    CK_RV rv;
    CK_SLOT_ID *slots = pu_slots(f, 0, &n, &rv);
    if (slots == NULL)
        return rv;
    rv = CKR_TOKEN_NOT_PRESENT;
    for (i = 0; i < n && rv != CKR_OK; i++)
        if (pu_label(f, slots[i], l) == CKR_OK && strcmp(l, label) == 0) {
            *slot = slots[i];
            rv = CKR_OK;
        }
    free(slots);
    return rv;
}

CK_OBJECT_HANDLE *pu_find(CK_FUNCTION_LIST_PTR f, CK_SESSION_HANDLE s, CK_OBJECT_CLASS cls,
    const void *label, int llen, const void *id, int idlen, const char *app, int *n, CK_RV *rv)
{
    CK_ATTRIBUTE t[4] = { { CKA_CLASS, &cls, sizeof cls } };
    CK_ULONG nt = 1, got = 0, max = 16;
    CK_OBJECT_HANDLE *h = malloc(max * sizeof *h);
    if (label != NULL)
        t[nt++] = (CK_ATTRIBUTE){ CKA_LABEL, (void *)label, llen };
    if (id != NULL)
        t[nt++] = (CK_ATTRIBUTE){ CKA_ID, (void *)id, idlen };
    if (app != NULL)
        t[nt++] = (CK_ATTRIBUTE){ CKA_APPLICATION, (void *)app, strlen(app) };
    *n = 0;
    if ((*rv = f->C_FindObjectsInit(s, t, nt)) != CKR_OK) {
        free(h);
        return NULL;
    }
    while ((*rv = f->C_FindObjects(s, h + *n, max - *n, &got)) == CKR_OK && got > 0)
        if ((*n += got) == max)
            h = realloc(h, (max *= 2) * sizeof *h);
    f->C_FindObjectsFinal(s);
    if (*rv != CKR_OK) {
        free(h);
        return NULL;
    }
    return h;
}

unsigned char *pu_attr(CK_FUNCTION_LIST_PTR f, CK_SESSION_HANDLE s, CK_OBJECT_HANDLE o,
    CK_ATTRIBUTE_TYPE t, int *len, CK_RV *rv)
{
    CK_ATTRIBUTE a = { t, NULL, 0 };
    if ((*rv = f->C_GetAttributeValue(s, o, &a, 1)) != CKR_OK)
        return NULL;
    a.pValue = malloc(a.ulValueLen + 1);
    if ((*rv = f->C_GetAttributeValue(s, o, &a, 1)) != CKR_OK) {
        free(a.pValue);
        return NULL;
    }
    ((unsigned char *)a.pValue)[a.ulValueLen] = 0;
    *len = a.ulValueLen;
    return a.pValue;
}

CK_RV pu_object(CK_FUNCTION_LIST_PTR f, CK_SESSION_HANDLE s, CK_OBJECT_CLASS cls, const char *label,
    const void *id, int idlen, CK_OBJECT_HANDLE *h)
{
    int n = 0;
    CK_RV rv;
    CK_OBJECT_HANDLE *found = pu_find(f, s, cls, label && *label ? label : NULL,
        label ? strlen(label) : 0, id, idlen, cls == CKO_DATA ? "HCA" : NULL, &n, &rv);
    if (found != NULL && n == 0)
        rv = CKR_OBJECT_HANDLE_INVALID;
    else if (found != NULL)
        *h = found[0];
    free(found);
    return rv;
}

unsigned char *pu_object_value(CK_FUNCTION_LIST_PTR f, CK_SESSION_HANDLE s, CK_OBJECT_CLASS cls,
    const char *label, const void *id, int idlen, CK_ATTRIBUTE_TYPE t, int *len, CK_RV *rv)
{
    CK_OBJECT_HANDLE h;
    return (*rv = pu_object(f, s, cls, label, id, idlen, &h)) == CKR_OK
        ? pu_attr(f, s, h, t, len, rv) : NULL;
}

unsigned char *pu_op(CK_FUNCTION_LIST_PTR f, CK_SESSION_HANDLE s, int op, CK_MECHANISM *m,
    CK_OBJECT_HANDLE key, const unsigned char *in, int inlen, int *len, CK_RV *rv)
{
    CK_C_Sign run = op == PU_DIGEST ? f->C_Digest : op == PU_SIGN ? f->C_Sign
        : op == PU_ENCRYPT ? f->C_Encrypt : f->C_Decrypt;
    CK_ULONG n = 0;
    unsigned char *out = NULL;
    *rv = op == PU_DIGEST ? f->C_DigestInit(s, m) : (op == PU_SIGN ? f->C_SignInit
        : op == PU_ENCRYPT ? f->C_EncryptInit : f->C_DecryptInit)(s, m, key);
    if (*rv == CKR_OK && (*rv = run(s, (CK_BYTE_PTR)in, inlen, NULL, &n)) == CKR_OK)
        *rv = run(s, (CK_BYTE_PTR)in, inlen, out = malloc(n + 1), &n);
    if (*rv != CKR_OK) {
        free(out);
        return NULL;
    }
    *len = n;
    return out;
}

unsigned char *pu_sign(CK_FUNCTION_LIST_PTR f, CK_SESSION_HANDLE s, CK_OBJECT_HANDLE key, int nid,
    const unsigned char *in, int inlen, int *len, CK_RV *rv)
{
    CK_MECHANISM m = { CKM_RSA_PKCS, NULL, 0 };
    X509_SIG *sig;
    X509_ALGOR *alg;
    ASN1_OCTET_STRING *dig;
    unsigned char *di = NULL, *out;
    int dilen;
    if (nid == NID_undef)
        return pu_op(f, s, PU_SIGN, &m, key, in, inlen, len, rv);
    sig = X509_SIG_new();
    X509_SIG_getm(sig, &alg, &dig);
    X509_ALGOR_set0(alg, OBJ_nid2obj(nid), V_ASN1_NULL, NULL);
    ASN1_OCTET_STRING_set(dig, in, inlen);
    dilen = i2d_X509_SIG(sig, &di);
    X509_SIG_free(sig);
    out = pu_op(f, s, PU_SIGN, &m, key, di, dilen, len, rv);
    OPENSSL_free(di);
    return out;
}

unsigned char *pu_decrypt(CK_FUNCTION_LIST_PTR f, CK_SESSION_HANDLE s, CK_OBJECT_HANDLE key,
    CK_MECHANISM_TYPE mech, const unsigned char *in, int inlen, int *len, CK_RV *rv)
{
    CK_MECHANISM m = { mech, NULL, 0 };
    return pu_op(f, s, PU_DECRYPT, &m, key, in, inlen, len, rv);
}
