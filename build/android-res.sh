#!/usr/bin/env bash
# Puts the unpacked AARs' classes on the class path and makes R and the resource APK with aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=() pkgs=()
classes() { unzip -qqo "$1" -x 'META-INF/*' -d "$2" 2>/dev/null || [ $? = 11 ]; }   # 11: only META-INF inside
for a in $T/aars/*.aar $T/test-aars/*.aar; do
  d=$T/unpacked/$(basename "$(dirname "$a")")/$(basename "$a" .aar)
  [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$a" -d "$d"; }
done
for d in $T/unpacked/aars/*/; do
  [ -f "$d/classes.jar" ] && classes "$d/classes.jar" $T/classes
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for d in $T/unpacked/test-aars/*/; do   # the AARs only tests use
  [ -d "$T/unpacked/aars/$(basename "$d")" ] && continue
  [ -f "$d/classes.jar" ] && classes "$d/classes.jar" $T/test-classes
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -A src/main/assets -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.cyrinix.book.housingapp
PROPS
