#!/usr/bin/env bash
# Run by Maven (generate-sources) after the AARs are copied to target/aars: unpacks their classes
# into target/classes (the test AARs' that Robolectric brings into target/test-classes), has
# Debian's aapt make R and target/resources.apk, and tells Robolectric where that apk is.
set -euo pipefail
t=target
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
for aar in $t/aars/*.aar; do
  name=$(basename "$aar" .aar)
  rm -rf "$t/aar/$name"
  unzip -qo "$aar" -d "$t/aar/$name"
  dest=$t/classes
  case $name in monitor|espresso-idling-resource) dest=$t/test-classes ;; esac
  [ -f "$t/aar/$name/classes.jar" ] && unzip -qo "$t/aar/$name/classes.jar" -d "$dest" -x 'META-INF/*'
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res -S $t/aar/appcompat/res -S $t/aar/appcompat-resources/res -S $t/aar/core/res \
  -S $t/aar/graphview/res \
  -I /usr/share/android-framework-res/framework-res.apk \
  --custom-package com.galvaren.NetworkAnalyser \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:com.jjoe64.graphview \
  -J $t/generated-sources/r -F $t/resources.apk
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$t/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.galvaren.NetworkAnalyser
EOF
