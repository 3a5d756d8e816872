/* Stand-in: the PKCS#11 module behind libHCAAPIJNI.so's card natives (see stubs/README.md). */
#ifndef HCA_CARD_H
#define HCA_CARD_H

#include "p11util.h"
#include "cert.h"

/* Calls a function of the module InitModule opened, or gives CKR_CRYPTOKI_NOT_INITIALIZED
 * without one. */
#define P11(f, ...) \
    (pu_module(NULL) == NULL ? CKR_CRYPTOKI_NOT_INITIALIZED : pu_module(NULL)->f(__VA_ARGS__))
/* Sets ErrorCode to rv, the module's CKR_ value; whether it is CKR_OK. */
int hca_ok(JNIEnv *env, jobject self, CK_RV rv);

#endif
