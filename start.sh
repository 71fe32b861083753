#!/usr/bin/env bash
# Starts the app under Robolectric on the stand-in phone (stubs/host/standin/Start.java):
# the launcher screen is printed and drawn to target/screen.png; then each line on standard input
# is a finger or key (tap <id or text>, type <id> <text>, back, wait <s>, shot, quit).
set -euo pipefail
cd "$(dirname "$0")"
b=${BUILD_DIR:-target}
mvn -q -B test-compile -Dbuild.dir="$b"
mvn -q -B dependency:build-classpath -Dbuild.dir="$b" -Dmdep.includeScope=test -Dmdep.outputFile="$b/classpath.txt"
exec java -cp "$b/test-classes:$b/classes:$(cat "$b/classpath.txt")" \
  -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
  -Djdk.net.hosts.file=$b/tls/hosts \
  -Djavax.net.ssl.trustStore=$b/tls/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12 \
  -Dtest.tls.keystore=$b/tls/server.p12 \
  -Dstart.shot="$b/screen.png" \
  -Dstandin.data="${STANDIN_DATA:-stubs/host/standin/sample-data.json}" \
  org.junit.runner.JUnitCore standin.Start
