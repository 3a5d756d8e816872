/* Stand-in for the vendor's libAresPKIJNI.so: PKCS#7 SignedData natives (SignedData2), over OpenSSL. See stubs/README.md. */
#include <stdlib.h>
#include <openssl/pkcs7.h>
#include <openssl/rsa.h>
#include "pki.h"
#include "x509util.h"

#define E_NOTASN1 0xD0400000LL /* not a SignedData / certificate */
#define E_FILE 0xD2000000LL    /* content file can't be read */
#define E_FAILED 0x90000001LL  /* OpenSSL failed */
#define E_VERIFY 0x90000205LL  /* signature doesn't verify / isn't the certificate's key's */

static PKCS7 *sd_decode(const unsigned char *der, int len)
{
    PKCS7 *p7 = der == NULL ? NULL : d2i_PKCS7(NULL, &der, len);
    if (p7 != NULL && !PKCS7_type_is_signed(p7)) {
        PKCS7_free(p7);
        p7 = NULL;
    }
    return p7;
}

/* The digest the PKCS#1 v1.5 signature's DigestInfo names, recovered with the key; NULL if none. */
static const EVP_MD *sd_digest(EVP_PKEY *pk, const unsigned char *sig, int siglen)
{
    EVP_PKEY_CTX *ctx = pk == NULL ? NULL : EVP_PKEY_CTX_new(pk, NULL);
    unsigned char di[1024];
    const unsigned char *p = di;
    size_t len = sizeof(di);
    X509_SIG *xs = NULL;
    const X509_ALGOR *alg;
    const EVP_MD *md = NULL;
    if (ctx != NULL && EVP_PKEY_verify_recover_init(ctx) > 0
            && EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_PADDING) > 0
            && EVP_PKEY_verify_recover(ctx, di, &len, sig, siglen) > 0
            && (xs = d2i_X509_SIG(NULL, &p, len)) != NULL) {
        X509_SIG_get0(xs, &alg, NULL);
        md = EVP_get_digestbyobj(alg->algorithm);
    }
    X509_SIG_free(xs);
    EVP_PKEY_CTX_free(ctx);
    return md;
}

/* A new SignedData over that content (detached for NULL), no signer yet. */
static PKCS7 *sd_new(const unsigned char *c, int len)
{
    PKCS7 *p7 = PKCS7_new();
    if (p7 != NULL && (!PKCS7_set_type(p7, NID_pkcs7_signed) || !PKCS7_content_new(p7, NID_pkcs7_data)
            || !(c == NULL ? PKCS7_set_detached(p7, 1)
                 : ASN1_OCTET_STRING_set(p7->d.sign->contents->d.data, c, len)))) {
        PKCS7_free(p7);
        p7 = NULL;
    }
    return p7;
}

/* The DER of in (a new SignedData over the content in, or the SignedData in) with one more signer
 * (cert, signature, no signed attributes); throws on failure. */
static jbyteArray sd_sign(JNIEnv *env, jbyteArray in, int fresh, jbyteArray cert, jbyteArray sig, const char *func)
{
    int ilen, clen, slen, len;
    unsigned char *i = ju_bytes(env, in, &ilen), *c = ju_bytes(env, cert, &clen), *s = ju_bytes(env, sig, &slen);
    unsigned char *der = NULL;
    PKCS7 *p7 = fresh ? sd_new(i, ilen) : sd_decode(i, ilen);
    X509 *x = xu_cert(c, clen);
    const EVP_MD *md = x == NULL || s == NULL ? NULL : sd_digest(X509_get0_pubkey(x), s, slen);
    PKCS7_SIGNER_INFO *si = NULL;
    jbyteArray r = NULL;
    if (p7 == NULL)
        ju_throw(env, PKI_EXC, fresh ? E_FAILED : E_NOTASN1, func);
    else if (x == NULL)
        ju_throw(env, PKI_EXC, E_NOTASN1, func);
    else if (md == NULL)
        ju_throw(env, PKI_EXC, E_VERIFY, func);
    else if ((si = PKCS7_add_signature(p7, x, X509_get0_pubkey(x), md)) == NULL
            || !ASN1_STRING_set(si->enc_digest, s, slen)
            || (PKCS7_cert_from_signer_info(p7, si) == NULL && !PKCS7_add_certificate(p7, x))
            || (len = i2d_PKCS7(p7, &der)) <= 0)
        ju_throw(env, PKI_EXC, E_FAILED, func);
    else
        r = ju_array(env, der, len);
    OPENSSL_free(der);
    X509_free(x);
    PKCS7_free(p7);
    free(i);
    free(c);
    free(s);
    return r;
}

JNIEXPORT jbyteArray JNICALL Java_com_norvolix_pki_pkcs7_SignedData2__1encode(JNIEnv *env, jobject self,
        jbyteArray content, jbyteArray cert, jbyteArray sig)
{
    return sd_sign(env, content, 1, cert, sig, "_encode");
}

