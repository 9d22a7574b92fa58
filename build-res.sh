#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AndroidX aars that target/aars holds, puts their classes
# on the classpath, and compiles the app's and the aars' resources with Debian's aapt into
# target/fenix.apk (read by Robolectric) and the libraries' R classes (target/generated-sources/r).
set -euo pipefail
cd target
mkdir -p aar classes test-classes generated-sources/r
unzip -qo test-aars/*.aar classes.jar -d test-aars && unzip -qo test-aars/classes.jar -d test-classes
res=() packages=()
for aar in aars/*.aar; do
    dir=aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
    [ -d "$dir/res" ] || continue
    # aapt v1 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
    sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; s#<attr name="android:lStar"\s*/>#<attr format="float" name="android_lStar"/>#g' "$dir"/res/values*/*.xml
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J generated-sources/r -F fenix.apk
# The app's own R is src/main/java/com/calrevik/fenix/R.java, whose numbers res/values/public.xml pins.
rm generated-sources/r/com/calrevik/fenix/R.java
