/* Stand-in for the vendor's libAresPKIJNI.so: the library's own natives (AresPKI). See
 * stubs/README.md. */
#include <openssl/crypto.h>
#include <openssl/err.h>
#include "jniutil.h"

/* 1.0.0-b1, packed one byte each major.minor.patch-build as AresPKI decodes it. */
#define ARES_NATIVE_VERSION 0x01000001

JNIEXPORT void JNICALL Java_com_norvolix_pki_AresPKI__1loadLibrary(JNIEnv *env, jclass cls)
{
    if (!OPENSSL_init_crypto(OPENSSL_INIT_LOAD_CRYPTO_STRINGS | OPENSSL_INIT_ADD_ALL_CIPHERS
            | OPENSSL_INIT_ADD_ALL_DIGESTS, NULL))
        ju_throw(env, "com/norvolix/pki/AresPKIException", 0x90000001LL, "_loadLibrary");
}

JNIEXPORT void JNICALL Java_com_norvolix_pki_AresPKI__1freeLibrary(JNIEnv *env, jclass cls)
{
    /* OpenSSL stays loaded for the process; what the library leaves behind is its error queue. */
    ERR_clear_error();
}

JNIEXPORT jint JNICALL Java_com_norvolix_pki_AresPKI__1getNativeVersion(JNIEnv *env, jclass cls)
{
    return ARES_NATIVE_VERSION;
}
