/* Stand-in: what the parts of libHCAAPIJNI.so share (see stubs/README.md). */
#ifndef HCAAPI_H
#define HCAAPI_H

#include "jniutil.h"

/* Sets the HCAAPI object's int ErrorCode field: 0 on success, non-zero on failure. */
void hca_set_error(JNIEnv *env, jobject self, int code);

#endif
