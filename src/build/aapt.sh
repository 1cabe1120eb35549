#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the aars' classes on the class paths, packages the
# bundled update package gemini.apk, and makes R and the resource apk that Robolectric loads, with
# Debian's aapt.  Arguments: the build folder and the framework apk (android-framework-res).
set -euo pipefail
b=$1; fw=$2; root=$(cd "$(dirname "$0")/../.." && pwd)
jar=${JAVA_HOME:+$JAVA_HOME/bin/}jar
mkdir -p "$b/classes" "$b/test-classes/com/android/tools" "$b/generated-sources/r" "$b/generated-assets"
for kind in main test; do
    out=$b/classes; [ $kind = test ] && out=$b/test-classes
    for aar in "$b"/aar/$kind/*.aar; do
        [ -e "$aar" ] || continue
        x=$b/aar-x/$(basename "$aar" .aar)
        [ -e "$x/.unpacked" ] && continue
        mkdir -p "$x" && (cd "$x" && "$jar" xf "$aar")
        [ -f "$x/classes.jar" ] && (cd "$out" && "$jar" xf "$x/classes.jar")
        touch "$x/.unpacked"
    done
done
aapt package -f -M "$root/src/main/gemini/AndroidManifest.xml" -I "$fw" -F "$b/generated-assets/gemini.apk"
aapt package -f -m --auto-add-overlay -J "$b/generated-sources/r" -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" -S "$b/aar-x/com.android.support.appcompat-v7/res" -S "$b/aar-x/com.android.support.support-compat/res" \
    -S "$b/aar-x/com.android.support.coordinatorlayout/res" -A "$b/generated-assets" -I "$fw" \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:android.support.coreui:android.support.fragment \
    -F "$b/resources.ap_"
cat > "$b/test-classes/com/android/tools/test_config.properties" <<CONF
android_resource_apk=$b/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.vellelin.binocular
CONF
