#!/usr/bin/env bash
# Does what the Android build tools would, for Maven: unpacks the AARs that pom.xml copies to
# target/aar, puts their classes on the class path (main ones in target/classes, Robolectric's in
# target/test-classes), and runs Debian's aapt on the app's and the main libraries' res to make the
# R classes and the resources file, with the assets, that Robolectric loads.
set -e
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=() pkgs=()
for aar in $t/aar/main/*.aar $t/aar/test/*.aar; do
    case $aar in
        */main/*) out=$t/classes ;;
        *) [ -e "$t/aar/main/${aar##*/}" ] && continue; out=$t/test-classes ;;
    esac
    d=${aar%.aar}
    rm -rf "$d"
    unzip -qo "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$out"; fi
    if [ $out = $t/classes ] && [ -d "$d/res" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    -A src/main/assets --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=rs.telbevel.android
END
