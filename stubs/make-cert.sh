#!/usr/bin/env bash
# Makes the sign-in stand-in's certificate for graph.facebook.com and api.weixin.qq.com
# (stubs/signin.p12) and a trust store holding it (stubs/truststore.p12) for the JVM of the clients.
set -euo pipefail
cd "$(dirname "$0")"
rm -f signin.p12 signin.crt truststore.p12
keytool -genkeypair -alias signin -keyalg RSA -keysize 2048 -validity 365 -dname "CN=graph.facebook.com" \
    -ext "SAN=dns:graph.facebook.com,dns:api.weixin.qq.com" -keystore signin.p12 -storetype PKCS12 -storepass changeit
keytool -exportcert -alias signin -keystore signin.p12 -storepass changeit -file signin.crt
keytool -importcert -noprompt -alias signin -file signin.crt -keystore truststore.p12 -storetype PKCS12 -storepass changeit
