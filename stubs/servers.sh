#!/bin/bash
# Stand-in material for the servers of 001_hcaapi's OCSP, time-stamp and LDAP jobs (see README.md):
# makes in DIR a test CA that has revoked one of two user certificates, an OCSP signer, a TSA
# (extendedKeyUsage timeStamping, critical), ca.cnf (its section tsa1 for `openssl ts -reply`) and
# a slapd database, made afresh each run.
set -e
D=$(realpath -m "${1:?usage: servers.sh DIR}"); rm -rf "$D/ldap"; mkdir -p "$D/ldap"; cd "$D"
cat > ca.cnf <<END
[ca]
default_ca = ca1
[ca1]
database = $D/index.txt
new_certs_dir = $D
serial = $D/serial
default_md = sha256
default_days = 30
policy = pol
[pol]
commonName = supplied
[x_user]
subjectKeyIdentifier = hash
authorityKeyIdentifier = keyid
[x_ocsp]
extendedKeyUsage = OCSPSigning
[x_tsa]
extendedKeyUsage = critical,timeStamping
[tsa]
default_tsa = tsa1
[tsa1]
serial = $D/tsaserial
signer_cert = $D/tsa.pem
signer_key = $D/tsa.key
signer_digest = sha256
default_policy = 1.2.3.4.1
digests = sha256, sha1
accuracy = secs:1
tsa_name = yes
END
: > index.txt; echo 1001 > serial; echo 01 > tsaserial
openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.pem -subj "/O=HCA Test/CN=Test CA" -days 30 2>/dev/null
openssl x509 -in ca.pem -outform DER -out ca.der
for n in user revoked ocsp tsa; do
  openssl req -newkey rsa:2048 -nodes -keyout $n.key -out $n.csr -subj "/CN=Test $n" 2>/dev/null
  openssl ca -batch -notext -config ca.cnf -cert ca.pem -keyfile ca.key -in $n.csr -out $n.pem \
    -extensions x_${n/revoked/user} 2>/dev/null
  openssl x509 -in $n.pem -outform DER -out $n.der
done
openssl ca -config ca.cnf -cert ca.pem -keyfile ca.key -revoke revoked.pem -crl_reason keyCompromise 2>/dev/null
cat > slapd.conf <<END
include /etc/ldap/schema/core.schema
pidfile $D/slapd.pid
modulepath /usr/lib/ldap
moduleload back_mdb
database mdb
maxsize 10485760
suffix "o=test"
directory $D/ldap
END
printf 'dn: o=test\nobjectClass: organization\no: test\n\ndn: cn=user,o=test\nobjectClass: person
objectClass: strongAuthenticationUser\ncn: user\nsn: user\nuserCertificate;binary:: %s\n' \
  "$(base64 -w0 user.der)" > ldap.ldif
slapadd -f slapd.conf -l ldap.ldif 2>/dev/null
