#!/usr/bin/env bash
# The Android build steps that Maven has no plugin for, run by pom.xml.
#   main: unpacks the AARs' classes into target/classes, compiles their resources, Capacitor's and
#         src/main/res with aapt2, links them into target/app.ap_ and writes the libraries' R classes.
#   test: unpacks the AARs that only the tests use into target/test-classes and tells Robolectric
#         where the linked resources and the manifest are.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main

unpack() { # AAR, folder its classes go to
    local x=$T/aar/x/$(basename "$1" .aar)
    rm -rf "$x" && mkdir -p "$x" && unzip -qo "$1" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
}

if [ "$1" = test ]; then
    for aar in "$T"/aar/test/*.aar; do
        [ -f "$T/aar/main/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
    done
    mkdir -p "$T/test-classes/com/android/tools"
    cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=ir.dorlerex.app
EOF
    exit 0
fi

mkdir -p "$T/classes" "$T/flat"
rm -f "$T"/flat/*
packages=
links=()
for aar in "$T"/aar/main/*.aar; do
    name=$(basename "$aar" .aar)
    unpack "$aar" "$T/classes"
    x=$T/aar/x/$name
    # Debian's framework-res is API 29: the API-31 resource folders can't be linked against it.
    rm -rf "$x"/res/*-v31
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml")
    if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
        aapt2 compile --dir "$x/res" -o "$T/flat/$name.zip"
        links+=(-R "$T/flat/$name.zip")
    fi
done
aapt2 compile --dir "$CAP/res" -o "$T/flat/capacitor.zip"
aapt2 compile --dir src/main/res -o "$T/flat/app.zip"
rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources/r"
aapt2 link -o "$T/app.ap_" -I /usr/share/android-framework-res/framework-res.apk \
    --manifest src/main/AndroidManifest.xml --auto-add-overlay -A "$CAP/assets" \
    --java "$T/generated-sources/r" --custom-package com.getcapacitor.android \
    --extra-packages "${packages#:}" \
    "${links[@]}" -R "$T/flat/capacitor.zip" -R "$T/flat/app.zip"
