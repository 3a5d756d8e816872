/* Stand-in for the vendor's libHCAAPIJNI.so: HCAAPI's certificate natives, over OpenSSL. See
 * stubs/README.md. */
#include <stdlib.h>
#include <string.h>
#include <openssl/x509v3.h>
#include "x509util.h"
#include "cert.h"

enum { SERIAL, ISSUER, SUBJECT, LDAP_ISSUER, LDAP_SUBJECT, NOT_BEFORE, NOT_AFTER, EXTENSIONS,
    PUBLIC_KEY, KEY_USAGE, EXTENSION, DIR_ATTRIBUTE };

void *hca_x509(JNIEnv *env, jobject self, jbyteArray a, int crl)
{
    int n;
    unsigned char *b = ju_bytes(env, a, &n);
    void *x = crl ? (void *)xu_crl(b, n) : (void *)xu_cert(b, n);
    free(b);
    if (x == NULL)
        hca_set_error(env, self, HCA_E_INPUT);
    return x;
}

jbyteArray hca_bytes_result(JNIEnv *env, jobject self, const void *p, int n, int err)
{
    hca_set_error(env, self, p == NULL ? err : 0);
    return p == NULL ? NULL : ju_array(env, p, n);
}

jstring hca_text_result(JNIEnv *env, jobject self, const char *s, int err)
{
    hca_set_error(env, self, s == NULL ? err : 0);
    return s == NULL ? NULL : (*env)->NewStringUTF(env, s);
}

/* One part of the certificate: text (dates) as a String, the rest as a byte[]. */
static jobject cert_part(JNIEnv *env, jobject self, jbyteArray cert, int part, jstring oid)
{
    X509 *x = hca_x509(env, self, cert, 0);
    char *o = ju_string(env, oid), *text = NULL, time[32];
    unsigned char *der = NULL, ku[2];
    const ASN1_STRING *s = NULL;
    const void *p = NULL;
    uint32_t bits;
    int n = 0;
    jobject r = NULL;
    ASN1_OBJECT *id;
    if (x != NULL && (part == EXTENSION || part == DIR_ATTRIBUTE)) {
        if ((id = o == NULL ? NULL : OBJ_txt2obj(o, 1)) == NULL) {
            hca_set_error(env, self, HCA_E_INPUT);
            X509_free(x);
            x = NULL;
        }
        ASN1_OBJECT_free(id);
    }
    if (x == NULL) {
        free(o);
        return NULL;
    }
    switch (part) {
    case SERIAL:
        s = X509_get0_serialNumber(x);
        break;
    case ISSUER: case LDAP_ISSUER:
        p = text = xu_name_text(X509_get_issuer_name(x), part == LDAP_ISSUER);
        break;
    case SUBJECT: case LDAP_SUBJECT:
        p = text = xu_name_text(X509_get_subject_name(x), part == LDAP_SUBJECT);
        break;
    case NOT_BEFORE: case NOT_AFTER:
        r = hca_text_result(env, self, xu_time_text(part == NOT_BEFORE ? X509_get0_notBefore(x)
            : X509_get0_notAfter(x), 0, time), HCA_E_INPUT);
        break;
    case EXTENSIONS:
        n = i2d_X509_EXTENSIONS(X509_get0_extensions(x), &der);
        break;
    case PUBLIC_KEY:
        n = i2d_PUBKEY(X509_get0_pubkey(x), &der);
        break;
    case KEY_USAGE:
        if ((bits = X509_get_key_usage(x)) != UINT32_MAX) {
            ku[0] = bits & 0xff;
            ku[1] = bits >> 8;
            p = ku;
            n = ku[1] ? 2 : 1;
        }
        break;
    case EXTENSION:
        s = xu_ext_value(x, o);
        break;
    case DIR_ATTRIBUTE:
        n = xu_dir_attribute(x, o, &der);
        break;
    }
    if (s != NULL) {
        p = ASN1_STRING_get0_data(s);
        n = ASN1_STRING_length(s);
    }
    if (text != NULL)
        n = strlen(text);
    if (der != NULL && n > 0)
        p = der;
    if (part != NOT_BEFORE && part != NOT_AFTER)
        r = hca_bytes_result(env, self, p, n, HCA_E_ABSENT);
    OPENSSL_free(der);
    free(text);
    free(o);
    X509_free(x);
    return r;
}

