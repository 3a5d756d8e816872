/* Stand-in: more certificate and CRL helpers for both libraries, over OpenSSL (see stubs/README.md). */
#ifndef X509MORE_I8_H
#define X509MORE_I8_H

#include <openssl/asn1.h>

/* The time as "Mon Jan 06 09:05:00 2025" (UTC, C locale names) in buf; NULL when unreadable. */
char *xm_time_text(const ASN1_TIME *t, char buf[32]);

#endif
