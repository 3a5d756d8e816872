/* Stand-in: helpers shared by the libAresPKIJNI.so natives in stubs/pki (see stubs/README.md). */
#ifndef PKI_H
#define PKI_H

#include <openssl/x509.h>
#include "jniutil.h"

/* The JNI name of a native of com.norvolix.pki.cert.impl.cls, and the arguments of those taking
 * one encoding. */
#define NATIVE(cls, name) JNICALL Java_com_norvolix_pki_cert_impl_##cls##__1##name
#define ARGS JNIEnv *env, jobject self, jbyteArray der

#define PKI_EXC "com/norvolix/pki/AresPKIException"
#define PKI_NOT_FOUND 0xB000000CLL
#define PKI_NO_DATA 0xD0040000LL
/* What the verify natives return when the key does not verify ("Error signature invalid."). */
#define PKI_BAD_SIGNATURE 0xB0000027LL

/* The certificate in the array; NULL, after throwing 0xB1000005, when it is not one. */
X509 *pki_cert(JNIEnv *env, jbyteArray der, const char *fn);
/* A new byte[] of the INTEGER's two's-complement content octets. */
jbyteArray pki_integer(JNIEnv *env, const ASN1_INTEGER *i);

#endif
