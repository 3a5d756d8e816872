/* Stand-in for the vendor's libAresPKIJNI.so: the certificate natives (AresCertificateImpl,
 * AresCertificateGCA40Impl, AresCertificateGCA50Impl). See stubs/README.md. */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/x509v3.h>
#include "x509util.h"
#include "pki.h"

/* GPKI fields (stubs/README.md): assurance policies 2.16.886.101.0.3.N give rank N; the subject
 * directory attributes hold the certificate type, entity OID, citizen ID tail and organization
 * ID. */
#define GPKI_ASSURANCE "2.16.886.101.0.3."
#define SDA_TYPE "2.16.886.1.100.2.1"
#define SDA_ENTITY "2.16.886.1.100.2.2"
#define SDA_CITIZEN "2.16.886.1.100.2.51"
#define SDA_ORG "2.16.886.1.100.2.102"

enum { SERIAL, SUBJECT_DN, ISSUER_DN, SUBJECT_DER, ISSUER_DER, SIGNATURE, SUBJECT_UID, ISSUER_UID,
       CN, ISN, CERT_ID, ENTITY, CITIZEN, ORG };

X509 *pki_cert(JNIEnv *env, jbyteArray der, const char *fn)
{
    int len;
    unsigned char *b = ju_bytes(env, der, &len);
    X509 *x = xu_cert(b, len);
    free(b);
    if (x == NULL)
        ju_throw(env, PKI_EXC, 0xB1000005LL, fn);
    return x;
}

jbyteArray pki_integer(JNIEnv *env, const ASN1_INTEGER *i)
{
    unsigned char *der = NULL;
    const unsigned char *p;
    long l;
    int tag, cls, n = i2d_ASN1_INTEGER((ASN1_INTEGER *)i, &der);
    jbyteArray a = NULL;
    p = der;
    if (n > 0 && !(ASN1_get_object(&p, &l, &tag, &cls, n) & 0x80))
        a = ju_array(env, p, l);
    OPENSSL_free(der);
    return a;
}

/* The text of the first value of the subject directory attribute oid (an INTEGER in decimal, an
 * OBJECT IDENTIFIER dotted, a string as it is) in out; its length, -1 when absent. */
static int sda(const X509 *x, const char *oid, char *out, int size)
{
    unsigned char *der = NULL;
    const unsigned char *p;
    int n = -1, len = xu_dir_attribute(x, oid, &der);
    ASN1_TYPE *t = NULL;
    p = der;
    if (len > 0 && (t = d2i_ASN1_TYPE(NULL, &p, len)) != NULL) {
        if (t->type == V_ASN1_INTEGER)
            n = snprintf(out, size, "%ld", ASN1_INTEGER_get(t->value.integer));
        else if (t->type == V_ASN1_OBJECT)
            n = OBJ_obj2txt(out, size, t->value.object, 1);
        else if (t->type != V_ASN1_BOOLEAN && t->type != V_ASN1_NULL)
            n = snprintf(out, size, "%.*s", t->value.asn1_string->length,
                t->value.asn1_string->data);
    }
    ASN1_TYPE_free(t);
    OPENSSL_free(der);
    return n;
}

/* The GPKI assurance level of the certificate policies; -1 when none. */
static int rank(X509 *x)
{
    CERTIFICATEPOLICIES *pol = X509_get_ext_d2i(x, NID_certificate_policies, NULL, NULL);
    char oid[80];
    int i, r = -1, n = strlen(GPKI_ASSURANCE);
    for (i = 0; r < 0 && i < sk_POLICYINFO_num(pol); i++) {
        OBJ_obj2txt(oid, sizeof oid, sk_POLICYINFO_value(pol, i)->policyid, 1);
        if (strncmp(oid, GPKI_ASSURANCE, n) == 0 && oid[n] >= '1' && oid[n] <= '4'
                && oid[n + 1] == 0)
            r = oid[n] - '0';
    }
    CERTIFICATEPOLICIES_free(pol);
    return r;
}

/* The UTF-8 text of the subject's first commonName in out; its length, -1 when none. */
static int common_name(X509 *x, char *out, int size)
{
    X509_NAME *name = X509_get_subject_name(x);
    int i = X509_NAME_get_index_by_NID(name, NID_commonName, -1), n = -1;
    unsigned char *u = NULL;
    if (i >= 0 && (n = ASN1_STRING_to_UTF8(&u,
            X509_NAME_ENTRY_get_data(X509_NAME_get_entry(name, i)))) >= 0)
        n = snprintf(out, size, "%.*s", n, u);
    OPENSSL_free(u);
    return n;
}

