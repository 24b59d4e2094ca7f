#!/usr/bin/env bash
# Android side of the Maven build, run in generate-sources with the build folder as $1:
# puts each unpacked AAR's classes (and its libs/ jars) on the class path, makes R and the resource apk with aapt,
# writes Robolectric's test_config.properties and builds the AclasArmPos stand-in with gcc.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=$1
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools" "$target/native"

for file in "$target"/aar-files/*.aar; do
  dir="$target/aar/$(basename "$file" .aar)"
  mkdir -p "$dir" && (cd "$dir" && jar xf "$file")
done

res_args=()
packages=(com.dornemex.jdy.sdk.printer com.dornemex.jdy.sdk.signmap)
for aar in "$target"/aar/*/; do
  name=$(basename "$aar")
  # androidx.test:monitor is a test library: surefire puts its classes.jar on the test class path.
  [ "$name" = monitor ] && continue
  for jar in "$aar/classes.jar" "$aar"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$target/classes" && jar xf "$jar")
  done
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res_args+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${res_args[@]}" \
  -A "$root/src/main/assets" \
  -I "$framework" \
  --extra-packages "$extra" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.evvofen
EOF

java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
  -o "$target/native/libAclasArmPos.so" "$root/stubs/AclasArmPos.c"