HCA_NATIVE(jint, VerifyCertSignature)(JNIEnv *env, jobject self, jbyteArray cert,
        jbyteArray caCert)
{
    X509 *x = hca_x509(env, self, cert, 0), *ca = x == NULL ? NULL : hca_x509(env, self, caCert, 0);
    int ok = ca != NULL && X509_verify(x, X509_get0_pubkey(ca)) == 1;
    if (ca != NULL)
        hca_set_error(env, self, ok ? 0 : HCA_E_VERIFY);
    X509_free(x);
    X509_free(ca);
    return ok ? 0 : -1;
}

/* A native returning one part of the certificate. */
#define CERT_PART(type, name, part) HCA_NATIVE(type, name)(JNIEnv *env, jobject self, \
        jbyteArray cert) { return cert_part(env, self, cert, part, NULL); }

CERT_PART(jbyteArray, GetSerialNumber, SERIAL)
CERT_PART(jbyteArray, GetCertIssuerDN, ISSUER)
CERT_PART(jbyteArray, GetCertSubjectDN, SUBJECT)
CERT_PART(jbyteArray, GetLDAPTypeCertIssuerDN, LDAP_ISSUER)
CERT_PART(jbyteArray, GetLDAPTypeCertSubjectDN, LDAP_SUBJECT)
CERT_PART(jstring, GetCertNotBefore, NOT_BEFORE)
CERT_PART(jstring, GetCertNotAfter, NOT_AFTER)
CERT_PART(jbyteArray, GetCertExtension, EXTENSIONS)
CERT_PART(jbyteArray, GetCertPublicKey, PUBLIC_KEY)
CERT_PART(jbyteArray, GetCertKeyUsage, KEY_USAGE)

HCA_NATIVE(jbyteArray, GetExtension)(JNIEnv *env, jobject self, jbyteArray cert, jstring oid)
{
    return cert_part(env, self, cert, EXTENSION, oid);
}

HCA_NATIVE(jbyteArray, GetSubjectDirectoryAttributes)(JNIEnv *env, jobject self,
        jbyteArray cert, jstring oid)
{
    return cert_part(env, self, cert, DIR_ATTRIBUTE, oid);
}

HCA_NATIVE(jstring, ExtractOIDFromDerCode)(JNIEnv *env, jobject self, jbyteArray der)
{
    int n;
    unsigned char *b = ju_bytes(env, der, &n);
    const unsigned char *p = b;
    ASN1_OBJECT *o = n > 0 ? d2i_ASN1_OBJECT(NULL, &p, n) : NULL;
    char text[128];
    jstring r = hca_text_result(env, self, o != NULL && p == b + n
        && OBJ_obj2txt(text, sizeof text, o, 1) > 0 ? text : NULL, HCA_E_INPUT);
    ASN1_OBJECT_free(o);
    free(b);
    return r;
}

/* The value of the occurrence-th (from 1) attribute of that type in an RFC 4514-style DN text,
 * RDNs split at "," and "+", escapes undone; the charset is not used (a String is Unicode). */
HCA_NATIVE(jstring, GetRDNFromDN)(JNIEnv *env, jobject self, jstring dn, jstring attribute,
        jint occurrence, jstring charset)
{
    char *d = ju_string(env, dn), *a = ju_string(env, attribute), *v = NULL, *p = d, *t, *w;
    char hex[3] = {0};
    const char *found = NULL;
    jstring r;
    if (d != NULL && a != NULL && occurrence > 0)
        v = malloc(strlen(d) + 1);
    while (v != NULL && found == NULL && *p) {
        for (t = p; *t == ' '; t++)
            ;
        if ((p = strchr(t, '=')) == NULL)
            break;
        for (*p++ = 0, w = v; *p && *p != ',' && *p != '+'; p++) {
            if (*p == '\\' && strspn(p + 1, "0123456789abcdefABCDEF") >= 2) {
                memcpy(hex, p + 1, 2);
                *w++ = (char)strtol(hex, NULL, 16);
                p += 2;
            } else
                *w++ = *p == '\\' && p[1] ? *++p : *p;
        }
        *w = 0;
        if (*p)
            p++;
        if (strcasecmp(t, a) == 0 && --occurrence == 0)
            found = v;
    }
    r = hca_text_result(env, self, found, v == NULL ? HCA_E_INPUT : HCA_E_ABSENT);
    free(v);
    free(a);
    free(d);
    return r;
}
