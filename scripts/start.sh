#!/usr/bin/env bash
# Starts VXBE Desktop on this machine over the stand-ins in stubs/ (see README "Start"):
#  1. installs from Debian what it needs and lacks (Xvfb; for the browser step of sign-in:
#     dbus, GTK, gvfs, curl; gcc for the native stand-ins; a JRE with AWT, fonts) when run as
#     root or with sudo;
#  2. builds the program, the stand-ins and the tests (mvn -B -q test-compile) and writes the
#     runtime and test classpaths under target/run/;
#  3. starts the backend + sign-in + update stand-in (stubs.StubMainKt, port VXBE_STUB_PORT,
#     default 8790) and its web setup page (VXBE_STUB_SETUP_PORT, default 8788) in the background
#     unless the one it started before still runs; it hands the program's completion links to the
#     program's deep-link channel under VXBE_DATA_DIR;
#  4. starts Xvfb (on a free display, or VXBE_XVFB_DISPLAY) when there is no DISPLAY; on that
#     display the system browser is stubs/browser/stub-browser.sh (set VXBE_STUB_BROWSER=1 to use
#     it on a real display too), kept under target/run/xdg so the user's own settings stay as they are;
#  5. starts the program (space.pritezo.desktop.MainKt) in the background with its settings
#     pointing at the stand-in on 127.0.0.1 and its data (and the credential's preferences) under
#     VXBE_DATA_DIR (default target/run/data).
# Logs and pid files: target/run/{stub,xvfb,app}.{log,pid}. Stop with scripts/stop.sh. Closing the
# window ends the program only; running this again starts it over the same stand-in and data.
# Extra JVM options for the program: VXBE_JAVA_OPTS. Skip the build: VXBE_SKIP_BUILD=1.
set -euo pipefail

root=$(cd "$(dirname "$0")/.." && pwd)
run="$root/target/run"
data=${VXBE_DATA_DIR:-$run/data}
port=${VXBE_STUB_PORT:-8790}
update_port=${VXBE_STUB_UPDATE_PORT:-$((port + 1))}
mkdir -p "$run" "$data"
data=$(cd "$data" && pwd)
cd "$root"

alive() { [ -f "$1" ] && kill -0 "$(cat "$1")" 2>/dev/null; }

