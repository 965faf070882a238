#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the AARs that copy-dependencies put in
# target/aar, puts their classes on the class path, links the app's and the libraries' resources
# with Debian's aapt, compiles the generated R classes and tells Robolectric where the app's
# manifest and resource apk are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar-unpacked $t/generated-r
mkdir -p $t/classes $t/aar-unpacked $t/generated-r $t/test-classes/com/android/tools
res=(-S src/main/res)
packages=()
for aar in $t/aar/*.aar; do
    dir=$t/aar-unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -x 'META-INF/*' -d $t/classes; fi
    done
    values=$dir/res/values/values.xml
    if [ -f "$values" ]; then
        # This aapt (Android 10) predates android:lStar and aapt2's <id/> form.
        sed -i -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' \
               -e 's|<id name=|<item type="id" name=|g' "$values"
    fi
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $t/generated-r -F $t/ifilter.apk
javac -nowarn -d $t/classes $(find $t/generated-r -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/ifilter.apk" > $t/test-classes/com/android/tools/test_config.properties
