#!/usr/bin/env bash
# Unpacks each AAR that Maven copied into the current folder (classes.jar, res/, manifest) and has
# Debian's aapt make R: the app's from src/main/res, and the R of each library package that has
# resources, with the same ids. Args: project dir, generated R folder, resource apk, framework-res.apk
set -euo pipefail
project=$1 gen=$2 apk=$3 framework=$4
libs=() packages=()
for a in *.aar; do
    n=${a%.aar}
    mkdir -p "$n"
    unzip -qo "$a" classes.jar 'res/*' AndroidManifest.xml -d "$n" || [ $? = 11 ]
    [ -d "$n/res" ] || continue
    # Debian's aapt knows <item type="id">, not the newer <id> tag.
    sed -i 's/<id name=/<item type="id" name=/' "$n"/res/values/values.xml 2>/dev/null || true
    libs+=(-S "$n/res")
    packages+=("$(grep -o 'package="[^"]*"' "$n/AndroidManifest.xml" | cut -d'"' -f2)")
done
mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$gen" -F "$apk" -M "$project/src/main/AndroidManifest.xml" \
    -S "$project/src/main/res" "${libs[@]}" --extra-packages "$extra" \
    -A "$project/src/main/assets" -I "$framework"
