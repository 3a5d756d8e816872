#!/usr/bin/env bash
# Test material of the certificate and CRL tests, made with openssl into $1: CA ca1 issues user
# (RSA), dsa (no CN) and the CRL revoking both; the two CAs getCertificateID names issue org and
# person, which carry the GPKI fields of stubs/README.md.
set -euo pipefail
mkdir -p "$1" && cd "$1" && rm -f ./*
cat > x.cnf <<'CNF'
[req]
distinguished_name = dn
[dn]
[ca]
basicConstraints = critical, CA:true, pathlen:0
keyUsage = critical, keyCertSign, cRLSign
[gca]
basicConstraints = critical, CA:true
[user]
keyUsage = critical, digitalSignature, nonRepudiation
subjectAltName = email:user@ares.test, DNS:ares.test
issuerAltName = email:ca@ares.test
[dsa]
basicConstraints = CA:false
[org]
keyUsage = critical, digitalSignature, nonRepudiation
certificatePolicies = 2.16.886.101.0.3.3
2.5.29.9 = ASN1:SEQUENCE:org_sda
[org_sda]
t = SEQUENCE:type
e = SEQUENCE:entity
o = SEQUENCE:orgid
[type]
id = OID:2.16.886.1.100.2.1
v = SETWRAP,INTEGER:2
[entity]
id = OID:2.16.886.1.100.2.2
v = SETWRAP,OID:2.16.886.1.100.3.1
[orgid]
id = OID:2.16.886.1.100.2.102
v = SETWRAP,PRINTABLESTRING:12345678
[person]
2.5.29.9 = ASN1:SEQUENCE:person_sda
[person_sda]
c = SEQUENCE:citizen
[citizen]
id = OID:2.16.886.1.100.2.51
v = SETWRAP,PRINTABLESTRING:1234
[crl]
database = index.txt
default_md = sha256
default_crl_days = 30
CNF
# name subject extensions issuer(empty: self-signed) serial
cert() {
    [ "$1" = dsa ] && openssl genpkey -paramfile dsa.par -out dsa.key || openssl genrsa -out "$1.key" 2>/dev/null
    openssl req -x509 -new -utf8 -config x.cnf -key "$1.key" -subj "$2" -extensions "$3" -days 365 \
        -set_serial "$5" ${4:+-CA $4.pem -CAkey $4.key} -out "$1.pem"
    openssl x509 -in "$1.pem" -outform DER -out "$1.der"
}
openssl genpkey -genparam -algorithm DSA -pkeyopt dsa_paramgen_bits:1024 -out dsa.par 2>/dev/null
cert ca1 "/C=TW/O=Ares/CN=Test CA" ca "" 1
cert user "/C=TW/O=Ares/OU=Test OU/CN=Test User" user ca1 0x1001
cert dsa "/C=TW/O=Ares/OU=No CN" dsa ca1 0x80A1
cert moea "/C=TW/O=行政院/OU=工商憑證管理中心" gca "" 2
cert org "/C=TW/O=Ares/CN=Ares Org" org moea 3
cert moica "/C=TW/O=行政院/OU=內政部憑證管理中心" gca "" 4
cert person "/C=TW/CN=王小明" person moica 5
printf 'R\t301231000000Z\t240102030405Z,keyCompromise\t1001\tunknown\t/CN=u\n' > index.txt
printf 'R\t301231000000Z\t240101000000Z\t80A1\tunknown\t/CN=d\n' >> index.txt
openssl ca -gencrl -config x.cnf -name crl -cert ca1.pem -keyfile ca1.key -out crl.pem 2>/dev/null
openssl crl -in crl.pem -outform DER -out crl.der
echo "data to sign" > data.txt
openssl dgst -sha256 -sign user.key -out data.sig data.txt
