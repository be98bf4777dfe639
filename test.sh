#!/usr/bin/env bash
# Builds the app and runs all tests against the Parse Server, which it starts first and stops after.
cd "$(dirname "$0")"
bash server/start.sh || exit 1
mvn -B test "$@"
status=$?
bash server/stop.sh
exit $status
