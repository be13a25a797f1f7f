#!/usr/bin/env bash
# Builds the app and runs every test, with the stand-in API server (stubs/server) on 127.0.0.1:8787.
# Extra arguments go to Maven (e.g. -Dtest=AppStartTest). API_PORT picks another port for the server.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target
server=
port=${API_PORT:-8787}
if ! (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null; then
    java stubs/server/ApiServer.java --port $port > target/api-server.log 2>&1 &
    server=$!
    trap 'kill $server 2>/dev/null || true' EXIT
    for _ in $(seq 1 60); do grep -q listening target/api-server.log && break; sleep 0.5; done
fi
mvn -B -Dapi.override=http://127.0.0.1:$port "$@" test
