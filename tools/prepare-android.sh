#!/usr/bin/env bash
# Does the Android part of the build that Maven cannot: unpacks the AARs that
# maven-dependency-plugin copied to target/aar onto the class path, compiles the app's and the
# libraries' resources with Debian's aapt, compiles the libraries' R classes (the app's R.java
# is the committed one) and tells Robolectric where the resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
t=$root/target
rm -rf "$t/aar-x" "$t/gen" "$t/lstar"
mkdir -p "$t/aar-x" "$t/gen" "$t/lstar/res/values" "$t/classes" "$t/test-classes/com/android/tools"

packages=()
res=()
for aar in "$t"/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$t/classes"; fi
  done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  if [ -d "$d/res" ]; then
    # aapt v1 does not know the <id name="x"/> shorthand
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item name="\1" type="id"\/>/g' {} +
    res+=(-S "$d/res")
  fi
done

# Core >= 1.7 uses android:attr/lStar (API 31), which the API 29 framework-res.apk lacks;
# -x gives this small apk the framework's package id 0x01. aapt's warnings about it are noise.
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$t/lstar/AndroidManifest.xml"
cat > "$t/lstar/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$t/lstar/AndroidManifest.xml" -S "$t/lstar/res" -F "$t/lstar/lstar.apk" 2>/dev/null

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -I "$t/lstar/lstar.apk" \
  --extra-packages "$extra" -J "$t/gen" -F "$t/resources.ap_" \
  2> >(grep -v 'entry index(1607)\|entry count inconsistent' >&2)

find "$t/gen" -name R.java ! -path '*/fr/quadavel/heimdall/app/R.java' > "$t/gen/sources.txt"
javac -nowarn -d "$t/classes" @"$t/gen/sources.txt"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$t/resources.ap_
android_custom_package=fr.quadavel.heimdall.app
PROPS
