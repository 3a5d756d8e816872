/* Stand-in for the vendor's libAresPKIJNI.so: the CRL natives (AresCRLImpl, AresCRLEntryImpl). See
 * stubs/README.md. */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/x509v3.h>
#include "x509util.h"
#include "pki.h"

#define BAD_CRL 0xB000001FLL

enum { THIS_UPDATE, NEXT_UPDATE, ISSUER_DER, ISSUER_DN, SIG_ALG, SIGNATURE, EXTENSIONS };

static X509_CRL *load(JNIEnv *env, jbyteArray der, const char *fn)
{
    int len;
    unsigned char *b = ju_bytes(env, der, &len);
    X509_CRL *c = xu_crl(b, len);
    free(b);
    if (c == NULL)
        ju_throw(env, PKI_EXC, BAD_CRL, fn);
    return c;
}

/* The revokedCertificates entries of a DER CRL as pairs start,length into its bytes, malloc'd;
 * *n entries (0 when there are none), -1 when the bytes are no CRL. */
static int *entries(const unsigned char *d, int len, int *n)
{
    const unsigned char *p = d, *end, *e;
    long l;
    int tag, cls, seqs = 0, *off = NULL;
    *n = -1;
    if (ASN1_get_object(&p, &l, &tag, &cls, len) & 0x80
            || ASN1_get_object(&p, &l, &tag, &cls, d + len - p) & 0x80)
        return NULL;
    /* tbsCertList: after signature and issuer, the next SEQUENCE is revokedCertificates. */
    for (end = p + l, *n = 0; p < end && seqs < 3; p = e) {
        if (ASN1_get_object(&p, &l, &tag, &cls, end - p) & 0x80)
            return *n = -1, NULL;
        e = p + l;
        if (cls == V_ASN1_UNIVERSAL && tag == V_ASN1_SEQUENCE && ++seqs == 3)
            for (end = e; p < end; p += l, (*n)++) {
                const unsigned char *s = p;
                if (ASN1_get_object(&p, &l, &tag, &cls, end - p) & 0x80)
                    return free(off), *n = -1, NULL;
                off = realloc(off, (*n + 1) * 2 * sizeof(int));
                off[2 * *n] = s - d;
                off[2 * *n + 1] = p + l - s;
            }
    }
    return off;
}

static jobject field(JNIEnv *env, jbyteArray der, int what, const char *fn)
{
    X509_CRL *c = load(env, der, fn);
    const ASN1_BIT_STRING *sig;
    const X509_ALGOR *alg;
    unsigned char *enc = NULL;
    char *text = NULL, oid[128];
    int n = -1;
    jobject r = NULL;
    if (c == NULL)
        return NULL;
    X509_CRL_get0_signature(c, &sig, &alg);
    switch (what) {
    case ISSUER_DER:
        enc = xu_name_der(X509_CRL_get_issuer(c), &n);
        break;
    case ISSUER_DN:
        if ((text = xu_name_text(X509_CRL_get_issuer(c), 0)) != NULL)
            r = ju_array(env, text, strlen(text));
        break;
    case SIG_ALG:
        if (OBJ_obj2txt(oid, sizeof oid, alg->algorithm, 1) > 0)
            r = (*env)->NewStringUTF(env, oid);
        break;
    case SIGNATURE:
        r = ju_array(env, sig->data, sig->length);
        break;
    case EXTENSIONS:
        if (X509_CRL_get_ext_count(c) > 0)
            n = i2d_X509_EXTENSIONS((X509_EXTENSIONS *)X509_CRL_get0_extensions(c), &enc);
        break;
    }
    if (enc != NULL && n > 0)
        r = ju_array(env, enc, n);
    OPENSSL_free(enc);
    free(text);
    if (r == NULL && !(*env)->ExceptionCheck(env))
        ju_throw(env, PKI_EXC, PKI_NO_DATA, fn);
    X509_CRL_free(c);
    return r;
}

/* this / next update in seconds. */
static jlong update(JNIEnv *env, jbyteArray der, int what, const char *fn)
{
    X509_CRL *c = load(env, der, fn);
    time_t t = c == NULL ? 0 : xu_time(what == THIS_UPDATE ? X509_CRL_get0_lastUpdate(c)
        : X509_CRL_get0_nextUpdate(c));
    if (c != NULL && t == -1)
        ju_throw(env, PKI_EXC, PKI_NO_DATA, fn);
    X509_CRL_free(c);
    return t;
}

