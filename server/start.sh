#!/usr/bin/env bash
# Starts PostgreSQL 15 (a throwaway cluster on 127.0.0.1:5433) and the Parse Server of config.json
# (127.0.0.1:1337/parse), and waits until the server answers healthy.
set -euo pipefail
cd "$(dirname "$0")"
pg=/usr/lib/postgresql/15/bin
data=${TAMMO_PG_DIR:-/tmp/tammo-pg}
as_postgres() { if [ "$(id -u)" = 0 ]; then su postgres -c "$1"; else bash -c "$1"; fi; }
[ -d node_modules/parse-server ] || npm ci --no-audit --no-fund
if [ ! -f "$data/PG_VERSION" ]; then
  mkdir -p "$data" && [ "$(id -u)" = 0 ] && chown postgres "$data"
  as_postgres "$pg/initdb -D $data -U postgres --auth=trust" > /dev/null
fi
if ! as_postgres "$pg/pg_ctl -D $data status" > /dev/null; then
  as_postgres "$pg/pg_ctl -D $data -w -l $data/log start -o '-c listen_addresses=127.0.0.1 -p 5433 -c unix_socket_directories=$data'" > /dev/null
fi
psql -h 127.0.0.1 -p 5433 -U postgres -tAc "select 1 from pg_database where datname='tammo'" | grep -q 1 ||
  psql -h 127.0.0.1 -p 5433 -U postgres -qc "create database tammo"
if ! curl -sf http://127.0.0.1:1337/parse/health > /dev/null; then
  nohup node_modules/.bin/parse-server config.json > /tmp/tammo-parse.log 2>&1 &
  echo $! > /tmp/tammo-parse.pid
fi
for _ in $(seq 120); do
  curl -sf http://127.0.0.1:1337/parse/health > /dev/null && echo "Parse Server ready on 127.0.0.1:1337/parse" && exit 0
  sleep 0.5
done
echo "Parse Server did not start: see /tmp/tammo-parse.log" >&2
exit 1
