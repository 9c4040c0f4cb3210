#!/bin/sh
# Makes the TLS key of the backend stand-in (stubs/backend/java/backend/Backend.java), which stands
# in for the app's servers: given an output dir, creates (only if missing) keystore.p12 with a key
# pair for the app's server names and truststore.p12 holding its certificate (password changeit).
# Usage: make-cert.sh <output dir>
set -e
out="${1:?usage: make-cert.sh <output dir>}"
pass=changeit
mkdir -p "$out"
if [ ! -f "$out/keystore.p12" ]; then
    rm -f "$out/truststore.p12" "$out/backend.crt"
    keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=prod.rostermonster.com, OU=backend stand-in" \
        -ext SAN=dns:prod.rostermonster.com,dns:PROD-da.backend.example,dns:localhost,ip:127.0.0.1 \
        -storetype PKCS12 -keystore "$out/keystore.p12" -storepass "$pass" -keypass "$pass" >/dev/null 2>&1
fi
if [ ! -f "$out/truststore.p12" ]; then
    keytool -exportcert -alias backend -keystore "$out/keystore.p12" -storepass "$pass" -rfc -file "$out/backend.crt" >/dev/null 2>&1
    keytool -importcert -noprompt -alias backend -file "$out/backend.crt" \
        -storetype PKCS12 -keystore "$out/truststore.p12" -storepass "$pass" >/dev/null 2>&1
    rm -f "$out/backend.crt"
fi
