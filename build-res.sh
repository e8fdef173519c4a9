#!/usr/bin/env bash
# Build step run by Maven: unpacks the AARs, puts their classes on the class path and packages the app's
# resources with theirs through aapt, which writes R for the app and for every AAR package.
# Usage: build-res.sh <aar dir> <classes dir> <generated R dir> <framework-res.apk> <target dir>
set -euo pipefail
aars=$1 classes=$2 gen=$3 framework=$4 target=$5
base=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$classes" "$gen" "$target/test-classes/com/android/tools"
res=() pkgs=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  case $(basename "$dir") in androidx.core.core-*) continue ;; esac
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -A "$base/src/main/assets" -I "$framework" -J "$gen" -F "$target/meetapp.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/meetapp.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.telrivex.meetapp
PROPS
