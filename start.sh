#!/usr/bin/env bash
# Starts the app: the stand-in stream server (stubs/) sending the given events file, then
# MainActivity under Robolectric through the host runner; the server is stopped at the end.
set -euo pipefail
events=$(realpath "${1:?usage: bash start.sh <events file>}")
cd "$(dirname "$0")"
mvn -q -B test-compile
: > target/stub.log
java stubs/StreamServer.java "$events" target/stub.p12 > >(tee target/stub.log) 2>&1 &
stub=$!
trap 'kill $stub' EXIT
until grep -q listening target/stub.log; do kill -0 $stub; sleep 0.2; done
mvn -q -B surefire:test -Dtest=LanveRoHost