static jobject field(JNIEnv *env, jbyteArray der, int what, const char *fn)
{
    X509 *x = pki_cert(env, der, fn);
    const X509_NAME *name;
    const ASN1_BIT_STRING *bits, *iuid, *suid;
    unsigned char *enc;
    char text[512], *dn;
    int n = -1;
    jlong absent = PKI_NOT_FOUND;
    jobject r = NULL;
    if (x == NULL)
        return NULL;
    name = what == SUBJECT_DN || what == SUBJECT_DER ? X509_get_subject_name(x)
        : X509_get_issuer_name(x);
    switch (what) {
    case SERIAL:
        r = pki_integer(env, X509_get0_serialNumber(x));
        break;
    case SUBJECT_DN: case ISSUER_DN:
        if ((dn = xu_name_text(name, 0)) != NULL)
            r = ju_array(env, dn, strlen(dn));
        free(dn);
        break;
    case SUBJECT_DER: case ISSUER_DER: case ISN:
        if ((enc = xu_name_der(name, &n)) != NULL)
            r = ju_array(env, enc, n);
        OPENSSL_free(enc);
        if (what == ISN) {
            jobject pair = (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "[B"), r);
            (*env)->SetObjectArrayElement(env, pair, 1,
                pki_integer(env, X509_get0_serialNumber(x)));
            r = pair;
        }
        break;
    case SIGNATURE: case SUBJECT_UID: case ISSUER_UID:
        X509_get0_signature(&bits, NULL, x);
        X509_get0_uids(x, &iuid, &suid);
        bits = what == SIGNATURE ? bits : what == SUBJECT_UID ? suid : iuid;
        if (bits != NULL)
            r = ju_array(env, bits->data, bits->length);
        break;
    case CN:
        if ((n = common_name(x, text, sizeof text)) >= 0)
            r = ju_array(env, text, n);
        break;
    case CERT_ID:
        /* The organization ID, or the common name and citizen ID tail; null for neither. */
        if ((n = sda(x, SDA_ORG, text, sizeof text)) < 0
                && (n = common_name(x, text, sizeof text)) >= 0
                && sda(x, SDA_CITIZEN, text + n, sizeof text - n) < 0)
            n = -1;
        if (n >= 0)
            r = ju_array(env, text, strlen(text));
        absent = 0;
        break;
    default:
        if ((n = sda(x, what == ENTITY ? SDA_ENTITY : what == CITIZEN ? SDA_CITIZEN : SDA_ORG,
                text, sizeof text)) >= 0)
            r = ju_array(env, text, n);
        absent = PKI_NO_DATA;
    }
    if (r == NULL && absent != 0 && !(*env)->ExceptionCheck(env))
        ju_throw(env, PKI_EXC, absent, fn);
    X509_free(x);
    return r;
}

static jlong verify_cert(JNIEnv *env, jbyteArray cert, jbyteArray ca, const char *fn)
{
    X509 *x = pki_cert(env, cert, fn), *c = x == NULL ? NULL : pki_cert(env, ca, fn);
    jlong r = c != NULL && X509_verify(x, X509_get0_pubkey(c)) == 1 ? 0 : PKI_BAD_SIGNATURE;
    X509_free(x);
    X509_free(c);
    return r;
}

/* AresCertificate.SIGN_ALG_* values and their digests; the hundreds give the key type (2 RSA,
 * 3 DSA, 4 EC). */
static const struct { int mech; const char *md; } MECHS[] = {
    {0xcb, "SHA1"}, {0xcd, "MD5"}, {0xcf, "RIPEMD160"}, {0xd0, "SHA256"}, {0xd1, "SHA384"},
    {0xd2, "SHA512"}, {0xd3, "SHA224"}, {0x12d, "SHA1"}, {0x12e, "RIPEMD160"}, {0x191, "SHA1"},
    {0x192, "RIPEMD160"}};

/* 0 when the certificate's key verifies signature over data (or over the file named by data). */
static jlong verify_sig(JNIEnv *env, jint mech, jbyteArray sig, jbyteArray data, jbyteArray cert,
        int file, const char *fn)
{
    static const int types[] = {EVP_PKEY_RSA, EVP_PKEY_DSA, EVP_PKEY_EC};
    X509 *x = pki_cert(env, cert, fn);
    EVP_PKEY *k = x == NULL ? NULL : X509_get0_pubkey(x);
    EVP_MD_CTX *ctx;
    BIO *in = NULL;
    const char *md = NULL;
    unsigned char *s, *d, buf[4096];
    int i, sl, dl, n;
    jlong r = PKI_BAD_SIGNATURE;
    for (i = 0; i < (int)(sizeof MECHS / sizeof MECHS[0]); i++)
        if (MECHS[i].mech == mech)
            md = MECHS[i].md;
    if (x == NULL || md == NULL || k == NULL || EVP_PKEY_get_base_id(k) != types[mech / 100 - 2]) {
        if (x != NULL)
            ju_throw(env, PKI_EXC, 0xB0000013LL, fn);
        X509_free(x);
        return -1;
    }
    s = ju_bytes(env, sig, &sl);
    d = ju_bytes(env, data, &dl);
    if (file && (d == NULL || (in = BIO_new_file((char *)d, "rb")) == NULL)) {
        ju_throw(env, PKI_EXC, 0xD2000000LL, fn);
    } else if ((ctx = EVP_MD_CTX_new()) != NULL) {
        if (EVP_DigestVerifyInit(ctx, NULL, EVP_get_digestbyname(md), NULL, k) == 1) {
            if (!file)
                EVP_DigestVerifyUpdate(ctx, d, dl);
            while (file && (n = BIO_read(in, buf, sizeof buf)) > 0)
                EVP_DigestVerifyUpdate(ctx, buf, n);
            if (EVP_DigestVerifyFinal(ctx, s, sl) == 1)
                r = 0;
        }
        EVP_MD_CTX_free(ctx);
    }
    BIO_free(in);
    free(s);
    free(d);
    X509_free(x);
    return r;
}

