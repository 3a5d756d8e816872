/* Stand-in for the vendor's libHCAAPIJNI.so: HCAAPI's CRL natives, over OpenSSL. See
 * stubs/README.md. */
#include <stdlib.h>
#include <string.h>
#include <openssl/x509v3.h>
#include "x509util.h"
#include "cert.h"

enum { ISSUER, THIS_UPDATE, NEXT_UPDATE };

/* The CRL, and in *entry its entry for the serial (big-endian bytes, leading zeros allowed) or
 * NULL; NULL (ErrorCode HCA_E_INPUT) on a bad CRL or an empty serial. */
static X509_CRL *crl_entry(JNIEnv *env, jobject self, jbyteArray crl, jbyteArray serial,
        X509_REVOKED **entry)
{
    X509_CRL *c = hca_x509(env, self, crl, 1);
    int n, i = 0;
    unsigned char *s = ju_bytes(env, serial, &n);
    ASN1_INTEGER *number = ASN1_INTEGER_new();
    *entry = NULL;
    while (i < n - 1 && s[i] == 0)
        i++;
    if (c != NULL && n > 0 && ASN1_STRING_set(number, s + i, n - i)) {
        X509_CRL_get0_by_serial(c, entry, number);
        hca_set_error(env, self, 0);
    } else if (c != NULL) {
        X509_CRL_free(c);
        c = NULL;
        hca_set_error(env, self, HCA_E_INPUT);
    }
    ASN1_INTEGER_free(number);
    free(s);
    return c;
}

static jobject crl_info(JNIEnv *env, jobject self, jbyteArray crl, int part)
{
    X509_CRL *c = hca_x509(env, self, crl, 1);
    char *dn, time[32];
    jobject r;
    if (c == NULL)
        return NULL;
    if (part == ISSUER) {
        dn = xu_name_text(X509_CRL_get_issuer(c), 0);
        r = hca_bytes_result(env, self, dn, dn == NULL ? 0 : strlen(dn), HCA_E_INPUT);
        free(dn);
    } else
        r = hca_text_result(env, self, xu_time_text(part == THIS_UPDATE ?
            X509_CRL_get0_lastUpdate(c) : X509_CRL_get0_nextUpdate(c), 0, time), HCA_E_ABSENT);
    X509_CRL_free(c);
    return r;
}

HCA_NATIVE(jint, VerifyCRLSignature)(JNIEnv *env, jobject self, jbyteArray crl,
        jbyteArray caPublicKey)
{
    X509_CRL *c = hca_x509(env, self, crl, 1);
    int n, ok;
    unsigned char *b = ju_bytes(env, caPublicKey, &n);
    const unsigned char *p = b;
    EVP_PKEY *key = c != NULL && n > 0 ? d2i_PUBKEY(NULL, &p, n) : NULL;
    ok = key != NULL && X509_CRL_verify(c, key) == 1;
    if (c != NULL)
        hca_set_error(env, self, ok ? 0 : key == NULL ? HCA_E_INPUT : HCA_E_VERIFY);
    EVP_PKEY_free(key);
    X509_CRL_free(c);
    free(b);
    return ok ? 0 : -1;
}

/* What SearchCRL_GetCertStatus (reason 0) or SearchCRL_GetRevokedReason (reason 1) returns. */
static jint crl_number(JNIEnv *env, jobject self, jbyteArray crl, jbyteArray serial, int reason)
{
    X509_REVOKED *entry;
    X509_CRL *c = crl_entry(env, self, crl, serial, &entry);
    ASN1_ENUMERATED *e = entry == NULL || !reason ? NULL
        : X509_REVOKED_get_ext_d2i(entry, NID_crl_reason, NULL, NULL);
    long n = c == NULL ? -1 : !reason ? entry != NULL
        : entry == NULL ? -1 : e == NULL ? 0 : ASN1_ENUMERATED_get(e);
    if (c != NULL && reason && entry == NULL)
        hca_set_error(env, self, HCA_E_ABSENT);
    ASN1_ENUMERATED_free(e);
    X509_CRL_free(c);
    return n;
}

HCA_NATIVE(jint, SearchCRL_1GetCertStatus)(JNIEnv *env, jobject self, jbyteArray crl,
        jbyteArray serial)
{
    return crl_number(env, self, crl, serial, 0);
}

HCA_NATIVE(jint, SearchCRL_1GetRevokedReason)(JNIEnv *env, jobject self, jbyteArray crl,
        jbyteArray serial)
{
    return crl_number(env, self, crl, serial, 1);
}

HCA_NATIVE(jstring, SearchCRL_1GetRevokedDate)(JNIEnv *env, jobject self, jbyteArray crl,
        jbyteArray serial)
{
    X509_REVOKED *entry;
    X509_CRL *c = crl_entry(env, self, crl, serial, &entry);
    char time[32];
    jstring r = c == NULL ? NULL : hca_text_result(env, self, entry == NULL ? NULL
        : xu_time_text(X509_REVOKED_get0_revocationDate(entry), 0, time), HCA_E_ABSENT);
    X509_CRL_free(c);
    return r;
}

HCA_NATIVE(jbyteArray, GetCRLInfo_1GetIssuerDN)(JNIEnv *env, jobject self, jbyteArray crl)
{
    return crl_info(env, self, crl, ISSUER);
}

HCA_NATIVE(jstring, GetCRLInfo_1GetThisUpdate)(JNIEnv *env, jobject self, jbyteArray crl)
{
    return crl_info(env, self, crl, THIS_UPDATE);
}

HCA_NATIVE(jstring, GetCRLInfo_1GetNextUpdate)(JNIEnv *env, jobject self, jbyteArray crl)
{
    return crl_info(env, self, crl, NEXT_UPDATE);
}
