#!/usr/bin/env bash
# Builds R.java and the resource package (.ap_) with Debian's aapt, from the app's manifest, res/ and
# assets/ and the res/ of each support-library AAR; unpacks the AARs' classes into the class output;
# and writes the test_config.properties through which Robolectric finds it all.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
aars=$target/aars
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/test-classes/com/android/tools"
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  [ "$aar" -nt "$dir" ] || continue
  rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "../$(basename "$aar")") && touch "$dir"
done

res_args=() packages=()
for dir in "$aars"/*/; do
  case "$dir" in */play-services-basement/) continue;; esac  # its classes only
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)

aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"

# Every AAR's classes go where the compiler and the tests find them (androidx.test's monitor, which
# Robolectric needs, only where the tests do).
mkdir -p "$target/classes"
for jar in "$aars"/*/classes.jar; do
  out=classes
  case "$jar" in */monitor/*) out=test-classes;; esac
  [ "$jar" -nt "$jar.unpacked" ] || continue
  (cd "$target/$out" && jar xf "../../$jar") && rm -rf "$target/$out/META-INF" && touch "$jar.unpacked"
done
# The project's own CollectionUtils shadows play-services-basement's.
rm -f "$target"/classes/com/google/android/gms/common/util/CollectionUtils.class

root=$(pwd)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$root/$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.ralrevo.workbench_prod_esda_mobile
PROPS
