#!/bin/sh
# Stand-in for the app's back-end: makes the self-signed certificate the replacement server uses
# for www.appserver.example (server key store + trust store for the client JVM) and a hosts file
# pointing that name at this machine (JVM flag -Djdk.net.hosts.file). No key is committed.
# Usage: make-cert.sh [output folder, default target]
set -e
out=${1:-target}
pw=${STUB_KEYSTORE_PASSWORD:-stubpass}
kt=${JAVA_HOME:+$JAVA_HOME/bin/}keytool
mkdir -p "$out"
if [ ! -f "$out/stub-keystore.p12" ]; then
  rm -f "$out/stub-truststore.p12"
  "$kt" -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=www.appserver.example" \
    -ext "SAN=dns:www.appserver.example,dns:localhost" -storetype PKCS12 \
    -keystore "$out/stub-keystore.p12" -storepass "$pw" -keypass "$pw" -noprompt
fi
if [ ! -f "$out/stub-truststore.p12" ]; then
  "$kt" -exportcert -alias stub -keystore "$out/stub-keystore.p12" -storepass "$pw" -rfc -file "$out/stub-cert.pem"
  "$kt" -importcert -alias stub -file "$out/stub-cert.pem" -storetype PKCS12 \
    -keystore "$out/stub-truststore.p12" -storepass "$pw" -noprompt
fi
# STUB_IP: another loopback address (127.0.0.N), so that test runs of several work trees don't share a port
printf '%s www.appserver.example\n127.0.0.1 localhost\n' "${STUB_IP:-127.0.0.1}" > "$out/stub-hosts"
