#!/usr/bin/env bash
# Stand-in device, step 1: the test CAs, the GCA token and the HiCOS token (stubs/README.md, "The device").
. "$(dirname "$0")/device.bash"
ca root "/C=TW/O=Test/CN=Test Root CA"
ca ca "/C=TW/O=Test/CN=Test CA" root
for t in gca hicos; do
  issue $t-sign "/C=TW/O=Test/CN=Test ${t^^} Signer" ca "keyUsage=critical,digitalSignature,nonRepudiation"
  issue $t-enc "/C=TW/O=Test/CN=Test ${t^^} Encipherer" ca "keyUsage=critical,keyEncipherment,dataEncipherment"
done
token GCA50
pair 01 sign gca-sign
pair 02 enc gca-enc
token HICOS
pair "$(hex SIGN)" SIGN hicos-sign
pair "$(hex KEYX)" KEYX hicos-enc
cert "$(hex CACert)" CACert ca
cert "$(hex ROOTCACert)" ROOTCACert root
