/* Stand-in: the PKCS#11 module behind libHCAAPIJNI.so's card natives (see stubs/README.md). */
#ifndef HCA_CARD_H
#define HCA_CARD_H

#include <p11-kit/pkcs11.h>
#include "cert.h"

/* The module's functions once InitModule has opened it; NULL before and after CloseModule. */
extern CK_FUNCTION_LIST *hca_p11;
/* Calls a function of the module, or gives CKR_CRYPTOKI_NOT_INITIALIZED without one. */
#define P11(f, ...) (hca_p11 == NULL ? CKR_CRYPTOKI_NOT_INITIALIZED : hca_p11->f(__VA_ARGS__))
/* Sets ErrorCode to rv, the module's CKR_ value; whether it is CKR_OK. */
int hca_ok(JNIEnv *env, jobject self, CK_RV rv);

#endif
