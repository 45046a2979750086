#!/bin/bash
# Run by Maven (generate-sources): puts each AAR's classes on the class path (main ones in
# target/classes, test ones in target/test-classes), then compiles the app's resources with the
# libraries' ones through Debian's aapt, writing R for the app and each library package, and the
# resource apk that Robolectric reads (named in test_config.properties).
set -e
T=target
res=()
pkgs=()
rm -rf $T/aar
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
for scope in main test; do
    dest=$T/classes
    [ $scope = test ] && dest=$T/test-classes
    for f in $T/aars-$scope/*.aar; do
        [ -f "$f" ] || continue
        d=$T/aar/$(basename "$f" .aar)
        unzip -qo "$f" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -f "$j" ]; then unzip -qo "$j" -d $dest -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]; fi
        done
        if [ $scope = main ]; then
            [ -d "$d/res" ] && res+=(-S "$d/res")
            [ -s "$d/R.txt" ] && pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
        fi
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
    -F $T/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > $T/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.jalveza.radio
END
