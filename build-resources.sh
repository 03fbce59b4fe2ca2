#!/bin/bash
# Run by Maven in generate-sources: unpacks the AARs that it copied into target/aar, puts their
# classes on the class path, and compiles the app's and the AARs' resources with Debian's aapt into
# target/resources.apk, which Robolectric reads. The committed R.java files are kept as they are.
set -e
base=$(pwd)
t=$base/target
rm -rf "$t/aar/x" "$t/generated-sources/r"
mkdir -p "$t/aar/x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=()
pkgs=()
for aar in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    dest=$t/classes
    if [[ $aar == */test/* ]]; then
        [ -e "$t/aar/main/$name.aar" ] && continue
        dest=$t/test-classes
    fi
    d=$t/aar/x/$name
    mkdir -p "$d"
    (cd "$d" && jar xf "$aar")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -e "$j" ] && (cd "$dest" && jar xf "$j")
    done
    if [ "$dest" = "$t/classes" ] && [ -s "$d/R.txt" ] && [ -d "$d/res" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
rm -rf "$t/classes/META-INF" "$t/test-classes/META-INF"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$t/generated-sources/r" -F "$t/resources.apk"
rm "$t/generated-sources/r/cl/sellania/newradioomega/R.java" "$t/generated-sources/r/androidx/cardview/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.apk
android_custom_package=cl.sellania.newradioomega
PROPS
