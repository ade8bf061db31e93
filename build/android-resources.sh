#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin copied
# to target/aars, puts their classes on the class path, patches the two things Debian's aapt v1
# rejects in their resources, and runs aapt to write R (app and libraries) and the resource
# package that Robolectric reads through test_config.properties.
set -euo pipefail
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  echo "aapt or framework-res.apk is missing: apt-get install -y aapt android-framework-res" >&2
  exit 1
fi
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r $t/generated-test-resources/com/android/tools

for scope in main test; do
  classes=$t/classes
  [ $scope = test ] && classes=$t/test-classes
  for f in $t/aars/$scope/*.aar; do
    [ -e "$f" ] || continue
    d=$t/aar/$scope/$(basename "$f" .aar)
    mkdir -p "$d"
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$j" ] && unzip -qo "$j" -d $classes -x 'META-INF/*'
    done
  done
done

res=(-S src/main/res)
packages=()
for d in $t/aar/main/*; do
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  for x in "$d"/res/values*/*.xml; do
    [ -e "$x" ] || continue
    sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g;
               s#(<attr name="android:[^"]+")[[:space:]]+format="[^"]*"#\1#g;
               s#<attr format="[^"]*"[[:space:]]+(name="android:[^"]+")#<attr \1#g' "$x"
  done
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $t/generated-sources/r -F $t/resources.ap_

cat > $t/generated-test-resources/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.alvivo.android.movistarrecargas
PROPS
