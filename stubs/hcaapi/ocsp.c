/* Stand-in: the OCSP natives of libHCAAPIJNI.so (HCAAPI), over OpenSSL; see stubs/README.md. */
#include <stdlib.h>
#include <openssl/asn1t.h>
#include <openssl/ocsp.h>
#include <openssl/x509v3.h>
#include "hcaapi.h"
#include "net.h"
#include "x509util.h"

/* The signed OCSPRequest of RFC 6960, to assemble the page's TBSRequest, signature and certs. */
typedef struct { X509_ALGOR *alg; ASN1_BIT_STRING *sig; STACK_OF(X509) *certs; } HCA_OCSP_SIG;
typedef struct { OCSP_REQINFO *tbs; HCA_OCSP_SIG *sig; } HCA_OCSP_REQ;
ASN1_SEQUENCE(HCA_OCSP_SIG) = {
    ASN1_SIMPLE(HCA_OCSP_SIG, alg, X509_ALGOR),
    ASN1_SIMPLE(HCA_OCSP_SIG, sig, ASN1_BIT_STRING),
    ASN1_EXP_SEQUENCE_OF_OPT(HCA_OCSP_SIG, certs, X509, 0)
} ASN1_SEQUENCE_END(HCA_OCSP_SIG)
ASN1_SEQUENCE(HCA_OCSP_REQ) = {
    ASN1_SIMPLE(HCA_OCSP_REQ, tbs, OCSP_REQINFO),
    ASN1_EXP_OPT(HCA_OCSP_REQ, sig, HCA_OCSP_SIG, 0)
} ASN1_SEQUENCE_END(HCA_OCSP_REQ)

/* Digests by the signature algorithm numbers of the page (HCAToken's DIGEST_ALG_*). */
static const int ocsp_md[] = { [0] = NID_sha1, [7] = NID_sha256, [8] = NID_sha384,
    [9] = NID_sha512, [10] = NID_sha224 };

/* What the queries' answers say, by handle: id, response status, cert status, revocation reason. */
#define HELD 16
static int held[HELD][4], held_last;

/* The i-th serial of an array of byte[] (big-endian magnitudes). */
static ASN1_INTEGER *ocsp_serial(JNIEnv *env, jobjectArray a, int i)
{
    int len;
    unsigned char *b = ju_bytes(env, (*env)->GetObjectArrayElement(env, a, i), &len);
    BIGNUM *bn = b != NULL ? BN_bin2bn(b, len, NULL) : NULL;
    ASN1_INTEGER *s = bn != NULL ? BN_to_ASN1_INTEGER(bn, NULL) : NULL;

    BN_free(bn);
    free(b);
    return s;
}

/* Adds the certificates of DER bytes (one after the other) to sk. */
static int ocsp_certs(STACK_OF(X509) *sk, const unsigned char *p, int len)
{
    const unsigned char *end = p + len;
    X509 *x;

    while (p < end)
        if ((x = d2i_X509(NULL, &p, end - p)) == NULL || !sk_X509_push(sk, x)) {
            X509_free(x);
            return 0;
        }
    return 1;
}

