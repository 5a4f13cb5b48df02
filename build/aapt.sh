#!/usr/bin/env bash
# Puts the AARs' classes on the class path and makes R.java and the resource apk (resources.ap_)
# that Robolectric reads, with Debian's aapt. Arguments: the build directory, Capacitor's src/main.
set -euo pipefail
out=$1; cap=$2; app=$(cd "$(dirname "$0")/.." && pwd)/src/main
fw=/usr/share/android-framework-res/framework-res.apk
work=$out/aapt; rm -rf "$work"; mkdir -p "$work" "$out/classes" "$out/test-classes/com/android/tools"

# Each AAR: classes into classes (test-only AARs into test-classes), res and manifest kept for aapt.
pkgs=com.getcapacitor.android; resdirs=(-S "$cap/res")
for aar in "$out"/all-aar/*.aar; do
  name=$(basename "$aar" .aar); dir=$work/$name; mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  dest=$out/test-classes; [ -f "$out/aar/$name.aar" ] && dest=$out/classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"; done
  [ -f "$out/aar/$name.aar" ] || continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 reads no aapt2-style <id name="x"/> in values XML.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    resdirs+=(-S "$dir/res")
    pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  fi
done

# framework-res is API 29; androidx.core asks for android:lStar (API 31), declared here under its real id.
mkdir -p "$work/lstar/res/values"
cat > "$work/lstar/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$work/lstar/res/values/attrs.xml" <<'XML'
<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>
XML
aapt package -f -x -M "$work/lstar/AndroidManifest.xml" -S "$work/lstar/res" -I "$fw" -F "$work/lstar.apk" 2>/dev/null

mkdir -p "$work/assets"; cp -r "$cap/assets/." "$work/assets/"; cp -r "$app/assets/." "$work/assets/"
mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$app/AndroidManifest.xml" -S "$app/res" "${resdirs[@]}" \
  -I "$fw" -I "$work/lstar.apk" -J "$out/generated-sources/r" --extra-packages "$pkgs" \
  -A "$work/assets" -F "$out/resources.ap_" 2> >(grep -v -E "is beyond type entryCount|entry count inconsistent" >&2)

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$app/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.IXVETEC.FruitsLoop
PROPS
