#!/usr/bin/env bash
# Starts the app in Robolectric, its host here (src/start/java/.../AppStart.java), with the
# stand-in station from stubs/ running. Options go to AppStart as -D properties, e.g.
#   bash start.sh -Dstart.click=playButton -Dstart.seconds=12
set -euo pipefail
cd "$(dirname "$0")"
bash build/setup.sh
java stubs/Station.java stubs/playlist.txt "${STATION_SECONDS:-20}" &
trap 'kill $!' EXIT
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false "$@"
