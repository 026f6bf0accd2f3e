#!/bin/sh
# Makes stub-browser.sh the default web browser of the current user (freedesktop desktop entry +
# mimeapps.list), which is what java.awt.Desktop.browse reaches on Linux through GTK and GIO.
# Desktop.browse also needs a display, GTK, and GIO's http support (packages gvfs, gvfs-backends,
# dbus-x11 on Debian) with a session bus: start the program under `dbus-run-session -- ...`.
set -e
here=$(cd "$(dirname "$0")" && pwd)
applications="${XDG_DATA_HOME:-$HOME/.local/share}/applications"
config="${XDG_CONFIG_HOME:-$HOME/.config}"
mkdir -p "$applications" "$config"
cat > "$applications/vxbe-stub-browser.desktop" <<ENTRY
[Desktop Entry]
Type=Application
Name=VXBE stub browser
Exec=$here/stub-browser.sh %u
MimeType=x-scheme-handler/http;x-scheme-handler/https;
NoDisplay=true
ENTRY
cat > "$config/mimeapps.list" <<LIST
[Default Applications]
x-scheme-handler/http=vxbe-stub-browser.desktop
x-scheme-handler/https=vxbe-stub-browser.desktop
LIST
echo "stub browser set for $(id -un): $applications/vxbe-stub-browser.desktop"
