#!/usr/bin/env bash
# Builds the program, starts the stand-in server (stubs/) on port 18080 and the phone with the program.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP=target/classes:$(cat target/classpath.txt)
java -cp "$CP" stubs.StandInServer 18080 stubs/accounts.txt &
SERVER=$!
trap 'kill $SERVER' EXIT
java -cp "$CP" stubs.PhoneLauncher src/main/jad/Controller.jad --usesystemclassloader pa.mobile.midlet.Controller
