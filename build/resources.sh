#!/bin/bash
# Maven can neither put an AAR's classes on the class path nor build Android resources. Run in
# generate-sources, this unpacks each AAR that copy-dependencies left in target/aar (the test-only
# ones into target/test-classes), links the app's res/ with the AARs' res/ through aapt into R.java
# and target/resources.ap_, and tells Robolectric where the manifest and the resources are.
set -e
T=target
mkdir -p $T/aar/x $T/classes $T/test-classes/com/android/tools $T/generated-sources/aapt
res=(-S src/main/res)
pkgs=
for aar in $T/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/x/$name
    unzip -qo "$aar" -d "$dir"
    out=$T/test-classes
    if [ -e "$T/aar/main/$name.aar" ]; then
        out=$T/classes
        if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
            res+=(-S "$dir/res")
            pkgs+=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"):
        fi
    fi
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d "$out"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs%:}" \
    -J $T/generated-sources/aapt -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.dornetec.brokenscreenprank
PROPS
