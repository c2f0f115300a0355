#!/bin/sh
# STAND-IN for the remote inventory server, which is outside this project. It serves the component
# files of a folder, laid out as <id>/<id>-<version>.<format>, on loopback, and answers each
# <id>/ with the HTML listing of the files it holds, which RemoteInventory reads. Python's
# http.server does all of that.
#
# Settings: FENTATRA_INVENTORY_PORT (default 8765) and FENTATRA_INVENTORY_DIR (default: the files/
# folder beside this script, which make-files.py fills).
dir="${FENTATRA_INVENTORY_DIR:-$(dirname "$0")/files}"
exec python3 -m http.server --bind 127.0.0.1 --directory "$dir" "${FENTATRA_INVENTORY_PORT:-8765}"
