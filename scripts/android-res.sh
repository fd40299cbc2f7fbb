#!/usr/bin/env bash
# Android resource step of the Maven build (generate-sources): Maven has copied the AARs into
# target/aars. Their classes.jar go to target/classes (the class path), and Debian's aapt turns the
# project's res/ with theirs into R.java for every package and the resource apk that Robolectric loads.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t="$root/target"
mkdir -p "$t/classes/com/android/tools" "$t/generated-sources/r"
res=()
[ -d "$root/src/main/res" ] && res+=(-S "$root/src/main/res")
pkgs=()
for a in "$t"/aars/*.aar; do
  d="${a%.aar}"
  rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$a")
  [ -f "$d/classes.jar" ] && (cd "$t/classes" && jar xf "$d/classes.jar")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M "$root/src/main/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.cynomex.getlocus.cpsdk
PROPS
