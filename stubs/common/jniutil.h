/* Stand-in: JNI plumbing shared by libAresPKIJNI.so and libHCAAPIJNI.so (see stubs/README.md). */
#ifndef JNIUTIL_H
#define JNIUTIL_H

#include <jni.h>

/* A malloc'd copy of the array's bytes with a NUL after them; NULL (and *len 0) for null. */
unsigned char *ju_bytes(JNIEnv *env, jbyteArray a, int *len);
/* A new byte[] holding len bytes of data. */
jbyteArray ju_array(JNIEnv *env, const void *data, int len);
/* A malloc'd UTF-8 copy of the string; NULL for null. */
char *ju_string(JNIEnv *env, jstring s);
/* Throws new cls(long code, String func), cls in JNI form ("com/norvolix/pki/AresPKIException"). */
void ju_throw(JNIEnv *env, const char *cls, jlong code, const char *func);

#endif
