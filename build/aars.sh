#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied the AARs.
# Puts each AAR's classes on a class path (test-only ones on the tests'), links the app's
# resources with those of the runtime AARs into R.java and the resource file, and points
# Robolectric at that file and the manifest.
set -euo pipefail
t=$PWD/target
res=(-S "$PWD/src/main/res") pkgs=()
rm -rf "$t/aar-x"
for aar in "$t"/aar/*.aar "$t"/aar-test/*.aar; do
    name=$(basename "$aar" .aar)
    into=$t/classes
    if [[ $aar == */aar-test/* ]]; then
        [[ -e $t/aar/$name.aar ]] && continue
        into=$t/test-classes
    fi
    dir=$t/aar-x/$name
    mkdir -p "$dir" "$into"
    (cd "$dir" && jar xf "$aar")
    [[ -f $dir/classes.jar ]] && (cd "$into" && jar xf "$dir/classes.jar")
    if [[ $into == "$t/classes" && -d $dir/res ]]; then
        # aapt v1 takes no aapt2 shorthand <id name="x"/>
        grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g' || true
        res+=(-S "$dir/res")
        [[ -s $dir/R.txt ]] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$t/generated-sources/r" -F "$t/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.zalrito.flashlight\n' \
    "$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
