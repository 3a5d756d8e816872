/* Stand-in: certificate and CRL decoding shared by libAresPKIJNI.so and libHCAAPIJNI.so, over
 * OpenSSL (see stubs/README.md). */
#ifndef X509UTIL_H
#define X509UTIL_H

#include <time.h>
#include <openssl/x509.h>

/* The certificate / CRL in DER (or PEM) bytes; NULL when they are not one. */
X509 *xu_cert(const unsigned char *data, int len);
X509_CRL *xu_crl(const unsigned char *data, int len);
/* A malloc'd UTF-8 text of the name: attributes in the encoding's order joined by ","
 * ("C=TW,O=Ares,CN=Test User") when rfc4514 is 0; RFC 4514's string form (most significant RDN
 * last, special characters escaped) when it is 1. */
char *xu_name_text(const X509_NAME *name, int rfc4514);
/* The DER encoding of the name, malloc'd, its length in *len. */
unsigned char *xu_name_der(const X509_NAME *name, int *len);
/* The value octets of the certificate's extension with that dotted OID (the extnValue OCTET
 * STRING's content); NULL when absent. Not a copy: it lives as long as the certificate. */
const ASN1_OCTET_STRING *xu_ext_value(const X509 *cert, const char *oid);
/* The DER of the first value of the attribute with that dotted OID in the certificate's subject
 * directory attributes (2.5.29.9, a SEQUENCE OF Attribute) into *der (OPENSSL_free it); its
 * length, 0 when absent. */
int xu_dir_attribute(const X509 *cert, const char *oid, unsigned char **der);
/* Seconds since the epoch of an ASN.1 time; -1 when it can't be read. */
time_t xu_time(const ASN1_TIME *t);
/* The time, moved by offset seconds from UTC, as "Mon Jan 06 09:05:00 2025" (English names) in
 * buf; NULL when it can't be read. */
char *xu_time_text(const ASN1_TIME *t, long offset, char buf[32]);

#endif
