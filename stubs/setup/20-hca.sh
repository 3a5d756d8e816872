#!/usr/bin/env bash
# Stand-in device, step 2: the test GRCA and HCA CA and four HCA cards (stubs/README.md, "The device").
. "$(dirname "$0")/device.bash"
ca grca "/C=TW/O=Test/CN=Test GRCA"
ca hca-ca "/C=TW/O=Test/CN=Test HCA CA" grca
# f TEXT WIDTH: TEXT in Big5, padded with spaces to WIDTH bytes.
f() { local b; b=$(printf %s "$1" | iconv -f UTF-8 -t BIG5); printf '%s%*s' "$b" $(($2 - ${#b})) ""; }
# card LABEL VERSION TYPE SN CN: a card token with its keys, certificates, sn, version, type and info;
# the records are written by the caller from $R1.. files.
card() {
  local n=$1; R=$K/$n; token "$n"
  issue "$n-1" "/C=TW/O=Test/CN=$5" hca-ca "keyUsage=critical,digitalSignature,nonRepudiation"
  issue "$n-2" "/C=TW/O=Test/CN=$5" hca-ca "keyUsage=critical,keyEncipherment,dataEncipherment"
  cert 00 cert0 hca-ca; pair 01 key1 "$n-1" cert1; pair 02 key2 "$n-2" cert2
  if [ "$2" = 2 ]; then cert 03 cert3 grca; fi
  printf "\\x0$2" > "$R.version"; printf "\\x0$3" > "$R.type"; printf %s "$4" > "$R.sn"
  { printf "\\x0$2"; f 1130101 7; f "$4" 14; printf "\\x0$3\\x01"; } > "$R.info"
}
data() { for o in version type sn info "$@"; do put "$R.$o" --type data --label "$o" --application-label HCA; done; }
LC_ALL=C
card HCA1-PERSON 1 1 100000000001 "WANG XIAO MING"
{ f 王小明 12; f "WANG XIAO MING" 30; f M 1; f 0650312 7; f A123456789 11; f 1 1; } > "$R.record1"
data record1
card HCA1-ORG 1 0 100000000002 "TEST HOSPITAL"
{ f 0123456789 10; f 測試醫院 60; f 01 2; } > "$R.record1"
{ f 11 2; f 21 2; f 臺北市中正區測試路1號 89; f 02-23456789 24; } > "$R.record2"
{ f 12345678 8; f 陳大文 11; f 02-23456780 11; f "" 9; } > "$R.record3"
data record1 record2 record3
card HCA2-PERSON 2 1 200000000001 "LIN MEI HUA"
{ f 林美華 40; f "LIN MEI HUA" 100; f F 1; f 0890701 7; f B223456789 10; f 2 1; } > "$R.record1"
data record1
card HCA2-ORG 2 0 200000000002 "TEST CLINIC"
{ f 9876543210 10; f 測試診所 100; f 02 2; } > "$R.record1"
{ f 12 2; f 22 2; f 新北市板橋區測試路2號 89; f 02-29876543 24; f 張志明 24; } > "$R.record2"
{ f 87654321 8; f C123456789 10; f 張志明 40; f M 1; f "" 39; f 0600101 7; } > "$R.record3"
f "TEST CLINIC" 100 > "$R.record4"
data record1 record2 record3 record4
