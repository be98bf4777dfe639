#!/usr/bin/env bash
# Stops the Parse Server and the PostgreSQL cluster that start.sh started.
cd "$(dirname "$0")"
data=${TAMMO_PG_DIR:-/tmp/tammo-pg}
[ -f /tmp/tammo-parse.pid ] && kill "$(cat /tmp/tammo-parse.pid)" 2> /dev/null; rm -f /tmp/tammo-parse.pid
cmd="/usr/lib/postgresql/15/bin/pg_ctl -D $data -w stop -m fast"
if [ "$(id -u)" = 0 ]; then su postgres -c "$cmd"; else $cmd; fi > /dev/null 2>&1
exit 0
