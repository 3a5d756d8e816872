/* Stand-in: JNI plumbing shared by libAresPKIJNI.so and libHCAAPIJNI.so (see stubs/README.md). */
#include <stdlib.h>
#include <string.h>
#include "jniutil.h"

unsigned char *ju_bytes(JNIEnv *env, jbyteArray a, int *len)
{
    int n = a == NULL ? 0 : (*env)->GetArrayLength(env, a);
    unsigned char *b;
    if (len != NULL)
        *len = n;
    if (a == NULL)
        return NULL;
    b = malloc(n + 1);
    (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)b);
    b[n] = 0;
    return b;
}

jbyteArray ju_array(JNIEnv *env, const void *data, int len)
{
    jbyteArray a = (*env)->NewByteArray(env, len);
    if (a != NULL && len > 0)
        (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *)data);
    return a;
}

char *ju_string(JNIEnv *env, jstring s)
{
    const char *u;
    char *copy;
    if (s == NULL)
        return NULL;
    u = (*env)->GetStringUTFChars(env, s, NULL);
    copy = strdup(u);
    (*env)->ReleaseStringUTFChars(env, s, u);
    return copy;
}

void ju_throw(JNIEnv *env, const char *cls, jlong code, const char *func)
{
    jclass c = (*env)->FindClass(env, cls);
    jmethodID ctor;
    jobject e;
    if (c == NULL)
        return;
    ctor = (*env)->GetMethodID(env, c, "<init>", "(JLjava/lang/String;)V");
    if (ctor == NULL)
        return;
    e = (*env)->NewObject(env, c, ctor, code, (*env)->NewStringUTF(env, func));
    if (e != NULL)
        (*env)->Throw(env, (jthrowable)e);
}