#define FIELD(cls, name, what) JNIEXPORT jobject NATIVE(cls, name)(ARGS) \
    { return field(env, der, what, "_" #name); }
/* Natives of the same name and meaning in AresCertificateImpl and AresCertificateGCA40Impl. */
#define BOTH(name, what) FIELD(AresCertificateImpl, name, what) \
    FIELD(AresCertificateGCA40Impl, name, what)
#define VERIFY(cls, name, file) JNIEXPORT jlong NATIVE(cls, name)(JNIEnv *env, jobject self, \
    jint mech, jbyteArray sig, jbyteArray data, jbyteArray der) \
    { return verify_sig(env, mech, sig, data, der, file, "_" #name); }

BOTH(getSerialNumber, SERIAL)
BOTH(getSubjectDN, SUBJECT_DN)
BOTH(getIssuerDN, ISSUER_DN)
BOTH(getSubjectDER, SUBJECT_DER)
BOTH(getIssuerDER, ISSUER_DER)
BOTH(getSignature, SIGNATURE)
BOTH(getCommonName, CN)
BOTH(getIssuerAndSerialNumber, ISN)
FIELD(AresCertificateImpl, getSubjectUniqueID, SUBJECT_UID)
FIELD(AresCertificateImpl, getIssuerUniqueID, ISSUER_UID)
FIELD(AresCertificateGCA40Impl, getCertID, CERT_ID)
FIELD(AresCertificateGCA50Impl, getEntityOID, ENTITY)
FIELD(AresCertificateGCA50Impl, getTailOfCitizenID, CITIZEN)
FIELD(AresCertificateGCA50Impl, getUniformOrganizationID, ORG)
VERIFY(AresCertificateImpl, verifySignature, 0)
VERIFY(AresCertificateImpl, verifySignatureEx, 1)
VERIFY(AresCertificateGCA40Impl, verifySignature, 0)
VERIFY(AresCertificateGCA40Impl, verifySignatureEx, 1)

JNIEXPORT jlong NATIVE(AresCertificateImpl, verifyCertSignature)(ARGS, jbyteArray ca)
{
    return verify_cert(env, der, ca, "_verifyCertSignature");
}

JNIEXPORT jlong NATIVE(AresCertificateGCA40Impl, verify)(ARGS, jbyteArray ca)
{
    return verify_cert(env, der, ca, "_verify");
}

JNIEXPORT jint NATIVE(AresCertificateImpl, getGCARank)(ARGS)
{
    X509 *x = pki_cert(env, der, "_getGCARank");
    int r = x == NULL ? -1 : rank(x);
    if (x != NULL && r < 0)
        ju_throw(env, PKI_EXC, PKI_NO_DATA, "_getGCARank");
    X509_free(x);
    return r;
}

JNIEXPORT jint NATIVE(AresCertificateGCA50Impl, getGCACertificateType)(ARGS)
{
    X509 *x = pki_cert(env, der, "_getGCACertificateType");
    char text[32];
    int n = x == NULL ? 0 : sda(x, SDA_TYPE, text, sizeof text);
    if (n < 0)
        ju_throw(env, PKI_EXC, PKI_NO_DATA, "_getGCACertificateType");
    X509_free(x);
    return n > 0 ? atoi(text) : 0;
}

/* Bit 0 digitalSignature, bit 1 nonRepudiation; 0 without a keyUsage extension. */
JNIEXPORT jint NATIVE(AresCertificateGCA40Impl, getKeyUsage)(ARGS)
{
    X509 *x = pki_cert(env, der, "_getKeyUsage");
    uint32_t ku = x == NULL || !(X509_get_extension_flags(x) & EXFLAG_KUSAGE) ? 0
        : X509_get_key_usage(x);
    X509_free(x);
    return (ku & KU_DIGITAL_SIGNATURE ? 1 : 0) | (ku & KU_NON_REPUDIATION ? 2 : 0);
}

/* notBefore, notAfter in ms. */
JNIEXPORT jlongArray NATIVE(AresCertificateGCA40Impl, getValidityTime)(ARGS)
{
    X509 *x = pki_cert(env, der, "_getValidityTime");
    jlong t[2];
    jlongArray a = NULL;
    if (x != NULL && (a = (*env)->NewLongArray(env, 2)) != NULL) {
        t[0] = (jlong)xu_time(X509_get0_notBefore(x)) * 1000;
        t[1] = (jlong)xu_time(X509_get0_notAfter(x)) * 1000;
        (*env)->SetLongArrayRegion(env, a, 0, 2, t);
    }
    X509_free(x);
    return a;
}
