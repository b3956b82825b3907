#!/usr/bin/env bash
# Builds R.java (app and support libraries), the resource APK and Robolectric's test_config.properties.
set -e
out=$1; aar=$2; top=$(cd "$(dirname "$0")" && pwd)
res=(-S "$top/src/main/res"); pkgs=()
for d in "$aar"/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
gen="$out/generated-sources/r"; cfg="$out/test-config/com/android/tools"
mkdir -p "$gen" "$cfg"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$top/src/main/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$out/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$cfg/test_config.properties" <<P
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.veltaria.cutsongs
P
