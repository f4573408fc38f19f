#!/usr/bin/env bash
# Build step run by Maven in the initialize phase (pom.xml): unpacks the AARs that Maven copied to
# target/aar-main and target/aar-test, puts their classes on the class paths, and compiles the app's
# resources together with the libraries' into target/widererp.apk with Debian's aapt. The
# libraries' R classes come out in target/generated-sources/r; the app's R is the committed R.java.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes" "$t/generated-sources/r"

res=()
packages=()
for kind in main test; do
    classes="$t/classes"
    [ "$kind" = test ] && classes="$t/test-classes"
    for aar in "$t/aar-$kind"/*.aar; do
        dir="$t/aar/$kind/$(basename "$aar" .aar)"
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
        if [ "$kind" = main ] && [ -d "$dir/res" ]; then
            # aapt v1 rejects the short <id name="x"/> form.
            find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's/<id name="([^"]+)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' {} +
            res+=(-S "$dir/res")
            packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" \
    -J "$t/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$t/widererp.apk"
rm "$t/generated-sources/r/com/aldanor/widererp/R.java"
