#!/usr/bin/env bash
# Stand-in device, step 0: a fresh, empty SoftHSM2 token directory and its config in $OUT.
# The later setup/*.sh steps put the tokens and cards into it (see stubs/README.md).
set -euo pipefail
rm -rf "$OUT/softhsm"
mkdir -p "$OUT/softhsm/tokens"
cat > "$OUT/softhsm2.conf" <<CONF
directories.tokendir = $OUT/softhsm/tokens
objectstore.backend = file
log.level = ERROR
slots.removable = false
CONF
