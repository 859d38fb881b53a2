#!/usr/bin/env bash
# Puts the classes of the support library's AARs on the class path and makes R with their resources
# (and the second R package of the FIDO client, com.sybenex.fido).
set -euo pipefail
t=target
mkdir -p $t/classes $t/generated-sources/r
res=(-S src/main/res); pkgs=(com.sybenex.fido)
for f in $t/aar/*.aar; do
  a=${f%.aar}; rm -rf "$a"; unzip -qo "$f" -d "$a"
  [ -f "$a/classes.jar" ] && unzip -qo "$a/classes.jar" -d $t/classes
  # androidx AARs come only with Play services' ads-identifier; their resources clash with the
  # support library's and nothing here uses them, so only their classes are taken.
  case "$f" in */androidx.*) continue ;; esac
  if [ -d "$a/res" ] && [ -n "$(ls -A "$a/res")" ]; then
    res+=(-S "$a/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$a/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml "${res[@]}" \
  ${extra:+--extra-packages "$extra"} -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
mkdir -p $t/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
