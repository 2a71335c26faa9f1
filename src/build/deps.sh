#!/usr/bin/env bash
# Installs the Debian packages the build needs (aapt, the framework resources it links against, unzip) when missing.
set -euo pipefail
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null ||
   [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip
fi