# 1. Debian packages (command -> package).
missing=()
need() { command -v "$1" >/dev/null 2>&1 || missing+=("$2"); }
need Xvfb xvfb
need dbus-run-session dbus-daemon
need dbus-launch dbus-x11
need gio libglib2.0-bin
need curl curl
need gcc gcc
need mvn maven
need java openjdk-17-jdk
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v java || echo /usr/bin/java)")")")
[ -e "$java_home/lib/libawt_xawt.so" ] || missing+=(openjdk-17-jre)
[ -n "$(fc-list 2>/dev/null)" ] || missing+=(fontconfig fonts-dejavu-core)
[ -e /usr/libexec/gvfsd ] || missing+=(gvfs gvfs-backends)
ldconfig -p 2>/dev/null | grep -q 'libgtk-3\.so\.0' || missing+=(libgtk-3-0)
if [ ${#missing[@]} -gt 0 ]; then
    echo "Installing from Debian: ${missing[*]}"
    sudo=""
    [ "$(id -u)" -eq 0 ] || sudo=sudo
    $sudo apt-get update -qq
    DEBIAN_FRONTEND=noninteractive $sudo apt-get install -y -qq --no-install-recommends "${missing[@]}" >/dev/null
fi

# 2. Build.
if [ "${VXBE_SKIP_BUILD:-0}" != 1 ] || [ ! -f "$run/classpath-test.txt" ]; then
    echo "Building (mvn -B -q test-compile) ..."
    dependency=org.apache.maven.plugins:maven-dependency-plugin:3.8.1:build-classpath
    mvn -B -q test-compile "$dependency" -Dmdep.includeScope=test -Dmdep.outputFile="$run/classpath-test.txt"
    mvn -B -q "$dependency" -Dmdep.includeScope=runtime -Dmdep.outputFile="$run/classpath-runtime.txt"
fi
app_cp="$root/target/classes:$(cat "$run/classpath-runtime.txt")"
stub_cp="$root/target/test-classes:$root/target/classes:$(cat "$run/classpath-test.txt")"

# 3. The stand-in.
if alive "$run/stub.pid"; then
    echo "Stand-in already running (pid $(cat "$run/stub.pid"))"
else
    rm -f "$run/update/public-key.txt"
    nohup java -cp "$stub_cp" -Dvxbe.stub.port="$port" -Dvxbe.stub.update.port="$update_port" \
        -Dvxbe.stub.update.dir="$run/update" -Dvxbe.stub.update.publicKeyFile="$run/update/public-key.txt" \
        -Dvxbe.stub.pages.dir="$run/pages" -Dvxbe.stub.deeplinkChannel="$data/deeplink/channel.properties" \
        stubs.StubMainKt >"$run/stub.log" 2>&1 &
    echo $! >"$run/stub.pid"
    for _ in $(seq 120); do
        [ -s "$run/update/public-key.txt" ] && curl -fsS -o /dev/null "http://127.0.0.1:$port/v1/client" 2>/dev/null && break
        alive "$run/stub.pid" || { cat "$run/stub.log"; echo "The stand-in did not start" >&2; exit 1; }
        sleep 0.5
    done
    echo "Stand-in on http://127.0.0.1:$port (pid $(cat "$run/stub.pid"), log $run/stub.log)"
fi

# 4. A display.
stub_browser=${VXBE_STUB_BROWSER:-0}
if [ -z "${DISPLAY:-}" ] || alive "$run/xvfb.pid"; then
    stub_browser=${VXBE_STUB_BROWSER:-1}
    if alive "$run/xvfb.pid"; then
        echo "Xvfb already running on :$(cat "$run/xvfb.display") (pid $(cat "$run/xvfb.pid"))"
    else
        # Xvfb takes the first free display number and writes it to fd 3 (or uses VXBE_XVFB_DISPLAY).
        rm -f "$run/xvfb.display"
        if [ -n "${VXBE_XVFB_DISPLAY:-}" ]; then
            echo "${VXBE_XVFB_DISPLAY#:}" >"$run/xvfb.display"
            nohup Xvfb "$VXBE_XVFB_DISPLAY" -screen 0 1600x1000x24 -nolisten tcp >"$run/xvfb.log" 2>&1 &
        else
            nohup Xvfb -displayfd 3 -screen 0 1600x1000x24 -nolisten tcp 3>"$run/xvfb.display" >"$run/xvfb.log" 2>&1 &
        fi
        echo $! >"$run/xvfb.pid"
        for _ in $(seq 50); do
            alive "$run/xvfb.pid" || { cat "$run/xvfb.log"; echo "Xvfb did not start" >&2; exit 1; }
            [ -s "$run/xvfb.display" ] && [ -e "/tmp/.X11-unix/X$(cat "$run/xvfb.display")" ] && break
            sleep 0.2
        done
        sleep 0.5
        alive "$run/xvfb.pid" || { cat "$run/xvfb.log"; echo "Xvfb did not start" >&2; exit 1; }
        echo "Xvfb on :$(cat "$run/xvfb.display") (pid $(cat "$run/xvfb.pid"))"
    fi
    export DISPLAY=":$(cat "$run/xvfb.display")"
    # Xvfb has no GL: draw in software from the start instead of failing over to it.
    export SKIKO_RENDER_API=SOFTWARE
fi
if [ "$stub_browser" = 1 ]; then
    export XDG_DATA_HOME="$run/xdg/data" XDG_CONFIG_HOME="$run/xdg/config"
    export VXBE_STUB_BROWSER_LOG="$run/browser.log" VXBE_STUB_CA_FILE="$run/pages/stub-ca.pem"
    sh "$root/stubs/browser/use-stub-browser.sh" >/dev/null
fi

# 5. The program.
if alive "$run/app.pid"; then
    echo "The program is already running (pid $(cat "$run/app.pid")); stop it with scripts/stop.sh" >&2
    exit 1
fi
base="http://127.0.0.1:$port"
export VXBE_API_BASE_URL="$base" VXBE_SIGNIN_FRONTEND_URL="$base" VXBE_SIGNIN_ISSUER="$base"
export VXBE_SIGNIN_CLIENT_ID="${VXBE_STUB_SIGNIN_CLIENT_ID:-vxbe-desktop}"
export VXBE_UPDATE_MANIFEST_URL="https://localhost:$update_port/updates/manifest.json"
export VXBE_UPDATE_PUBLIC_KEY="$(cat "$run/update/public-key.txt")"
java_opts=(
    -cp "$app_cp"
    -Djna.library.path="$root/target/native"
    -Dvxbe.data.dir="$data"
    -Djava.util.prefs.userRoot="$data/prefs"
    -Djavax.net.ssl.trustStore="$run/update/stub-truststore.p12"
    -Djavax.net.ssl.trustStorePassword=vxbe-stub -Djavax.net.ssl.trustStoreType=PKCS12
)
rm -f "$run/app.pid"
# shellcheck disable=SC2086
nohup dbus-run-session -- sh -c 'echo $$ >"$0"; exec "$@"' "$run/app.pid" \
    java "${java_opts[@]}" ${VXBE_JAVA_OPTS:-} space.pritezo.desktop.MainKt "$@" >"$run/app.log" 2>&1 &
for _ in $(seq 50); do [ -s "$run/app.pid" ] && break; sleep 0.1; done
echo "VXBE Desktop started on DISPLAY=$DISPLAY (pid $(cat "$run/app.pid"), log $run/app.log, data $data)"
echo "Stop everything with scripts/stop.sh"
