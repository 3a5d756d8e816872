# Stand-in device: shell functions sourced by setup/10-gca.sh and 20-hca.sh (stubs/README.md, "The device").
set -euo pipefail
export SOFTHSM2_CONF=$OUT/softhsm2.conf
MOD=${SOFTHSM_MODULE:-/usr/lib/softhsm/libsofthsm2.so} PIN=123456 SOPIN=12345678
D=$OUT/device K=$OUT/device/work
mkdir -p "$K"
# ca NAME SUBJECT [ISSUER]: a CA key and certificate $D/NAME.pem, self-signed or issued by ISSUER.
ca() {
  if [ -z "${3:-}" ]; then
    openssl req -x509 -new -newkey rsa:2048 -nodes -keyout "$K/$1.key" -subj "$2" -days 3650 \
      -addext basicConstraints=critical,CA:true -addext keyUsage=critical,keyCertSign,cRLSign -out "$D/$1.pem" 2>/dev/null
  else issue "$1" "$2" "$3" "basicConstraints=critical,CA:true
keyUsage=critical,keyCertSign,cRLSign"; fi
}
# issue NAME SUBJECT ISSUER EXTENSIONS: a key $K/NAME.key and certificate $D/NAME.pem issued by ISSUER.
issue() {
  openssl req -new -newkey rsa:2048 -nodes -keyout "$K/$1.key" -subj "$2" 2>/dev/null |
    openssl x509 -req -CA "$D/$3.pem" -CAkey "$K/$3.key" -set_serial "0x$(openssl rand -hex 8)" -days 3650 \
      -extfile <(printf '%s\n' "$4") -out "$D/$1.pem" 2>/dev/null
}
# token LABEL: a new SoftHSM2 token, the one the next calls write to.
token() { softhsm2-util --init-token --free --label "$1" --pin $PIN --so-pin $SOPIN >/dev/null; TOK=$1; }
put() { pkcs11-tool --module "$MOD" --token-label "$TOK" -l --pin $PIN -w "$@" >/dev/null; }
# pair ID LABEL NAME [CERTLABEL]: key NAME's private and public key and certificate on the token, CKA_ID ID (hex).
pair() {
  put "$K/$3.key" --type privkey --id "$1" --label "$2" --usage-sign --usage-decrypt
  openssl x509 -in "$D/$3.pem" -pubkey -noout > "$K/$3.pub"
  put "$K/$3.pub" --type pubkey --id "$1" --label "$2" --usage-sign --usage-decrypt
  cert "$1" "${4:-$2}" "$3"
}
cert() { put "$D/$3.pem" --type cert --id "$1" --label "$2"; }
hex() { printf %s "$1" | od -An -tx1 | tr -d ' \n'; }
