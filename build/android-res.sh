#!/usr/bin/env bash
# Resources without the Android SDK: unpacks the AARs that Maven copied to target/aar-files, puts their classes on the
# class path (target/classes, test AARs in target/test-classes), runs Debian's aapt on src/main/res with the AARs' res
# to make the R classes and the resource apk, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$(realpath -m "${1:-target}")
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
# library packages whose R the code imports and the tree does not hold; aapt makes them from the same resources
OWN_PACKAGES="br.com.calnolio.selvetix.hal.sunmi:br.com.quaneren.posmp_api:br.com.selvetix.receiptgenerator:com.example.parsaniahardik.kotlin_scanxing"

mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r
resdirs=()
packages="$OWN_PACKAGES"
for kind in main test; do
  [ -d $T/aar-files/$kind ] || continue
  dest=$T/classes; [ $kind = test ] && dest=$T/test-classes
  for aar in $(ls $T/aar-files/$kind/*.aar 2>/dev/null | sort); do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    if [ ! -f "$dir/.done" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -qo "$aar" -d "$dir"
      # aapt (v1) rejects three forms that aapt2 wrote into the AARs' resources
      if [ -d "$dir/res" ]; then
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
          -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
          -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
        find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
      fi
      touch "$dir/.done"
    fi
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $dest -x 'META-INF/*' >/dev/null
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $dest -x 'META-INF/*' >/dev/null; done
    if [ $kind = main ] && { [ -d "$dir/res" ] || [ -f "$dir/R.txt" ]; }; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
      [ -n "$pkg" ] && packages="$packages:$pkg"
      [ -d "$dir/res" ] && resdirs+=(-S "$dir/res")
    fi
  done
done

args=(-M src/main/AndroidManifest.xml)
[ -d src/main/res ] && args+=(-S src/main/res)
[ -d src/main/assets ] && args+=(-A src/main/assets)
rm -rf $T/generated-sources/r/*
aapt package -f -m --auto-add-overlay --no-version-vectors "${args[@]}" "${resdirs[@]}" \
  -I $FRAMEWORK -J $T/generated-sources/r --extra-packages "$packages" -F $T/resources.ap_

# The scan demo names its layout activity_main, as the app does: its R points that name at its own layout
scan=$T/generated-sources/r/com/example/parsaniahardik/kotlin_scanxing/R.java
own=$(sed -n 's/.*int kotlin_scanxing_main=\(0x[0-9a-f]*\);.*/\1/p' "$scan" 2>/dev/null)
[ -n "$own" ] && sed -i "s/int activity_main=0x[0-9a-f]*;/int activity_main=$own;/" "$scan"

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=br.com.telsalix.sgbr3
PROPS
