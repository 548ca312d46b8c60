#!/usr/bin/env bash
# Installs what the build needs where a machine lacks it: Debian's aapt and framework-res.apk, unzip
# and Maven (Java 17 is taken as there).
set -euo pipefail
if ! command -v aapt > /dev/null || ! command -v unzip > /dev/null || ! command -v mvn > /dev/null \
    || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq
  apt-get install -y -qq aapt android-framework-res unzip maven
fi
