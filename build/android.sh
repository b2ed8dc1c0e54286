#!/usr/bin/env bash
# Maven's generate-sources step for what Maven cannot do with Android libraries: unpack the AARs
# that pom.xml copied (classes onto the class path, resources to aapt), compile the app's and the
# libraries' resources with Debian's aapt into the apk Robolectric reads, write the libraries'
# R classes, and point Robolectric at the result.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
CAP=$PWD/node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
[ -d "$CAP" ] || npm ci --no-audit --no-fund

rm -rf "$T/aar/x" "$T/generated-sources/r"
mkdir -p "$T/aar/x" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res=(-S src/main/res -S "$CAP/res")
packages=com.getcapacitor.android
for aar in "$T"/aar/main/*.aar "$T"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  out=$T/classes
  if [[ $aar == "$T/aar/test/"* ]]; then
    [ -e "$T/aar/main/$name.aar" ] && continue
    out=$T/test-classes
  fi
  dir=$T/aar/x/$name
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  if [ "$out" = "$T/classes" ] && [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  fi
done

# aapt (Android 10) knows neither API 31's android:lStar nor the <id name="x"/> shorthand.
find "$T/aar/x" -path '*/res/values*' -name '*.xml' -exec sed -i \
  -e '/<attr name="android:lStar"\/>/d' \
  -e 's/<id name="\([^"]*\)"\/>/<item name="\1" type="id"\/>/g' {} +

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res[@]}" -A "$CAP/assets" -I "$FRAMEWORK" \
  --extra-packages "$packages" -J "$T/generated-sources/r" -F "$T/resources.ap_"
# The app's R is the first commit's R.java.
rm "$T/generated-sources/r/de/galnerio/app/R.java"
# androidx.core reads ColorStateListItem_android_lStar: give it the index of the lStar attribute.
find "$T/generated-sources/r" -name R.java -exec sed -i \
  's/^\(\s*public static \(final \)\?int ColorStateListItem_\)lStar = \(.*\)$/&\n\1android_lStar = \3/' {} +

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$CAP/assets
android_resource_apk=$T/resources.ap_
android_custom_package=de.galnerio.app
PROPS
