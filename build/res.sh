#!/bin/bash
# Unzips the AARs' classes into target/classes and links all resources with aapt into R.java and an .ap_ for Robolectric.
# The manifest is copied to target/ with the application id APP_ID (the flavour); R stays com.renrilin.advantage.zone10.
set -e
cd "$(dirname "$0")/.."
t=target; mkdir -p $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=() pkgs=()
for f in $t/aar/*.aar; do
  d=${f%.aar}; rm -rf $d; unzip -qo $f -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $t/classes
  # aapt 1 knows <item type="id"> but not the newer <id> tag
  [ -d $d/res ] && find $d/res -name "*.xml" -exec sed -i "s/<id name=/<item type=\"id\" name=/g" {} +
  [ -d $d/res ] && [ -n "$(ls $d/res)" ] && res+=(-S $d/res)
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1); [ -n "$p" ] && pkgs+=($p)
done
extra=$(IFS=:; echo "${pkgs[*]}")
sed "s/com\.renrilin\.advantage\.zone10/${APP_ID:-com.renrilin.advantage.zone10}/g" src/main/AndroidManifest.xml > $t/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --custom-package com.renrilin.advantage.zone10 -M $t/AndroidManifest.xml -S src/main/res -A src/main/assets "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" -J $t/generated-sources/r -F $t/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n' "$PWD/$t/resources.ap_" "$PWD/$t/AndroidManifest.xml" "$PWD/src/main/assets" > $t/test-classes/com/android/tools/test_config.properties