JNIEXPORT jbyteArray JNICALL Java_com_lanmenex_hca_hcaapi_HCAAPI_BuildTobesignedOCSPRequest(
        JNIEnv *env, jobject self, jobjectArray serials, jbyteArray jnonce, jbyteArray jcert)
{
    int i, nlen, clen, len = -1, n = serials != NULL ? (*env)->GetArrayLength(env, serials) : 0;
    unsigned char *nonce = ju_bytes(env, jnonce, &nlen), *c = ju_bytes(env, jcert, &clen), *der = NULL;
    const unsigned char *p;
    long plen;
    X509 *cert = c != NULL ? xu_cert(c, clen) : NULL;
    AUTHORITY_KEYID *aki = cert != NULL ? X509_get_ext_d2i(cert, NID_authority_key_identifier,
            NULL, NULL) : NULL;
    OCSP_REQUEST *req = OCSP_REQUEST_new();
    jbyteArray r = NULL;
    int ok = n > 0 && aki != NULL && aki->keyid != NULL
            && OCSP_request_set1_name(req, X509_get_subject_name(cert));

    /* CertIDs under the certificate's issuer: its name, and its key as the AKI names it */
    for (i = 0; ok && i < n; i++) {
        ASN1_INTEGER *s = ocsp_serial(env, serials, i);
        ASN1_OCTET_STRING *kh;
        OCSP_CERTID *id = s != NULL ? OCSP_cert_id_new(EVP_sha1(), X509_get_issuer_name(cert),
                X509_get0_pubkey_bitstr(cert), s) : NULL;

        ok = id != NULL && OCSP_id_get0_info(NULL, NULL, &kh, NULL, id)
                && ASN1_OCTET_STRING_set(kh, aki->keyid->data, aki->keyid->length)
                && OCSP_request_add0_id(req, id) != NULL;
        ASN1_INTEGER_free(s);
    }
    if (ok && nlen > 0)
        ok = OCSP_request_add1_nonce(req, nonce, nlen);
    if (ok)
        len = i2d_OCSP_REQUEST(req, &der);
    /* the TBSRequest is all the unsigned OCSPRequest holds */
    p = der;
    if (len > 0 && !(ASN1_get_object(&p, &plen, &i, &i, len) & 0x80))
        r = ju_array(env, p, plen);
    hca_set_error(env, self, r != NULL ? 0 : NET_E_INPUT);
    OPENSSL_free(der);
    OCSP_REQUEST_free(req);
    AUTHORITY_KEYID_free(aki);
    X509_free(cert);
    free(c);
    free(nonce);
    return r;
}

