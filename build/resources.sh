#!/usr/bin/env bash
# Build step the Android tool chain does elsewhere: puts the unpacked AARs' classes on the class
# path (target/classes), runs aapt over the app's and the AARs' res/ to make R for the app and for
# each library package, and writes the resource package and test_config.properties Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

packages=()
res_dirs=()
for file in "$target"/aar/*.aar; do
  aar=${file%.aar}
  [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
  # Robolectric's own AARs (androidx.test) go to the test class path only.
  case $aar in */androidx.test*) classes=test-classes ;; *) classes=classes ;; esac
  [ -f "$aar/classes.jar" ] && (cd "$target/$classes" && unzip -qqo "$aar/classes.jar" -x 'META-INF/*' 2>/dev/null || [ $? = 11 ])
  [ -f "$aar/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    packages+=("$pkg")
    res_dirs+=(-S "$aar/res")
  fi
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" "${assets[@]}" \
  -I "$framework" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.mivorio.dev137436.app256767
PROPS
