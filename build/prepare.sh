#!/bin/bash
# Runs at generate-sources (pom.xml): unpacks the AARs onto the class path, links src/main/res with Debian's aapt
# into R classes, makes the Kotlin compiler plugins loadable and writes the file Robolectric reads its resources from.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/r-txt $T/test-classes/com/android/tools
for aar in $T/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  [ -d "$d" ] && continue
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes; done
  # aapt1 reads neither <id name=".."/> written by aapt2, nor a format on an android: attr, nor a layout's
  # reference to an id that only a later view declares
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' {} +
    find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
  fi
done
rm -rf $T/classes/module-info.class $T/classes/META-INF/versions $T/classes/META-INF/MANIFEST.MF
python3 build/prepare.py
RES=(-S src/main/res)
for d in $T/aar/*/res; do [ -n "$(ls -A "$d")" ] && RES+=(-S "$d"); done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I $FRAMEWORK "${RES[@]}" \
  --extra-packages com.garvefen.common:com.garvefen.roommeet -J $T/generated-sources/r \
  --output-text-symbols $T/r-txt -F $T/resources.ap_
python3 build/prepare.py r
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.garvefen.healthdoctor
PROPS