JNIEXPORT jbyteArray JNICALL Java_com_norvolix_pki_pkcs7_SignedData2__1addSigner(JNIEnv *env, jobject self,
        jbyteArray encoded, jbyteArray cert, jbyteArray sig)
{
    return sd_sign(env, encoded, 0, cert, sig, "_addSigner");
}

/* One VerifyResult (outer instance self) per signer: its certificate and 0 when its signature
 * verifies over the attached content or the file at path. */
static jobjectArray sd_verify(JNIEnv *env, jobject self, jbyteArray encoded, const char *path)
{
    int len, i, n, dlen;
    unsigned char *e = ju_bytes(env, encoded, &len), *d, buf[4096];
    PKCS7 *p7 = sd_decode(e, len);
    STACK_OF(PKCS7_SIGNER_INFO) *sis = p7 == NULL ? NULL : PKCS7_get_signer_info(p7);
    BIO *in = NULL, *b = NULL;
    jclass cls = (*env)->FindClass(env, "com/norvolix/pki/pkcs7/SignedData2$VerifyResult");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(Lcom/norvolix/pki/pkcs7/SignedData2;)V");
    jfieldID fcert = (*env)->GetFieldID(env, cls, "cert", "[B"), fcode = (*env)->GetFieldID(env, cls, "returnCode", "J");
    jobjectArray r = NULL;
    if (sis == NULL)
        ju_throw(env, PKI_EXC, E_NOTASN1, "_verify");
    else if (path == NULL && PKCS7_get_detached(p7))
        ju_throw(env, PKI_EXC, PKI_NO_DATA, "_verify");
    else if (path != NULL && (in = BIO_new_file(path, "rb")) == NULL)
        ju_throw(env, PKI_EXC, E_FILE, "_verify");
    else if ((b = PKCS7_dataInit(p7, in)) == NULL)
        ju_throw(env, PKI_EXC, E_FAILED, "_verify");
    else {
        while (BIO_read(b, buf, sizeof(buf)) > 0)
            ;
        n = sk_PKCS7_SIGNER_INFO_num(sis);
        r = (*env)->NewObjectArray(env, n, cls, NULL);
        for (i = 0; r != NULL && i < n; i++) {
            PKCS7_SIGNER_INFO *si = sk_PKCS7_SIGNER_INFO_value(sis, i);
            X509 *x = PKCS7_cert_from_signer_info(p7, si);
            jobject o = (*env)->NewObject(env, cls, ctor, self);
            d = NULL;
            if (o == NULL)
                break;
            (*env)->SetLongField(env, o, fcode, x == NULL ? PKI_NOT_FOUND
                                 : PKCS7_signatureVerify(b, p7, si, x) == 1 ? 0 : E_VERIFY);
            if (x != NULL && (dlen = i2d_X509(x, &d)) > 0)
                (*env)->SetObjectField(env, o, fcert, ju_array(env, d, dlen));
            OPENSSL_free(d);
            (*env)->SetObjectArrayElement(env, r, i, o);
        }
    }
    if (b != NULL)
        BIO_free_all(b);
    else
        BIO_free(in);
    PKCS7_free(p7);
    free(e);
    return r;
}

JNIEXPORT jobjectArray JNICALL Java_com_norvolix_pki_pkcs7_SignedData2__1verify___3B(JNIEnv *env, jobject self,
        jbyteArray encoded)
{
    return sd_verify(env, self, encoded, NULL);
}

JNIEXPORT jobjectArray JNICALL Java_com_norvolix_pki_pkcs7_SignedData2__1verify___3B_3B(JNIEnv *env, jobject self,
        jbyteArray encoded, jbyteArray path)
{
    char *p = (char *)ju_bytes(env, path, NULL);
    jobjectArray r = sd_verify(env, self, encoded, p);
    free(p);
    return r;
}

JNIEXPORT jbyteArray JNICALL Java_com_norvolix_pki_pkcs7_SignedData2__1extractContent(JNIEnv *env, jobject self,
        jbyteArray encoded)
{
    int len;
    unsigned char *e = ju_bytes(env, encoded, &len);
    PKCS7 *p7 = sd_decode(e, len);
    ASN1_OCTET_STRING *os = p7 != NULL && PKCS7_type_is_data(p7->d.sign->contents) ? p7->d.sign->contents->d.data : NULL;
    jbyteArray r = NULL;
    if (p7 == NULL)
        ju_throw(env, PKI_EXC, E_NOTASN1, "_extractContent");
    else if (os == NULL)
        ju_throw(env, PKI_EXC, PKI_NO_DATA, "_extractContent");
    else
        r = ju_array(env, os->data, os->length);
    PKCS7_free(p7);
    free(e);
    return r;
}
