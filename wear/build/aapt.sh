#!/bin/bash
# Unpacks the classes of the AAR libraries (the host's test monitor) and links the watch app's
# resources; R is generated as de.syrero.rain.R.
set -e
cd "$(dirname "$0")/.."
mkdir -p target/classes target/generated-sources/r
for a in target/aars/*.aar; do
  [ -f "$a" ] || continue
  d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"; (cd "$d" && unzip -qo "../$(basename "$a")")
  [ -f "$d/classes.jar" ] && (cd target/classes && unzip -qo "../../$d/classes.jar" -x 'META-INF/*')
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  -F target/resources.ap_ --custom-package de.syrero.rain
