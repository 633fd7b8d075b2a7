#!/usr/bin/env bash
# Unpacks each AAR that Maven copied to target/aar: its classes.jar onto the class path
# (androidx.test:monitor onto the test class path), its res/ to aapt; then Debian's aapt links
# src/main/res with them against framework-res.apk, writes R for every package, the resources apk
# (with src/main/assets as its assets) and the test_config.properties that Robolectric reads.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t="${1:-$base/target}"
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/aar-x"
res=(-S "$base/src/main/res")
pkgs=(com.brilevex.common com.brilevex.atom2 com.brilevex.snoppaeditor com.brilevex.snoppam1 com.brilevex.kylin)
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  d="$t/aar-x/$name"
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
    dest="$t/classes"; case "$name" in monitor-*|espresso-*) dest="$t/test-classes";; esac
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$dest" -x 'META-INF/*' >/dev/null
  fi
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  case "$name" in monitor-*|espresso-*) ;; *) [ -n "$p" ] && pkgs+=("$p");; esac
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
  "${res[@]}" -A "$base/src/main/assets" -I "$fw" --extra-packages "$extra" -F "$t/resources.apk"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.apk
android_custom_package=com.brilevex.Brilevex
P