JNIEXPORT jint JNICALL Java_com_lanmenex_hca_hcaapi_HCAAPI_QueryOCSfromSignedOCSPRequest(
        JNIEnv *env, jobject self, jobjectArray serials, jbyteArray jtbs, jbyteArray jsig,
        jbyteArray jsigner, jbyteArray jca, jbyteArray jchain, jstring jurl, jstring juser,
        jint alg)
{
    int i, j, tlen, slen, sglen, calen, chlen, signid, pkid, len = -1, code = NET_E_INPUT;
    int n = serials != NULL ? (*env)->GetArrayLength(env, serials) : 0;
    int rs = -1, cs = V_OCSP_CERTSTATUS_GOOD, reason = -1, md = alg >= 0 && alg <= 10 ? ocsp_md[alg] : 0;
    unsigned char *tbs = ju_bytes(env, jtbs, &tlen), *sig = ju_bytes(env, jsig, &slen);
    unsigned char *signer = ju_bytes(env, jsigner, &sglen), *ca = ju_bytes(env, jca, &calen);
    unsigned char *chain = ju_bytes(env, jchain, &chlen), *der = NULL;
    char *url = ju_string(env, jurl);
    const unsigned char *p = tbs;
    HCA_OCSP_SIG s = { X509_ALGOR_new(), ASN1_BIT_STRING_new(), sk_X509_new_null() };
    HCA_OCSP_REQ rq = { tbs != NULL ? d2i_OCSP_REQINFO(NULL, &p, tlen) : NULL, &s };
    X509 *cacert = ca != NULL ? xu_cert(ca, calen) : NULL;
    X509_STORE *store = X509_STORE_new();
    OCSP_REQUEST *req = NULL;
    OCSP_RESPONSE *resp = NULL;
    OCSP_BASICRESP *bs = NULL;
    BIO *rsp = NULL;
    EVP_PKEY *pk;

    if (rq.tbs != NULL && sig != NULL && ocsp_certs(s.certs, signer, sglen)
            && ocsp_certs(s.certs, chain, chlen) && sk_X509_num(s.certs) > 0 && md != 0
            && (pk = X509_get0_pubkey(sk_X509_value(s.certs, 0))) != NULL
            && OBJ_find_sigid_by_algs(&signid, md, pkid = EVP_PKEY_get_base_id(pk))
            && X509_ALGOR_set0(s.alg, OBJ_nid2obj(signid),
                    pkid == EVP_PKEY_RSA ? V_ASN1_NULL : V_ASN1_UNDEF, NULL)
            && ASN1_BIT_STRING_set(s.sig, sig, slen)) {
        s.sig->flags = ASN1_STRING_FLAG_BITS_LEFT;
        len = ASN1_item_i2d((ASN1_VALUE *)&rq, &der, ASN1_ITEM_rptr(HCA_OCSP_REQ));
    }
    p = der;
    if (len > 0 && (req = d2i_OCSP_REQUEST(NULL, &p, len)) != NULL && cacert != NULL
            && X509_STORE_add_cert(store, cacert)) {
        rsp = net_post(url, "application/ocsp-request", der, len);
        resp = rsp != NULL ? d2i_OCSP_RESPONSE_bio(rsp, NULL) : NULL;
        code = resp != NULL ? 0 : rsp != NULL ? NET_E_ANSWER : NET_E_CONNECT;
    }
    /* a successful answer is signed by the CA's responder, for this request, and current */
    if (code == 0 && (rs = OCSP_response_status(resp)) == OCSP_RESPONSE_STATUS_SUCCESSFUL)
        code = (bs = OCSP_response_get1_basic(resp)) != NULL && OCSP_basic_verify(bs, NULL, store, 0) > 0
                && OCSP_check_nonce(req, bs) > 0 ? 0 : NET_E_VERIFY;
    else
        cs = -1;
    /* the getters tell of the serials asked about: good, or the first one that is not */
    for (i = 0; bs != NULL && code == 0 && i < n && cs == V_OCSP_CERTSTATUS_GOOD; i++) {
        ASN1_INTEGER *sn = ocsp_serial(env, serials, i), *rsn;
        ASN1_GENERALIZEDTIME *tu, *nu;

        code = NET_E_NOTFOUND;
        for (j = 0; sn != NULL && j < OCSP_resp_count(bs); j++) {
            OCSP_SINGLERESP *one = OCSP_resp_get0(bs, j);

            OCSP_id_get0_info(NULL, NULL, NULL, &rsn, (OCSP_CERTID *)OCSP_SINGLERESP_get0_id(one));
            if (ASN1_INTEGER_cmp(rsn, sn) == 0) {
                cs = OCSP_single_get0_status(one, &reason, NULL, &tu, &nu);
                code = OCSP_check_validity(tu, nu, 300, -1) ? 0 : NET_E_VERIFY;
                break;
            }
        }
        ASN1_INTEGER_free(sn);
    }
    if (code == 0) {
        i = ++held_last % HELD;
        held[i][0] = held_last;
        held[i][1] = rs;
        held[i][2] = cs;
        held[i][3] = cs == V_OCSP_CERTSTATUS_REVOKED ? reason : -1;
    }
    hca_set_error(env, self, code);
    OCSP_BASICRESP_free(bs);
    OCSP_RESPONSE_free(resp);
    BIO_free(rsp);
    OCSP_REQUEST_free(req);
    X509_STORE_free(store);
    X509_free(cacert);
    OPENSSL_free(der);
    OCSP_REQINFO_free(rq.tbs);
    X509_ALGOR_free(s.alg);
    ASN1_BIT_STRING_free(s.sig);
    sk_X509_pop_free(s.certs, X509_free);
    free(url);
    free(chain);
    free(ca);
    free(signer);
    free(sig);
    free(tbs);
    return code == 0 ? held_last : -1;
}

/* Field f (1 response status, 2 cert status, 3 revocation reason) of a query's handle. */
static jint ocsp_get(JNIEnv *env, jobject self, jint h, int f)
{
    int *v = h > 0 && held[h % HELD][0] == h ? held[h % HELD] : NULL;

    hca_set_error(env, self, v == NULL || v[f] < 0 ? NET_E_NOTFOUND : 0);
    return v != NULL ? v[f] : -1;
}

JNIEXPORT jint JNICALL Java_com_lanmenex_hca_hcaapi_HCAAPI_OCSPGetResponseStatus(JNIEnv *env,
        jobject self, jint h)
{
    return ocsp_get(env, self, h, 1);
}

JNIEXPORT jint JNICALL Java_com_lanmenex_hca_hcaapi_HCAAPI_OCSPGetCertStatus(JNIEnv *env,
        jobject self, jint h)
{
    return ocsp_get(env, self, h, 2);
}

JNIEXPORT jint JNICALL Java_com_lanmenex_hca_hcaapi_HCAAPI_OCSPGetRevokeReason(JNIEnv *env,
        jobject self, jint h)
{
    return ocsp_get(env, self, h, 3);
}
