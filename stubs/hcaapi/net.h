/* Stand-in: what the OCSP, time-stamp and LDAP natives of libHCAAPIJNI.so share (see
 * stubs/README.md). */
#ifndef NET_H
#define NET_H

#include <openssl/bio.h>

/* ErrorCode values of the OCSP, time-stamp and LDAP natives (LDAP sets libldap's own codes). */
#define NET_E_INPUT 1    /* an argument is not what it should be */
#define NET_E_CONNECT 2  /* nothing answered at the URL, or not with HTTP 200 */
#define NET_E_ANSWER 3   /* the server's answer is not a good one (status, format) */
#define NET_E_VERIFY 4   /* a signature, nonce, imprint or validity period does not check */
#define NET_E_NOTFOUND 5 /* no such field, handle or serial */

/* POSTs len bytes of data as ctype to an http:// URL; the ASN.1 response body read in full, NULL
 * on failure. */
BIO *net_post(const char *url, const char *ctype, const unsigned char *data, int len);

#endif
