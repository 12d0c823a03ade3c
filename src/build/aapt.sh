#!/usr/bin/env bash
# Runs before compiling: unpacks the jars and AARs that Maven copied to target/libs, puts their
# classes into target/classes, and runs Debian's aapt once over the app's resources and the AARs',
# writing the R classes to target/generated-sources/r and the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/../../target"
rm -rf aar generated-sources/r
mkdir -p aar classes generated-sources/r
for j in libs/*.jar; do unzip -qo "$j" -d classes; done
res=() pkgs=()
for a in libs/*.aar; do
  d=aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  unzip -qo "$d/classes.jar" -d classes
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  [ -d "$d/res" ] || continue
  # Debian's aapt and framework-res.apk (API 29) read the resources after these changes.
  rm -rf "$d/res/values-v31"
  find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
  res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -J generated-sources/r -F resources.ap_
# The project keeps its own Manifest.java.
rm generated-sources/r/com/talmerio/mall/Manifest.java