#define FIELD(name, what) JNIEXPORT jobject NATIVE(AresCRLImpl, name)(ARGS) \
    { return field(env, der, what, "_" #name); }
#define UPDATE(name, what) JNIEXPORT jlong NATIVE(AresCRLImpl, name)(ARGS) \
    { return update(env, der, what, "_" #name); }

UPDATE(getThisUpdate2, THIS_UPDATE)
UPDATE(getNextUpdate2, NEXT_UPDATE)
FIELD(getIssuerDer, ISSUER_DER)
FIELD(getIssuerDN, ISSUER_DN)
FIELD(getSigAlgOID, SIG_ALG)
FIELD(getSignature, SIGNATURE)
FIELD(getExtensionsDER, EXTENSIONS)

/* null when the CRL lists none. */
JNIEXPORT jintArray NATIVE(AresCRLImpl, getRevokedCertsOffset)(ARGS)
{
    int len, n;
    unsigned char *d = ju_bytes(env, der, &len);
    int *off = entries(d, len, &n);
    jintArray a = NULL;
    if (n < 0)
        ju_throw(env, PKI_EXC, BAD_CRL, "_getRevokedCertsOffset");
    else if (n > 0 && (a = (*env)->NewIntArray(env, 2 * n)) != NULL)
        (*env)->SetIntArrayRegion(env, a, 0, 2 * n, off);
    free(off);
    free(d);
    return a;
}

/* Calls back addCRLEntry(byte[]) with each entry's bytes. */
JNIEXPORT void NATIVE(AresCRLImpl, getRevokedCerts)(ARGS)
{
    int len, n, i;
    unsigned char *d = ju_bytes(env, der, &len);
    int *off = entries(d, len, &n);
    jmethodID add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "addCRLEntry",
        "([B)V");
    if (n < 0)
        ju_throw(env, PKI_EXC, BAD_CRL, "_getRevokedCerts");
    for (i = 0; add != NULL && i < n && !(*env)->ExceptionCheck(env); i++)
    {
        jbyteArray a = ju_array(env, d + off[2 * i], off[2 * i + 1]);
        (*env)->CallVoidMethod(env, self, add, a);
        (*env)->DeleteLocalRef(env, a);
    }
    free(off);
    free(d);
}

/* Rows {entry index, revocation date in seconds} for the entries at the given pairs. */
JNIEXPORT jobjectArray NATIVE(AresCRLImpl, getRevokedCertsOffsetWithRevokedDate)(ARGS,
        jintArray offsets)
{
    int len, i, n = offsets == NULL ? 0 : (*env)->GetArrayLength(env, offsets) / 2;
    unsigned char *d = ju_bytes(env, der, &len);
    jint *off = offsets == NULL ? NULL : (*env)->GetIntArrayElements(env, offsets, NULL);
    jobjectArray rows = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "[J"), NULL);
    for (i = 0; rows != NULL && i < n; i++) {
        const unsigned char *p = d + off[2 * i];
        X509_REVOKED *e = off[2 * i] < 0 || off[2 * i + 1] > len - off[2 * i] ? NULL
            : d2i_X509_REVOKED(NULL, &p, off[2 * i + 1]);
        jlong row[2] = {i, e == NULL ? -1 : xu_time(X509_REVOKED_get0_revocationDate(e))};
        jlongArray a = (*env)->NewLongArray(env, 2);
        X509_REVOKED_free(e);
        if (row[1] == -1) {
            ju_throw(env, PKI_EXC, BAD_CRL, "_getRevokedCertsOffsetWithRevokedDate");
            break;
        }
        (*env)->SetLongArrayRegion(env, a, 0, 2, row);
        (*env)->SetObjectArrayElement(env, rows, i, a);
        (*env)->DeleteLocalRef(env, a);
    }
    if (off != NULL)
        (*env)->ReleaseIntArrayElements(env, offsets, off, JNI_ABORT);
    free(d);
    return rows;
}

/* 0 when the certificate's key verifies the CRL. */
JNIEXPORT jlong NATIVE(AresCRLImpl, verify)(JNIEnv *env, jobject self, jbyteArray cert,
        jbyteArray der)
{
    X509 *x = pki_cert(env, cert, "_verify");
    X509_CRL *c = x == NULL ? NULL : load(env, der, "_verify");
    jlong r = c != NULL && X509_CRL_verify(c, X509_get0_pubkey(x)) == 1 ? 0 : PKI_BAD_SIGNATURE;
    X509_free(x);
    X509_CRL_free(c);
    return r;
}

static X509_REVOKED *entry(JNIEnv *env, jbyteArray der, const char *fn)
{
    int len;
    unsigned char *b = ju_bytes(env, der, &len);
    const unsigned char *p = b;
    X509_REVOKED *e = b == NULL ? NULL : d2i_X509_REVOKED(NULL, &p, len);
    free(b);
    if (e == NULL)
        ju_throw(env, PKI_EXC, BAD_CRL, fn);
    return e;
}

/* "EEE MMM dd HH:mm:ss yyyy" in English, in the JVM's default zone (what DATE_FORMAT parses). */
JNIEXPORT jstring NATIVE(AresCRLEntryImpl, getRevocationDate)(ARGS)
{
    X509_REVOKED *e = entry(env, der, "_getRevocationDate");
    jclass tz = (*env)->FindClass(env, "java/util/TimeZone");
    jobject zone;
    jstring text;
    char buf[32];
    if (e == NULL || tz == NULL)
        return X509_REVOKED_free(e), NULL;
    zone = (*env)->CallStaticObjectMethod(env, tz,
        (*env)->GetStaticMethodID(env, tz, "getDefault", "()Ljava/util/TimeZone;"));
    text = (*env)->NewStringUTF(env, xu_time_text(X509_REVOKED_get0_revocationDate(e),
        (*env)->CallIntMethod(env, zone, (*env)->GetMethodID(env, tz, "getOffset", "(J)I"),
        (jlong)xu_time(X509_REVOKED_get0_revocationDate(e)) * 1000) / 1000, buf));
    X509_REVOKED_free(e);
    return text;
}

JNIEXPORT jbyteArray NATIVE(AresCRLEntryImpl, getSerialNumber)(ARGS)
{
    X509_REVOKED *e = entry(env, der, "_getSerialNumber");
    jbyteArray a = e == NULL ? NULL : pki_integer(env, X509_REVOKED_get0_serialNumber(e));
    X509_REVOKED_free(e);
    return a;
}

/* The entry's Extensions; 0xD0040000 when it has none. */
JNIEXPORT jbyteArray NATIVE(AresCRLEntryImpl, getExtensionsDER)(ARGS)
{
    X509_REVOKED *e = entry(env, der, "_getExtensionsDER");
    unsigned char *enc = NULL;
    int n = e == NULL || X509_REVOKED_get_ext_count(e) == 0 ? 0
        : i2d_X509_EXTENSIONS((X509_EXTENSIONS *)X509_REVOKED_get0_extensions(e), &enc);
    jbyteArray a = n > 0 ? ju_array(env, enc, n) : NULL;
    if (e != NULL && a == NULL)
        ju_throw(env, PKI_EXC, PKI_NO_DATA, "_getExtensionsDER");
    OPENSSL_free(enc);
    X509_REVOKED_free(e);
    return a;
}

/* The reasonCode in the entry's Extensions; 0xA0000004 when there is none. */
JNIEXPORT jint NATIVE(AresCRLEntryImpl, getRevokedReason)(JNIEnv *env, jobject self,
        jbyteArray exts)
{
    int len, reason = -1;
    unsigned char *b = ju_bytes(env, exts, &len);
    const unsigned char *p = b;
    X509_EXTENSIONS *x = b == NULL ? NULL : d2i_X509_EXTENSIONS(NULL, &p, len);
    ASN1_ENUMERATED *code = x == NULL ? NULL : X509V3_get_d2i(x, NID_crl_reason, NULL, NULL);
    if (code != NULL)
        reason = ASN1_ENUMERATED_get(code);
    else
        ju_throw(env, PKI_EXC, 0xA0000004LL, "_getRevokedReason");
    ASN1_ENUMERATED_free(code);
    sk_X509_EXTENSION_pop_free(x, X509_EXTENSION_free);
    free(b);
    return reason;
}
