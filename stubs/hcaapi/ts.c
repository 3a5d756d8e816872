/* Stand-in: the RFC 3161 time-stamp natives of libHCAAPIJNI.so (HCAAPI), over OpenSSL; see
 * stubs/README.md. */
#include <stdlib.h>
#include <string.h>
#include <openssl/ts.h>
#include <openssl/x509v3.h>
#include "hcaapi.h"
#include "net.h"
#include "x509util.h"

/* The time-stamp response in DER bytes; NULL when they are not one. */
static TS_RESP *ts_resp(JNIEnv *env, jbyteArray a)
{
    int len;
    unsigned char *b = ju_bytes(env, a, &len);
    const unsigned char *p = b;
    TS_RESP *r = b != NULL ? d2i_TS_RESP(NULL, &p, len) : NULL;

    free(b);
    return r;
}

JNIEXPORT jbyteArray JNICALL Java_com_lanmenex_hca_hcaapi_HCAAPI_TSQuery(JNIEnv *env,
        jobject self, jstring jurl, jstring juser, jbyteArray jdata)
{
    int len, qlen = -1, code = NET_E_INPUT;
    unsigned char md[EVP_MAX_MD_SIZE], *data = ju_bytes(env, jdata, &len), *der = NULL, *out = NULL;
    unsigned int mdlen;
    char *url = ju_string(env, jurl);
    TS_REQ *q = TS_REQ_new();
    TS_MSG_IMPRINT *mi = TS_MSG_IMPRINT_new();
    X509_ALGOR *alg = X509_ALGOR_new();
    TS_RESP *r = NULL;
    BIO *rsp = NULL;
    jbyteArray res = NULL;

    /* a version 1 query over the data's SHA-256, asking for the TSA's certificate */
    if (data != NULL && EVP_Digest(data, len, md, &mdlen, EVP_sha256(), NULL)
            && X509_ALGOR_set0(alg, OBJ_nid2obj(NID_sha256), V_ASN1_NULL, NULL)
            && TS_MSG_IMPRINT_set_algo(mi, alg) && TS_MSG_IMPRINT_set_msg(mi, md, mdlen)
            && TS_REQ_set_version(q, 1) && TS_REQ_set_msg_imprint(q, mi) && TS_REQ_set_cert_req(q, 1))
        qlen = i2d_TS_REQ(q, &der);
    if (qlen > 0) {
        rsp = net_post(url, "application/timestamp-query", der, qlen);
        r = rsp != NULL ? d2i_TS_RESP_bio(rsp, NULL) : NULL;
        code = rsp == NULL ? NET_E_CONNECT : r == NULL
                || ASN1_INTEGER_get(TS_STATUS_INFO_get0_status(TS_RESP_get_status_info(r))) > 1
                || (len = i2d_TS_RESP(r, &out)) <= 0 ? NET_E_ANSWER : 0;
    }
    if (code == 0)
        res = ju_array(env, out, len);
    hca_set_error(env, self, code);
    OPENSSL_free(out);
    OPENSSL_free(der);
    BIO_free(rsp);
    TS_RESP_free(r);
    X509_ALGOR_free(alg);
    TS_MSG_IMPRINT_free(mi);
    TS_REQ_free(q);
    free(url);
    free(data);
    return res;
}

JNIEXPORT jint JNICALL Java_com_lanmenex_hca_hcaapi_HCAAPI_TSVerify(JNIEnv *env, jobject self,
        jbyteArray jresp, jbyteArray jdata)
{
    int i, len, code = NET_E_INPUT;
    unsigned char *data = ju_bytes(env, jdata, &len);
    TS_RESP *r = ts_resp(env, jresp);
    PKCS7 *tok = r != NULL ? TS_RESP_get_token(r) : NULL;
    STACK_OF(X509) *certs = tok != NULL && PKCS7_type_is_signed(tok) ? tok->d.sign->cert : NULL;
    X509_STORE *store = X509_STORE_new();
    TS_VERIFY_CTX *ctx = TS_VERIFY_CTX_new();

    /* the token's own certificates are the anchors: signed by the TSA it names, for that data */
    for (i = 0; i < sk_X509_num(certs); i++)
        X509_STORE_add_cert(store, sk_X509_value(certs, i));
    X509_STORE_set_flags(store, X509_V_FLAG_PARTIAL_CHAIN);
    TS_VERIFY_CTX_set_store(ctx, store);
    if (certs != NULL && data != NULL) {
        TS_VERIFY_CTX_set_flags(ctx, TS_VFY_SIGNATURE | TS_VFY_VERSION | TS_VFY_DATA | TS_VFY_SIGNER);
        TS_VERIFY_CTX_set_data(ctx, BIO_new_mem_buf(data, len));
        code = TS_RESP_verify_response(ctx, r) ? 0 : NET_E_VERIFY;
    }
    hca_set_error(env, self, code);
    TS_VERIFY_CTX_free(ctx);
    TS_RESP_free(r);
    free(data);
    return code == 0 ? 0 : -1;
}

JNIEXPORT jbyteArray JNICALL Java_com_lanmenex_hca_hcaapi_HCAAPI_GetTSInfo(JNIEnv *env,
        jobject self, jbyteArray jresp, jint flag)
{
    TS_RESP *r = ts_resp(env, jresp);
    TS_TST_INFO *ti = r != NULL ? TS_RESP_get_tst_info(r) : NULL;
    const ASN1_STRING *s = NULL;
    GENERAL_NAME *tsa;
    STACK_OF(X509) *signers;
    BIGNUM *bn;
    unsigned char *der = NULL;
    char *text = NULL;
    int len = -1;
    jbyteArray res = NULL;

    if (ti != NULL && flag == 1 && (bn = ASN1_INTEGER_to_BN(TS_TST_INFO_get_serial(ti), NULL)) != NULL) {
        len = BN_num_bytes(bn);
        BN_bn2bin(bn, der = OPENSSL_malloc(len + 1));
        BN_free(bn);
    } else if (ti != NULL && flag == 2)
        s = TS_MSG_IMPRINT_get_msg(TS_TST_INFO_get_msg_imprint(ti));
    else if (ti != NULL && flag == 3)
        s = TS_TST_INFO_get_time(ti);
    else if (ti != NULL && flag == 4
            && (signers = PKCS7_get0_signers(TS_RESP_get_token(r), NULL, 0)) != NULL) {
        len = i2d_X509(sk_X509_value(signers, 0), &der);
        sk_X509_free(signers);
    } else if (ti != NULL && flag == 5 && (tsa = TS_TST_INFO_get_tsa(ti)) != NULL
            && tsa->type == GEN_DIRNAME && (text = xu_name_text(tsa->d.directoryName, 0)) != NULL)
        res = ju_array(env, text, strlen(text));
    if (s != NULL)
        res = ju_array(env, ASN1_STRING_get0_data(s), ASN1_STRING_length(s));
    else if (len >= 0)
        res = ju_array(env, der, len);
    hca_set_error(env, self, res != NULL ? 0 : ti == NULL ? NET_E_INPUT : NET_E_NOTFOUND);
    OPENSSL_free(der);
    free(text);
    TS_RESP_free(r);
    return res;
}
