#!/usr/bin/env bash
# Stops what scripts/start.sh started, by the pid files under target/run/: the program
# (space.pritezo.desktop.MainKt), the backend + sign-in + update stand-in (stubs.StubMainKt) and the
# Xvfb display. Each gets SIGTERM, then SIGKILL after 10 s. The data dir (target/run/data) stays.
# `scripts/stop.sh app` stops the program only, leaving the stand-in and Xvfb for the next start.
set -uo pipefail

run="$(cd "$(dirname "$0")/.." && pwd)/target/run"

stop() {
    local name=$1 file="$run/$1.pid" pid
    [ -f "$file" ] || return 0
    pid=$(cat "$file")
    if kill -0 "$pid" 2>/dev/null; then
        kill "$pid"
        for _ in $(seq 100); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
        kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
        echo "Stopped $name (pid $pid)"
    fi
    rm -f "$file"
}

stop app
[ "${1:-}" = app ] && exit 0
stop stub
stop xvfb
