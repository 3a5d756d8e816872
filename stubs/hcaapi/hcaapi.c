/* Stand-in for the vendor's libHCAAPIJNI.so: the object's life cycle and version (HCAAPI). See
 * stubs/README.md. */
#include <openssl/crypto.h>
#include "hcaapi.h"

/* The version this stand-in implements, in the form HCAAPI's static check parses. */
#define HCAAPI_NATIVE_VERSION "1,0,12,410"

void hca_set_error(JNIEnv *env, jobject self, int code)
{
    jclass c = (*env)->GetObjectClass(env, self);
    jfieldID f = (*env)->GetFieldID(env, c, "ErrorCode", "I");
    if (f != NULL)
        (*env)->SetIntField(env, self, f, code);
}

JNIEXPORT void JNICALL Java_com_lanmenex_hca_hcaapi_HCAAPI_init(JNIEnv *env, jobject self)
{
    OPENSSL_init_crypto(OPENSSL_INIT_ADD_ALL_CIPHERS | OPENSSL_INIT_ADD_ALL_DIGESTS, NULL);
    hca_set_error(env, self, 0);
}

JNIEXPORT void JNICALL Java_com_lanmenex_hca_hcaapi_HCAAPI_freeRes(JNIEnv *env, jobject self)
{
    hca_set_error(env, self, 0);
}

JNIEXPORT jstring JNICALL Java_com_lanmenex_hca_hcaapi_HCAAPI_GetNativeVersion(JNIEnv *env,
        jclass cls)
{
    return (*env)->NewStringUTF(env, HCAAPI_NATIVE_VERSION);
}
