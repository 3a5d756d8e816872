/* Stand-in: certificate and CRL decoding shared by libAresPKIJNI.so and libHCAAPIJNI.so, over
 * OpenSSL (see stubs/README.md). */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/bio.h>
#include <openssl/pem.h>
#include <openssl/x509v3.h>
#include "x509util.h"

X509 *xu_cert(const unsigned char *data, int len)
{
    const unsigned char *p = data;
    X509 *x = NULL;
    BIO *b;
    if (data == NULL || len <= 0)
        return NULL;
    x = d2i_X509(NULL, &p, len);
    if (x != NULL && p != data + len) {
        X509_free(x);
        return NULL;
    }
    if (x == NULL && (b = BIO_new_mem_buf(data, len)) != NULL) {
        x = PEM_read_bio_X509(b, NULL, NULL, NULL);
        BIO_free(b);
    }
    return x;
}

X509_CRL *xu_crl(const unsigned char *data, int len)
{
    const unsigned char *p = data;
    X509_CRL *c = NULL;
    BIO *b;
    if (data == NULL || len <= 0)
        return NULL;
    c = d2i_X509_CRL(NULL, &p, len);
    if (c != NULL && p != data + len) {
        X509_CRL_free(c);
        return NULL;
    }
    if (c == NULL && (b = BIO_new_mem_buf(data, len)) != NULL) {
        c = PEM_read_bio_X509_CRL(b, NULL, NULL, NULL);
        BIO_free(b);
    }
    return c;
}

char *xu_name_text(const X509_NAME *name, int rfc4514)
{
    unsigned long flags = rfc4514 ? XN_FLAG_RFC2253
        : (XN_FLAG_RFC2253 & ~(XN_FLAG_DN_REV | ASN1_STRFLGS_ESC_MSB));
    BIO *b = BIO_new(BIO_s_mem());
    char *text = NULL, *data;
    long n;
    if (b == NULL)
        return NULL;
    if (X509_NAME_print_ex(b, name, 0, flags & ~ASN1_STRFLGS_ESC_MSB) >= 0) {
        n = BIO_get_mem_data(b, &data);
        text = malloc(n + 1);
        memcpy(text, data, n);
        text[n] = 0;
    }
    BIO_free(b);
    return text;
}

unsigned char *xu_name_der(const X509_NAME *name, int *len)
{
    unsigned char *der = NULL;
    *len = i2d_X509_NAME(name, &der);
    if (*len <= 0)
        return NULL;
    return der;
}

const ASN1_OCTET_STRING *xu_ext_value(const X509 *cert, const char *oid)
{
    ASN1_OBJECT *obj = OBJ_txt2obj(oid, 1);
    int i = obj == NULL ? -1 : X509_get_ext_by_OBJ(cert, obj, -1);
    ASN1_OBJECT_free(obj);
    return i < 0 ? NULL : X509_EXTENSION_get_data(X509_get_ext(cert, i));
}

int xu_dir_attribute(const X509 *cert, const char *oid, unsigned char **der)
{
    const ASN1_OCTET_STRING *v = xu_ext_value(cert, "2.5.29.9");
    const unsigned char *p = v == NULL ? NULL : v->data, *end;
    ASN1_OBJECT *want = OBJ_txt2obj(oid, 1);
    X509_ATTRIBUTE *a;
    long len;
    int tag, cls, n = 0;
    if (want != NULL && p != NULL && !(ASN1_get_object(&p, &len, &tag, &cls, v->length) & 0x80)
            && tag == V_ASN1_SEQUENCE)
        for (end = p + len; n == 0 && p < end && (a = d2i_X509_ATTRIBUTE(NULL, &p, end - p));
                X509_ATTRIBUTE_free(a))
            if (OBJ_cmp(X509_ATTRIBUTE_get0_object(a), want) == 0)
                n = i2d_ASN1_TYPE(X509_ATTRIBUTE_get0_type(a, 0), der);
    ASN1_OBJECT_free(want);
    return n > 0 ? n : 0;
}

time_t xu_time(const ASN1_TIME *t)
{
    struct tm tm;
    if (t == NULL || !ASN1_TIME_to_tm(t, &tm))
        return -1;
    return timegm(&tm);
}

char *xu_time_text(const ASN1_TIME *t, long offset, char buf[32])
{
    static const char *day[] = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
    static const char *mon[] = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep",
        "Oct", "Nov", "Dec"};
    time_t s = xu_time(t);
    struct tm tm;
    if (s == -1)
        return NULL;
    s += offset;
    if (gmtime_r(&s, &tm) == NULL)
        return NULL;
    snprintf(buf, 32, "%s %s %02d %02d:%02d:%02d %d", day[tm.tm_wday], mon[tm.tm_mon], tm.tm_mday,
        tm.tm_hour, tm.tm_min, tm.tm_sec, tm.tm_year + 1900);
    return buf;
}
