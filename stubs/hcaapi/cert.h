/* Stand-in: what the certificate and CRL natives of libHCAAPIJNI.so share (see stubs/README.md). */
#ifndef HCA_CERT_H
#define HCA_CERT_H

#include <openssl/x509.h>
#include "hcaapi.h"

#define HCA_NATIVE(type, name) JNIEXPORT type JNICALL Java_com_lanmenex_hca_hcaapi_HCAAPI_##name

/* ErrorCode values: bad input (not a certificate, CRL, key, OID, ...), absent, fails to verify. */
#define HCA_E_INPUT 1
#define HCA_E_ABSENT 2
#define HCA_E_VERIFY 3

/* The certificate (X509 *) or, crl 1, the CRL (X509_CRL *) in the array; NULL (ErrorCode
 * HCA_E_INPUT) when it isn't one. */
void *hca_x509(JNIEnv *env, jobject self, jbyteArray a, int crl);
/* A byte[] / String of the result with ErrorCode 0; NULL with ErrorCode err when p / s is NULL. */
jbyteArray hca_bytes_result(JNIEnv *env, jobject self, const void *p, int n, int err);
jstring hca_text_result(JNIEnv *env, jobject self, const char *s, int err);

#endif
