#!/usr/bin/env bash
# Does for Maven what Android's Gradle plugin does: puts the classes of each AAR that Maven copied to
# target/aar onto the class path (main or test), and runs aapt over the app's res, the splash screen's
# res and each AAR's res, writing R.java for every package and the resource apk that Robolectric reads.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
cd "$root"
[ -d node_modules/react-native-splash-screen ] || npm ci
splash=node_modules/react-native-splash-screen/android/src/main
gen=target/generated-sources/r
rm -rf target/aar/unpacked "$gen"
mkdir -p target/aar/unpacked target/classes target/test-classes "$gen/org/devio/rn/splashscreen"

# The app's own layout/launch_screen.xml stands for the library's placeholder reference to it
# (values/refs.xml), as Gradle's resource merge would have it.
rm -rf target/splash-res
cp -r "$splash/res" target/splash-res
rm target/splash-res/values/refs.xml

res_args=()
packages=org.devio.rn.splashscreen
for aar in target/aar/test/*.aar; do
    name=$(basename "$aar")
    dir=target/aar/unpacked/${name%.aar}
    unzip -q -o "$aar" -d "$dir"
    classes=target/test-classes
    [ -f "target/aar/main/$name" ] && classes=target/classes
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
    if [ "$classes" = target/classes ]; then
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res_args+=(-S "$dir/res")
        fi
        if [ -s "$dir/R.txt" ]; then
            packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        fi
    fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S target/splash-res \
    "${res_args[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
    --extra-packages "$packages" -F target/resources.ap_
cp "$splash/java/org/devio/rn/splashscreen/SplashScreen.java" "$gen/org/devio/rn/splashscreen/"
