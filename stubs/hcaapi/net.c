/* Stand-in: HTTP POST for the OCSP and time-stamp natives of libHCAAPIJNI.so, over OpenSSL (see
 * stubs/README.md). */
#include <openssl/http.h>
#include "net.h"

/* Seconds a request to a server may take. */
#define NET_TIMEOUT 10

BIO *net_post(const char *url, const char *ctype, const unsigned char *data, int len)
{
    char *host = NULL, *port = NULL, *path = NULL;
    int ssl;
    BIO *req = BIO_new_mem_buf(data, len), *rsp = NULL;

    if (url != NULL && OSSL_HTTP_parse_url(url, &ssl, NULL, &host, &port, NULL, &path, NULL, NULL))
        rsp = OSSL_HTTP_transfer(NULL, host, port, path, ssl, NULL, NULL, NULL, NULL, NULL, NULL, 0,
                NULL, ctype, req, NULL, 1, 0, NET_TIMEOUT, 0);
    OPENSSL_free(host);
    OPENSSL_free(port);
    OPENSSL_free(path);
    BIO_free(req);
    return rsp;
}
