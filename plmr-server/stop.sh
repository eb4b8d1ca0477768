#!/bin/sh
# Stops the PLMR server node that start.sh started here.
dir=$(cd "$(dirname "$0")" && pwd)
[ -f "$dir/server.pid" ] || exit 0
kill "$(cat "$dir/server.pid")"
rm -f "$dir/server.pid"
