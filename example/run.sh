#!/bin/bash
# Starts the stand-ins on this machine (cloud API on 127.0.0.1:8443 with a registered cloud lamp,
# mosquitto on 127.0.0.1:18830 unless one runs there, a LAN lamp on UDP 12414 / TCP 12416, all with
# the data points of example/lamp.json), then runs the example app (example/src, under Robolectric)
# against them; stops the stand-ins at the end.
set -euo pipefail
cd "$(dirname "$0")/.."
PORT=${PORT:-8443}
APP=exampleAppId0001:exampleSecret001
PRODUCT_KEY=0123456789abcdef0123456789abcdef
PRODUCT=$PRODUCT_KEY:fedcba9876543210fedcba9876543210

mvn -B -q -Pexample test-compile
mvn -B -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt
CP="target/test-classes:target/classes:$(cat target/classpath.txt)"

pids=()
trap 'kill "${pids[@]}" 2>/dev/null || true' EXIT
if ! (exec 3<>/dev/tcp/127.0.0.1/18830) 2>/dev/null; then
    mosquitto -c stubs/mqtt-device/mosquitto.conf > target/mosquitto.log 2>&1 &
    pids+=($!)
fi
rm -f target/openapi-trust.p12
java -cp "$CP" com.gizwits.smart.stubs.openapi.OpenApiMain --port "$PORT" --app "$APP" --product "$PRODUCT" \
    --datapoints "$PRODUCT_KEY=example/lamp.json" --mqtt 127.0.0.1:18830 \
    --device "$PRODUCT_KEY:A1B2C3D4E5F7:EXAMPLEPASS:exampleMqttDid01" \
    --trust-store target/openapi-trust.p12 > target/openapi-stand-in.log 2>&1 &
pids+=($!)
java -cp "$CP" stubs.lan.LanDeviceStub --product-key "$PRODUCT_KEY" --mac A1B2C3D4E5F6 --did exampleLanDid001 \
    --config example/lamp.json > target/lan-device-stand-in.log 2>&1 &
pids+=($!)
for _ in $(seq 100); do [ -f target/openapi-trust.p12 ] && break; sleep 0.2; done

mvn -B -Pexample surefire:test -Dexample.server=127.0.0.1:$PORT \
    -Dexample.trustStore=target/openapi-trust.p12
