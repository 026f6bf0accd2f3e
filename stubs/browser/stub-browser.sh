#!/bin/sh
# Stand-in for the system browser in a run on this machine: "opens" the address it is given by
# fetching it with curl and following redirects. Given the sign-in stand-in's authorize address, it
# is approved at once as the default account (curl does not ask for HTML) and lands on the
# program's loopback callback, which finishes the browser step. Each address is logged to
# ${VXBE_STUB_BROWSER_LOG:-/tmp/vxbe-stub-browser.log}. Besides the system's certificates it trusts the
# stand-in's own https pages, by their certificate in ${VXBE_STUB_CA_FILE} when that file is there.
echo "$(date -u +%FT%TZ) $1" >> "${VXBE_STUB_BROWSER_LOG:-/tmp/vxbe-stub-browser.log}"
if [ -s "${VXBE_STUB_CA_FILE:-}" ]; then
    exec curl -sSL --cacert "$VXBE_STUB_CA_FILE" --capath /etc/ssl/certs -o /dev/null "$1"
fi
exec curl -sSL -o /dev/null "$1"
