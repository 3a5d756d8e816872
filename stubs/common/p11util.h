/* Stand-in: PKCS#11 plumbing shared by libAresPKIJNI.so and libHCAAPIJNI.so: a module opened with
 * dlopen, tokens by label, object search, attributes, RSA signing and decryption (see
 * stubs/README.md). */
#ifndef P11UTIL_H
#define P11UTIL_H

#include <p11-kit/pkcs11.h>

/* Opens the module (dlopen + C_Initialize), or counts one more user of it when it is open already.
 * NULL with *rv set on failure (CKR_GENERAL_ERROR when the file can't be opened). */
CK_FUNCTION_LIST_PTR pu_load(const char *path, CK_RV *rv);
/* Drops one user of the module (NULL: as pu_module); the last one closes it and, when no other
 * open name is the same library, finalizes it, giving C_Finalize's result. */
CK_RV pu_unload(const char *path);
/* The open module at that path (NULL: the one opened last that is still open); NULL if none. */
CK_FUNCTION_LIST_PTR pu_module(const char *path);
/* The slots holding an initialised token (all 1: any token), malloc'd, their number in *n; NULL
 * with *rv on failure. */
CK_SLOT_ID *pu_slots(CK_FUNCTION_LIST_PTR f, int all, int *n, CK_RV *rv);
/* The token's label without its padding, into label[33]. */
CK_RV pu_label(CK_FUNCTION_LIST_PTR f, CK_SLOT_ID slot, char *label);
/* The slot of the initialised token with that label; CKR_TOKEN_NOT_PRESENT when none. */
CK_RV pu_slot(CK_FUNCTION_LIST_PTR f, const char *label, CK_SLOT_ID *slot);
/* The objects of class cls with that label, id and (data objects) application; a NULL value
 * matches any. malloc'd, their number in *n; NULL with *rv on failure. */
CK_OBJECT_HANDLE *pu_find(CK_FUNCTION_LIST_PTR f, CK_SESSION_HANDLE s, CK_OBJECT_CLASS cls,
    const void *label, int llen, const void *id, int idlen, const char *app, int *n, CK_RV *rv);
/* The attribute's value, malloc'd with a NUL after it, its length in *len; NULL with *rv. */
unsigned char *pu_attr(CK_FUNCTION_LIST_PTR f, CK_SESSION_HANDLE s, CK_OBJECT_HANDLE o,
    CK_ATTRIBUTE_TYPE t, int *len, CK_RV *rv);
/* The first object of class cls (data objects: of the HCA card, CKA_APPLICATION "HCA") with that
 * label (NULL or empty: any) and id (NULL: any) into *h; CKR_OBJECT_HANDLE_INVALID when none. */
CK_RV pu_object(CK_FUNCTION_LIST_PTR f, CK_SESSION_HANDLE s, CK_OBJECT_CLASS cls, const char *label,
    const void *id, int idlen, CK_OBJECT_HANDLE *h);
/* Attribute t of pu_object's object, as pu_attr. */
unsigned char *pu_object_value(CK_FUNCTION_LIST_PTR f, CK_SESSION_HANDLE s, CK_OBJECT_CLASS cls,
    const char *label, const void *id, int idlen, CK_ATTRIBUTE_TYPE t, int *len, CK_RV *rv);
enum { PU_DIGEST, PU_SIGN, PU_ENCRYPT, PU_DECRYPT };
/* Runs the operation op with mechanism m (and key) on the bytes; malloc'd result, length in *len;
 * NULL with *rv on failure. */
unsigned char *pu_op(CK_FUNCTION_LIST_PTR f, CK_SESSION_HANDLE s, int op, CK_MECHANISM *m,
    CK_OBJECT_HANDLE key, const unsigned char *in, int inlen, int *len, CK_RV *rv);
/* Signs (CKM_RSA_PKCS) the DigestInfo of the digest with the OpenSSL digest nid (NID_undef: the
 * bytes as given), or decrypts (decrypt 1) with mechanism mech; malloc'd result, length in *len. */
unsigned char *pu_sign(CK_FUNCTION_LIST_PTR f, CK_SESSION_HANDLE s, CK_OBJECT_HANDLE key, int nid,
    const unsigned char *in, int inlen, int *len, CK_RV *rv);
unsigned char *pu_decrypt(CK_FUNCTION_LIST_PTR f, CK_SESSION_HANDLE s, CK_OBJECT_HANDLE key,
    CK_MECHANISM_TYPE mech, const unsigned char *in, int inlen, int *len, CK_RV *rv);

#endif
