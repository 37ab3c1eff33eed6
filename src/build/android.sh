#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (their classes into target/classes), links the app's and
# their resources with Debian's aapt into target/resources.ap_, compiles the libraries' R classes, and tells
# Robolectric where the manifest, the resources and the assets are.
set -euo pipefail
cd "$(dirname "$0")/../.."
t=$PWD/target
res=()
packages=()
for aar in "$t"/aar/*.aar; do
    d=$t/unpacked/$(basename "$aar" .aar)
    rm -rf "$d" && mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
    [ -d "$d/res" ] || continue
    # Debian's aapt rejects <id name="x"/> in values.xml.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
rm -rf "$t/r"
mkdir -p "$t/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_" -J "$t/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's ids stay those of src/main/java/com/renvimex/app/R.java (res/values/public.xml pins them).
rm "$t/r/com/renvimex/app/R.java"
javac -nowarn -d "$t/classes" $(find "$t/r" -name R.java)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$PWD/src/main/assets
PROPERTIES
