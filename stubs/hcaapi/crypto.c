/* Stand-in for the vendor's libHCAAPIJNI.so: HCAAPI's hash, signature, public-key and session-key
 * natives, on the card through its PKCS#11 module or, by certificate, over OpenSSL. See
 * stubs/README.md. */
#include <stdlib.h>
#include <openssl/evp.h>
#include <openssl/rsa.h>
#include <openssl/x509.h>
#include "card.h"

/* Hash algorithm numbers as 002's HCAToken.DIGEST_ALG_*: digest and RSA signature mechanisms. */
static const struct hash { int alg; CK_MECHANISM_TYPE digest, sign; int nid; } HASHES[] = {
    { 0, CKM_SHA_1, CKM_SHA1_RSA_PKCS, NID_sha1 }, { 3, CKM_MD5, CKM_MD5_RSA_PKCS, NID_md5 },
    { 7, CKM_SHA256, CKM_SHA256_RSA_PKCS, NID_sha256 },
    { 8, CKM_SHA384, CKM_SHA384_RSA_PKCS, NID_sha384 },
    { 9, CKM_SHA512, CKM_SHA512_RSA_PKCS, NID_sha512 },
    { 10, CKM_SHA224, CKM_SHA224_RSA_PKCS, NID_sha224 } };

static const struct hash *hash_of(int alg)
{
    size_t i;
    for (i = 0; i < sizeof HASHES / sizeof *HASHES; i++)
        if (HASHES[i].alg == alg)
            return &HASHES[i];
    return NULL;
}

/* One operation (PU_*) of the card on the data with mechanism m (NULL: CKR_MECHANISM_INVALID) and
 * key, or, nid not NID_undef, pu_sign's signature of the data as a digest of nid: a byte[] of its
 * output, or null with the module's CKR_ code. */
static jbyteArray card_op(JNIEnv *env, jobject self, int op, jint session, CK_MECHANISM *m,
        int nid, jint key, jbyteArray data)
{
    CK_FUNCTION_LIST_PTR f = pu_module(NULL);
    CK_RV rv = m == NULL ? CKR_MECHANISM_INVALID
        : f == NULL ? CKR_CRYPTOKI_NOT_INITIALIZED : CKR_OK;
    int n, len = 0;
    unsigned char *in = ju_bytes(env, data, &n), *out = rv != CKR_OK ? NULL : nid != NID_undef
        ? pu_sign(f, (CK_ULONG)session, (CK_ULONG)key, nid, in, n, &len, &rv)
        : pu_op(f, (CK_ULONG)session, op, m, (CK_ULONG)key, in, n, &len, &rv);
    jbyteArray r = hca_ok(env, self, rv) ? ju_array(env, out, len) : NULL;
    free(in);
    free(out);
    return r;
}

HCA_NATIVE(jbyteArray, HashFunction)(JNIEnv *env, jobject self, jint slotId, jint sessionHandle,
        jint hashAlg, jbyteArray data)
{
    const struct hash *h = hash_of(hashAlg);
    CK_MECHANISM m = { h ? h->digest : 0, NULL, 0 };
    return card_op(env, self, PU_DIGEST, sessionHandle, h ? &m : NULL, NID_undef, 0, data);
}

/* Signs the data, hashed on the card with sgnAlg's hash, PKCS#1 v1.5. */
HCA_NATIVE(jbyteArray, MakeSignature)(JNIEnv *env, jobject self, jint slotId, jint sessionHandle,
        jint keyHdl, jbyteArray data, jint sgnAlg)
{
    const struct hash *h = hash_of(sgnAlg);
    CK_MECHANISM m = { h ? h->sign : 0, NULL, 0 };
    return card_op(env, self, PU_SIGN, sessionHandle, h ? &m : NULL, NID_undef, keyHdl, data);
}

/* Signs a digest made with sgnAlg's hash (as HashFunction gives it): the same signature
 * MakeSignature makes of the data. */
HCA_NATIVE(jbyteArray, MakeSignatureEx)(JNIEnv *env, jobject self, jint slotId,
        jint sessionHandle, jint keyHdl, jbyteArray digest, jint sgnAlg)
{
    const struct hash *h = hash_of(sgnAlg);
    CK_MECHANISM m = { CKM_RSA_PKCS, NULL, 0 };
    return card_op(env, self, PU_SIGN, sessionHandle, h ? &m : NULL, h ? h->nid : NID_undef, keyHdl,
        digest);
}

/* 0 when the card's public key verifies the signature of the data; -1 with the CKR_ code. */
HCA_NATIVE(jint, VerifySignature)(JNIEnv *env, jobject self, jint slotId, jint sessionHandle,
        jint keyHdl, jbyteArray data, jint alg, jbyteArray signature)
{
    const struct hash *h = hash_of(alg);
    CK_MECHANISM m = { h ? h->sign : 0, NULL, 0 };
    int n, sn;
    unsigned char *d = ju_bytes(env, data, &n), *sig = ju_bytes(env, signature, &sn);
    CK_RV rv = h == NULL ? CKR_MECHANISM_INVALID
        : P11(C_VerifyInit, (CK_ULONG)sessionHandle, &m, (CK_ULONG)keyHdl);
    if (rv == CKR_OK)
        rv = pu_module(NULL)->C_Verify((CK_ULONG)sessionHandle, d, n, sig, sn);
    free(d);
    free(sig);
    return hca_ok(env, self, rv) ? 0 : -1;
}

