/* Stand-in: more certificate and CRL helpers for both libraries, over OpenSSL (see stubs/README.md). */
#include <stdio.h>
#include "x509util.h"
#include "x509more_i8.h"

char *xm_time_text(const ASN1_TIME *t, char buf[32])
{
    static const char *day[] = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
    static const char *mon[] = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep",
        "Oct", "Nov", "Dec"};
    time_t s = xu_time(t);
    struct tm tm;
    if (s == -1 || gmtime_r(&s, &tm) == NULL)
        return NULL;
    snprintf(buf, 32, "%s %s %02d %02d:%02d:%02d %d", day[tm.tm_wday], mon[tm.tm_mon], tm.tm_mday,
        tm.tm_hour, tm.tm_min, tm.tm_sec, tm.tm_year + 1900);
    return buf;
}
