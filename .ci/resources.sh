#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AndroidX/media3/Glide AARs that
# Maven copied to target/aars, puts their classes on the class paths, and compiles the app's
# resources with Debian's aapt into target/resources.ap_ plus an R class for each AAR package.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r" "$T/lstar"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
RES=() PKGS=()
for aar in "$T"/aars/main/*.aar "$T"/aars/test/*.aar; do
  name=$(basename "$aar" .aar)
  dest=$T/classes
  if [[ $aar == */test/* ]]; then
    [ -e "$T/aars/main/$name.aar" ] && continue
    dest=$T/test-classes
  fi
  dir=$T/aar/$name
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
  done
  rm -rf "$dest/module-info.class" "$dest/META-INF/versions"
  [ "$dest" = "$T/classes" ] || continue
  if [ -d "$dir/res" ]; then
    # aapt v1 reads <item type="id"/> but not aapt2's <id/>.
    find "$dir/res" -name '*.xml' -path '*values*' -exec \
      sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' {} +
    RES+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# framework-res 10 lacks android:lStar (API 31), which androidx.core declares; a tiny "android"
# package supplies it under its real id.
mkdir -p "$T/lstar/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$T/lstar/AndroidManifest.xml"
cat > "$T/lstar/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -I "$FRAMEWORK" -F "$T/lstar.apk" >/dev/null 2>&1
extra=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I "$FRAMEWORK" -I "$T/lstar.apk" -S src/main/res "${RES[@]}" --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" 2>&1 | grep -vE 'beyond type entryCount|entry count inconsistent' || true
[ -f "$T/resources.ap_" ]
# The committed R.java holds the app's own ids (pinned in res/values/public.xml).
rm -f "$T/generated-sources/r/com/bramerio/tvwatch/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.bramerio.tvwatch
PROPS
