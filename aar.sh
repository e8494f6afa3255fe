#!/usr/bin/env bash
# Run by Maven in generate-sources, after copy-dependencies put the AARs under target/aar/{main,test}.
# Maven cannot open an AAR, so this unpacks each one's classes.jar into target/classes (main) or
# target/test-classes (test-only), and runs Debian's aapt over the app's and the AARs' resources:
# R classes for the libraries into target/generated-sources/r, and target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
t=target
gen=$t/generated-sources/r
rm -rf "$t/aar-x" "$gen"
mkdir -p "$t/classes" "$t/test-classes" "$gen"
res=()
pkgs=()
for scope in main test; do
    classes=$t/classes
    [ "$scope" = test ] && classes=$t/test-classes
    for aar in "$t/aar/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        out=$t/aar-x/$(basename "$aar" .aar)
        mkdir -p "$out"
        unzip -q -o "$aar" -d "$out"
        [ -f "$out/classes.jar" ] && unzip -q -o "$out/classes.jar" -d "$classes" -x 'META-INF/*'
        [ "$scope" = main ] || continue
        if [ -d "$out/res" ]; then
            # aapt 1 (API 29) knows neither <id name=".."/> nor android:lStar (API 31).
            find "$out/res" -path '*/values*' -name '*.xml' -exec sed -i \
                -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
                -e '/<attr name="android:lStar"/d' {} +
            res+=(-S "$out/res")
        fi
        if [ -s "$out/R.txt" ]; then
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
first=${pkgs[0]}
extra=$(IFS=:; echo "${pkgs[*]:1}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" --custom-package "$first" --extra-packages "$extra" \
    -F "$t/resources.ap_"
