#!/usr/bin/env bash
# Runs inside `mvn` (generate-sources): unpacks the AARs that Maven copied into target/, puts their
# classes on the class paths, and has Debian's aapt build R.java and the resource package that
# Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/../target"
rm -rf aar aar-test aar-test-classes
mkdir -p aar aar-test classes aar-test-classes test-classes/com/android/tools generated-sources/r

unpack() { # unpack <aar> <into> <classes dir>
    local n; n=$(basename "$1" .aar)
    mkdir -p "$2/$n" && (cd "$2/$n" && jar xf "../../$1")
    for j in "$2/$n/classes.jar" "$2/$n"/libs/*.jar; do
        [ -f "$j" ] && (cd "$3" && jar xf "../$j" && rm -rf META-INF)
    done
    return 0
}
for f in aar-files/*.aar; do unpack "$f" aar classes; done
for f in aar-test-files/*.aar; do unpack "$f" aar-test aar-test-classes; done

res=() packages=photo.video.instasavedownloader
for d in aar/*; do
    [ -d "$d/res" ] && res+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && packages="$packages:$p"
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
    -A ../src/main/assets -J generated-sources/r --extra-packages "$packages" -F resources.ap_

cat > test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/resources.ap_
android_merged_manifest=$(cd .. && pwd)/src/main/AndroidManifest.xml
android_custom_package=com.video2ddl.video.download
PROPS
