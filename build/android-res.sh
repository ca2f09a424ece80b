#!/usr/bin/env bash
# Does for Maven what Gradle's Android plugin does for an app: fetches Capacitor's Android library
# (npm), unpacks the AARs that maven-dependency-plugin copied to target/aar (their classes into
# target/classes), compiles the manifest and all resources with Debian's aapt into
# target/resources.ap_ plus the R classes, and tells Robolectric where they are.
# Run by Maven in generate-sources, from the project's root.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
[ -d "$cap" ] || npm ci --no-audit --no-fund
out=target/aar-unpacked gen=target/generated-sources/r
rm -rf "$out" "$gen"
mkdir -p "$out" "$gen" target/classes target/test-classes/com/android/tools

res=(-S src/main/res -S "$cap/res")
packages=()
for aar in target/aar/*.aar; do
  dir="$out/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -d "$dir/res" ]; then
    # aapt v1 reads neither <id name=".."/> nor API 31's android:lStar attribute.
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\s*\/>/d' {} +
    res+=(-S "$dir/res")
  fi
done

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res[@]}" -A "$cap/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$gen" -F target/resources.ap_

# androidx.core reads ColorStateListItem_android_lStar: the index of its own lStar stands in.
sed -i 's#^\(\s*\)public static \(final \)\?int ColorStateListItem_lStar\s*=\s*\([0-9]*\);#&\n\1public static \2int ColorStateListItem_android_lStar=\3;#' \
  "$gen/androidx/core/R.java"

cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
PROPS
