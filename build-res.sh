#!/bin/bash
# Called by the Maven build (generate-sources): unpacks the libraries' AARs, puts their classes into
# the app's class folder, and has Debian's aapt make R (for the app and each library package) and
# the resource table that Robolectric reads.
# Arguments: AAR folder, class folder, framework-res.apk, R source folder, resource table file.
set -e
aars=$1 classes=$2 framework=$3 rdir=$4 apk=$5
mkdir -p "$classes" "$rdir"
res=() pkgs=()
for f in "$aars"/*.aar; do
    d=${f%.aar}
    if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
        rm -rf "$d"; mkdir -p "$d"
        (cd "$d" && jar xf "$f")
        (cd "$classes" && jar xf "$d/classes.jar" && for j in "$d"/libs/*.jar; do [ -f "$j" ] && jar xf "$j"; done; rm -rf META-INF)
    fi
    [ -d "$d/res" ] && res+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -A src/main/assets -I "$framework" \
    --extra-packages "$extra" -J "$rdir" -F "$apk"
# The sources hold their own com.zalbemex.Manifest (the C2D_MESSAGE permission name).
rm -f "$rdir/com/zalbemex/Manifest.java"
