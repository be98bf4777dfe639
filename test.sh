#!/usr/bin/env bash
# Builds the app and runs all tests against the Parse Server, on a fresh database that it starts
# first and stops after.
cd "$(dirname "$0")"
bash server/stop.sh
export TAMMO_PG_DIR=/tmp/tammo-pg-test
rm -rf "$TAMMO_PG_DIR"
bash server/start.sh || exit 1
mvn -B test "$@"
status=$?
bash server/stop.sh
rm -rf "$TAMMO_PG_DIR"
exit $status
