#!/bin/sh
# Builds the native stand-ins in this folder for this machine (see each file's top comment).
# Usage: build.sh <build directory>   (run by `mvn` in the compile phase; see pom.xml)
#   <build>/native/libkernel32.so, <build>/native/libCrypt32.so   on jna.library.path
#   <build>/classes/space/pritezo/desktop/native/windows-x64/*.dll  at the classpath resource paths
set -e
here=$(cd "$(dirname "$0")" && pwd)
build=${1:?build directory}
native="$build/native"
resources="$build/classes/space/pritezo/desktop/native/windows-x64"
mkdir -p "$native" "$resources"
cc=${CC:-gcc}
$cc -shared -fPIC -O2 -o "$native/libkernel32.so" "$here/kernel32_standin.c"
$cc -shared -fPIC -O2 -o "$native/libCrypt32.so" "$here/crypt32_standin.c" \
    -L"$native" -lkernel32 -Wl,-rpath,'$ORIGIN'
$cc -shared -fPIC -O2 -o "$resources/vxbe_file_dialog_bridge.dll" "$here/file_dialog_bridge_standin.c"
$cc -shared -fPIC -O2 -pthread -o "$resources/vxbe_webview2_bridge.dll" "$here/webview2_bridge_standin.c"
