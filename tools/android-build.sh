#!/usr/bin/env bash
# Run by the Maven build from target/: android-build.sh <project dir> <framework-res.apk>
# Maven resolves the AARs (copied to aar/main) but puts none on a class path: their classes.jar
# and libs/*.jar go into classes/, and Debian's aapt links the app's res with theirs into
# res/app-res.apk, writing one R.java per package into generated-sources/r.
set -euo pipefail
base=$1 framework=$2
rm -rf aar/unpacked generated-sources/r
mkdir -p aar/unpacked classes generated-sources/r res
res_args=() packages=()
for aar in aar/main/*.aar; do
  dir=aar/unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then
      unzip -qo "$jar" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' module-info.class -d classes
    fi
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 reads no <id name="x"/>, and API 29's framework has no android:lStar
    find "$dir/res" -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar" */>|<attr format="float" name="android_lStar"/>|g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay -J generated-sources/r -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I "$framework" -F res/app-res.apk
