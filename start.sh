#!/usr/bin/env bash
# Starts the app under Robolectric on the stand-in phone (stubs/host/standin/Start.java):
# the launcher screen is printed and drawn to target/screen.png; then each line on standard input
# is a finger or key (tap <id or text>, type <id> <text>, back, wait <s>, shot, quit).
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile
mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt
cp=$(cat target/classpath.txt)
exec java -cp "target/test-classes:target/classes:$cp" \
  -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
  -Djdk.net.hosts.file=target/tls/hosts \
  -Djavax.net.ssl.trustStore=target/tls/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12 \
  -Dtest.tls.keystore=target/tls/server.p12 \
  -Dstandin.data="${STANDIN_DATA:-stubs/host/standin/sample-data.json}" \
  org.junit.runner.JUnitCore standin.Start
