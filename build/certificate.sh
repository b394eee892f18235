#!/bin/sh
# Makes the stub server's certificate (one key, every host the app calls as a SAN); tests trust it.
set -e
rm -f target/stub.p12
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub \
  -ext SAN=dns:tracking.example,dns:api.fleet.example,dns:app.tracker.example,dns:portal.example,dns:gps.tracker.example \
  -keystore target/stub.p12 -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
