#!/usr/bin/env bash
# Unpacks the AAR libraries that Maven copied to target/aar (and target/aar-test), puts their classes
# on the class path and links the app's and the libraries' resources with aapt: R classes in
# target/generated-sources/r, the resource APK for Robolectric in target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf "$t/aar-unpacked" "$t/assets" "$t/generated-sources/r"
mkdir -p "$t/aar-unpacked" "$t/assets" "$t/generated-sources/r" "$t/classes" "$t/test-classes"

res_args=()
packages=()
unpack() {  # $1 aar folder, $2 where its classes go
    [ -d "$1" ] || return 0
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$t/aar-unpacked/$(basename "$aar" .aar)"
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
        done
        [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
        [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$t/assets/"
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
}
unpack "$t/aar" "$t/classes"
unpack "$t/aar-test" "$t/test-classes"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A "$t/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/resources.ap_" \
    --extra-packages "$extra"
