#!/usr/bin/env bash
# Unpacks the AARs Maven copied into target/aar, puts their classes on the class path and
# compiles the app's resources with every AAR's resources through aapt (R for the app and for
# the library packages), then tells Robolectric where the manifest and the resource APK are.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
STAMP=$T/aar/.stamp
if [ -f "$STAMP" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml pom.xml -newer "$STAMP" | head -1)" ]; then
  exit 0
fi
rm -rf $T/aar/x $T/generated-sources/r
mkdir -p $T/classes $T/aar-test-classes $T/generated-sources/r
res_args=()
packages=()
for scope in main test; do
  [ -d $T/aar/$scope ] || continue
  while IFS= read -r aar; do
    dir=$T/aar/x/${aar#$T/aar/}
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    out=$T/classes; [ $scope = test ] && out=$T/aar-test-classes
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $out && rm -f $out/META-INF/MANIFEST.MF
    if [ $scope = main ] && [ -d "$dir/res" ]; then
      res_args+=(-S "$dir/res")
      if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
      fi
    fi
  done < <(find $T/aar/$scope -name '*.aar' | sort)
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I $FRAMEWORK -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
EOF
touch "$STAMP"
