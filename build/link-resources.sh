#!/usr/bin/env bash
# Links src/main/AndroidManifest.xml, src/main/res and src/main/assets with the AARs' resources
# through Debian's aapt: writes R.java for the app and for every AAR package that has resources,
# the resource package target/app.ap_, and the test_config.properties by which Robolectric finds them.
# Usage: link-resources.sh <repository root> <app module target dir> <android-libs target dir>
set -euo pipefail
root=$1 target=$2 libs=$3
framework=/usr/share/android-framework-res/framework-res.apk
res_args=(-S "$root/src/main/res")
packages=()
rm -rf "$target/aar-res"
mkdir -p "$target/aar-res" "$target/generated-sources/r" "$target/test-config/com/android/tools"
for dir in "$libs"/aar/*/; do
  name=$(basename "$dir")
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  cp -r "$dir/res" "$target/aar-res/$name"
  # aapt v1 does not know the <id name="x"/> shorthand.
  find "$target/aar-res/$name" -name '*.xml' -path '*values*' \
    -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
  res_args+=(-S "$target/aar-res/$name")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  # src/main/java/androidx/cardview/R.java already holds cardview's R.
  [ "$package" = androidx.cardview ] || packages+=("$package")
done
# The ad and statistics library uses ru.telnevia.ads.R.
packages+=(ru.telnevia.ads)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" -A "$root/src/main/assets" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/app.ap_" \
  --extra-packages "$extra"
cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
android_custom_package=ru.dravera.hpsp
PROPS
