#!/usr/bin/env bash
# Unpacks the aar/apklib archives that maven-dependency-plugin copied, puts their classes.jar on the
# class path (target/classes), and runs aapt once over the app's and the archives' resources to make R
# and the resource table that Robolectric loads.
set -euo pipefail
target=$1
base=$(dirname "$target")
aars=$target/aars
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res_args=()
packages=()
for archive in "$aars"/*.aar "$aars"/*.apklib; do
    dir=${archive%.*}
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -q -o "$archive" -d "$dir"
        [ -f "$dir/classes.jar" ] && (cd "$target/classes" && unzip -q -o "$dir/classes.jar" -x 'META-INF/*')
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        packages+=("$pkg")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -J "$target/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.alvelix.lke
PROPS