/* The certificate's public key; NULL with ErrorCode set. */
static EVP_PKEY *cert_key(JNIEnv *env, jobject self, jbyteArray cert)
{
    X509 *x = hca_x509(env, self, cert, 0);
    EVP_PKEY *k = x == NULL ? NULL : X509_get_pubkey(x);
    X509_free(x);
    return k;
}

/* 0 when the certificate's key verifies the signature (PKCS#1 v1.5, alg's hash) of the data. */
HCA_NATIVE(jint, VerifySignatureByCert)(JNIEnv *env, jobject self, jbyteArray data, jint alg,
        jbyteArray signature, jbyteArray cert)
{
    const struct hash *h = hash_of(alg);
    EVP_PKEY *k = h == NULL ? NULL : cert_key(env, self, cert);
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    int n, sn, ok;
    unsigned char *d = ju_bytes(env, data, &n), *sig = ju_bytes(env, signature, &sn);
    ok = k != NULL && EVP_DigestVerifyInit(ctx, NULL, EVP_get_digestbynid(h->nid), NULL, k) == 1
        && EVP_DigestVerify(ctx, sig, sn, d, n) == 1;
    if (h == NULL || k != NULL)
        hca_set_error(env, self, ok ? 0 : h == NULL ? HCA_E_INPUT : HCA_E_VERIFY);
    EVP_MD_CTX_free(ctx);
    EVP_PKEY_free(k);
    free(d);
    free(sig);
    return ok ? 0 : -1;
}

/* Public-key algorithm numbers as 002's HCAToken.DECRYPT_ALG_*: 1 raw RSA, 2 PKCS#1 v1.5. */
static CK_MECHANISM *rsa_mechanism(int alg, CK_MECHANISM *m)
{
    m->mechanism = alg == 1 ? CKM_RSA_X_509 : CKM_RSA_PKCS;
    return alg == 1 || alg == 2 ? m : NULL;
}

HCA_NATIVE(jbyteArray, PublicKeyEncryption)(JNIEnv *env, jobject self, jint slotId,
        jint sessionHandle, jint keyHdl, jbyteArray data, jint alg)
{
    CK_MECHANISM m = { 0, NULL, 0 };
    return card_op(env, self, PU_ENCRYPT, sessionHandle, rsa_mechanism(alg, &m), NID_undef, keyHdl,
        data);
}

HCA_NATIVE(jbyteArray, PrivateKeyDecryption)(JNIEnv *env, jobject self, jint slotId,
        jint sessionHandle, jint keyHdl, jbyteArray data, jint alg)
{
    CK_MECHANISM m = { 0, NULL, 0 };
    return card_op(env, self, PU_DECRYPT, sessionHandle, rsa_mechanism(alg, &m), NID_undef, keyHdl,
        data);
}

HCA_NATIVE(jbyteArray, PublicKeyEncryptionByCert)(JNIEnv *env, jobject self, jbyteArray data,
        jint alg, jbyteArray cert)
{
    EVP_PKEY *k = alg == 1 || alg == 2 ? cert_key(env, self, cert) : NULL;
    EVP_PKEY_CTX *ctx = k == NULL ? NULL : EVP_PKEY_CTX_new(k, NULL);
    size_t len = 0;
    int n, ok;
    unsigned char *d = ju_bytes(env, data, &n), *out = NULL;
    ok = ctx != NULL && EVP_PKEY_encrypt_init(ctx) == 1
        && EVP_PKEY_CTX_set_rsa_padding(ctx, alg == 1 ? RSA_NO_PADDING : RSA_PKCS1_PADDING) == 1
        && EVP_PKEY_encrypt(ctx, NULL, &len, d, n) == 1
        && EVP_PKEY_encrypt(ctx, out = malloc(len), &len, d, n) == 1;
    jbyteArray r = (alg == 1 || alg == 2) && k == NULL ? NULL
        : hca_bytes_result(env, self, ok ? out : NULL, len, HCA_E_INPUT);
    EVP_PKEY_CTX_free(ctx);
    EVP_PKEY_free(k);
    free(d);
    free(out);
    return r;
}

/* 32 random bytes from the card: an AES-256 key. */
HCA_NATIVE(jbyteArray, GenerateSessionKey)(JNIEnv *env, jobject self, jint sessionHandle)
{
    unsigned char key[32];
    return hca_ok(env, self, P11(C_GenerateRandom, (CK_ULONG)sessionHandle, key, sizeof key))
        ? ju_array(env, key, sizeof key) : NULL;
}

/* The data enciphered (or deciphered) on the card with the key, Alg the PKCS#11 mechanism and the
 * IV its parameter. */
static jbyteArray sym(JNIEnv *env, jobject self, int op, jint session, jint key, jbyteArray data,
        jbyteArray iv, jint alg)
{
    int n;
    unsigned char *v = ju_bytes(env, iv, &n);
    CK_MECHANISM m = { (CK_ULONG)alg, v, n };
    jbyteArray r = card_op(env, self, op, session, &m, NID_undef, key, data);
    free(v);
    return r;
}

HCA_NATIVE(jbyteArray, SymEncryptionAlg)(JNIEnv *env, jobject self, jint slotId,
        jint sessionHandle, jint keyHandle, jbyteArray data, jbyteArray iv, jint alg)
{
    return sym(env, self, PU_ENCRYPT, sessionHandle, keyHandle, data, iv, alg);
}

HCA_NATIVE(jbyteArray, SymDecryptionAlg)(JNIEnv *env, jobject self, jint slotId,
        jint sessionHandle, jint keyHandle, jbyteArray data, jbyteArray iv, jint alg)
{
    return sym(env, self, PU_DECRYPT, sessionHandle, keyHandle, data, iv, alg);
}
