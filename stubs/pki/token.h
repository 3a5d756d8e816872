/* Stand-in: what the token natives (token.c) and the HCA card natives (hca.c) of libAresPKIJNI.so
 * share (see stubs/README.md). */
#ifndef TOKEN_H
#define TOKEN_H

#include <jni.h>
#include "p11util.h"

/* The OpenSSL nid of a digest code (AresToken SIGN_ALG_* / HCAToken DIGEST_ALG_*); -1 if none. */
int tk_nid(int code);
/* The mechanism of a decryption code (AresToken / HCAToken DECRYPT_ALG_*); -1 if none. */
CK_MECHANISM_TYPE tk_mech(int code);
/* The Java system property, malloc'd; NULL when unset. */
char *tk_prop(JNIEnv *env, const char *key);
/* An array of the handles. */
jlongArray tk_longs(JNIEnv *env, const CK_ULONG *v, int n);

#endif
