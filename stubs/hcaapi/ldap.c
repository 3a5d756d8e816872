/* Stand-in: the LDAP natives of libHCAAPIJNI.so (HCAAPI), over OpenLDAP's libldap; see
 * stubs/README.md. */
#include <stdio.h>
#include <stdlib.h>
#include <ldap.h>
#include "hcaapi.h"

/* Seconds a connection or a search may take. */
#define LDAP_WAIT 10

JNIEXPORT jobjectArray JNICALL Java_com_lanmenex_hca_hcaapi_HCAAPI_GetCertFromLDAP(JNIEnv *env,
        jobject self, jstring jhost, jstring jport, jstring jbase, jstring jattr, jstring jfilter,
        jstring jproto)
{
    char *host = ju_string(env, jhost), *port = ju_string(env, jport), *base = ju_string(env, jbase);
    char *attr = ju_string(env, jattr), *filter = ju_string(env, jfilter);
    char *proto = ju_string(env, jproto), *attrs[] = { attr, NULL }, url[1024];
    int i, j, n = 0, v3 = LDAP_VERSION3, rc = LDAP_PARAM_ERROR;
    struct timeval tv = { LDAP_WAIT, 0 };
    LDAP *ld = NULL;
    LDAPMessage *res = NULL, *e;
    struct berval **v;
    jobjectArray r = NULL;

    snprintf(url, sizeof url, "%s://%s:%s", proto != NULL && *proto ? proto : "ldap",
            host != NULL ? host : "", port != NULL ? port : "");
    if (attr != NULL && host != NULL && port != NULL
            && (rc = ldap_initialize(&ld, url)) == LDAP_SUCCESS) {
        ldap_set_option(ld, LDAP_OPT_PROTOCOL_VERSION, &v3);
        ldap_set_option(ld, LDAP_OPT_NETWORK_TIMEOUT, &tv);
        rc = ldap_search_ext_s(ld, base, LDAP_SCOPE_SUBTREE, filter, attrs, 0, NULL, NULL, &tv, 0, &res);
    }
    /* every value of the attribute in every entry found */
    for (i = 0; rc == LDAP_SUCCESS && i < 2; i++) {
        if (i == 1)
            r = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "[B"), NULL);
        for (n = 0, e = ldap_first_entry(ld, res); e != NULL; e = ldap_next_entry(ld, e)) {
            v = ldap_get_values_len(ld, e, attr);
            for (j = 0; v != NULL && v[j] != NULL; j++, n++)
                if (r != NULL)
                    (*env)->SetObjectArrayElement(env, r, n, ju_array(env, v[j]->bv_val, v[j]->bv_len));
            ldap_value_free_len(v);
        }
    }
    hca_set_error(env, self, rc);
    ldap_msgfree(res);
    if (ld != NULL)
        ldap_unbind_ext_s(ld, NULL, NULL);
    free(proto);
    free(filter);
    free(attr);
    free(base);
    free(port);
    free(host);
    return r;
}
