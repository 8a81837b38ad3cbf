#!/usr/bin/env bash
# Puts the classes of the AARs that Maven copied to target/aar where kotlinc and surefire see them
# (target/classes), makes the R classes of the app and of each AAR with Debian's aapt, and tells
# Robolectric where the manifest and the resource APK are.
# Usage: android-res.sh TARGET_DIR JAVAC
set -euo pipefail
target=$1 javac=$2
base=$(cd "$target/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
res_dirs=() packages=()
for aar in "$target"/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        # Debian's aapt (v1) takes <item type="id"/> for <id/> and has no android:lStar.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[^>]*/>#<item name="\1" type="id"/>#g' \
            -e '/android:lStar/d' {} +
        res_dirs+=(-S "$dir/res")
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
gen=$target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_dirs[@]}" -I "$framework" --extra-packages "$extra" \
    -F "$target/resources.ap_"
"$javac" -nowarn -d "$target/classes" $(find "$gen" -name '*.java')
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.appNew
PROPS
