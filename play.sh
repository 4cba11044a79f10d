#!/usr/bin/env bash
# Builds Tropical Punch and opens it in MicroEmulator's window, with the tracking server
# stand-in (stubs/tracker) as the emulator's HTTP proxy. TRACKER_PORT picks its port.
set -e
cd "$(dirname "$0")"
mvn -q -B package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
port=${TRACKER_PORT:-8089}
java -cp target/test-classes vserv.TrackingServer "$port" &
tracker=$!
trap 'kill $tracker' EXIT
until (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; do sleep 0.2; done
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" \
    -cp "target/tropical-punch.jar:$(cat target/classpath.txt)" org.microemu.app.Main \
    --usesystemclassloader --resizableDevice 240 320 --rms file \
    unnamed.TP --propertiesjad target/TropicalPunch.jad
