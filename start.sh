#!/usr/bin/env bash
# Starts the app as its users see it: the back-end stand-in of stubs/ as a process, then the
# launcher activity under Robolectric (through the manifest's Application), printing its screen.
set -euo pipefail
cd "$(dirname "$0")"
PORT=18089
TLS_PORT=18090
mvn -B -q -DskipTests package
mvn -B -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt
CP="target/classes:target/test-classes:target/aar/monitor/classes.jar:target/aar/idling/classes.jar:$(cat target/classpath.txt)"
java -cp "$CP" backend.BackendServer "$PORT" "$TLS_PORT" &
SERVER=$!
trap 'kill $SERVER' EXIT
sleep 2
java -cp "$CP" -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort="$TLS_PORT" \
    -Djavax.net.ssl.trustStore=target/backend-tls.p12 -Djavax.net.ssl.trustStorePassword=backend -Drobolectric.usePreinstrumentedJars=false \
    org.junit.runner.JUnitCore com.alnelin.acspider.StartScreen
