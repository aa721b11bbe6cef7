#!/bin/bash
set -e
T=target
rm -rf $T/aar; mkdir -p $T/aar $T/classes $T/generated-sources/r
for f in $T/aarfiles/*.aar; do n=$(basename $f .aar); mkdir -p $T/aar/$n; unzip -qo $f -d $T/aar/$n; if [ -f $T/aar/$n/classes.jar ]; then unzip -qo $T/aar/$n/classes.jar -d $T/classes; fi; done
find $T/aar -path '*/res/values*/*.xml' -exec perl -pi -e 's#<id name="([^"]*)"\s*(/>|></id>)#<item type="id" name="$1"/>#g; s#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
pkgs=$(for m in $T/aar/*/AndroidManifest.xml; do sed -n 's/.*package="\([^"]*\)".*/\1/p' $m | head -1; done | sort -u | paste -sd:)
S=""; for d in $T/aar/*/res; do [ -d $d ] && S="$S -S $d"; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets $S -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r --extra-packages $pkgs -F $T/resources.ap_
mkdir -p $T/classes/com/android/tools
cat > $T/classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=ch.admin.babs.alertswiss
P
