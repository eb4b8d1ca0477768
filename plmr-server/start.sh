#!/bin/sh
# Starts a PLMR server node in the background (FreePastry port 31781, PLMR port 31780), from the
# home directory: with no argument a new ring, with an IP the ring of the node at that IP.
# PLMR_SERVER_OPTS passes JVM options, such as -Dplmr.sites=URL of the sites service.
dir=$(cd "$(dirname "$0")" && pwd)
if [ -f "$dir/server.pid" ] && kill -0 "$(cat "$dir/server.pid")" 2>/dev/null; then
	echo "a server runs here already: $(cat "$dir/server.pid")"
	exit 0
fi
cd "$HOME" || exit 1
nohup java $PLMR_SERVER_OPTS -cp "$dir/plmr.jar" utep.plmr.server.plmr_server_main \
	31781 "${1:-localhost}" 31781 31780 > "$dir/server.log" 2>&1 < /dev/null &
echo $! > "$dir/server.pid"
echo "started $(cat "$dir/server.pid")"
