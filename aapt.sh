#!/usr/bin/env bash
# Build step (called by pom.xml in generate-sources): unpacks every AAR, puts its classes on the class path,
# and makes R for the app and each library with Debian's aapt v1 (the app's res first, so it wins).
set -e
framework=$1
cd target
rm -rf aar && mkdir -p aar classes generated-sources/r
res=() packages=()
for f in aars/*.aar; do
    n=aar/$(basename "$f" .aar)
    mkdir -p "$n" && unzip -qo "$f" -d "$n"
    for j in "$n"/classes.jar "$n"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d classes -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA'
    done
    [ -d "$n/res" ] && res+=(-S "$n/res")
    packages+=("$(grep -o 'package="[^"]*"' "$n/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
# aapt v1 knows neither <id name="x"/> nor a format on an android: attribute
find aar -path '*/res/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -I "$framework" \
    -J generated-sources/r -F resources.ap_ -S ../src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
