#!/usr/bin/env bash
# Build step run by Maven at generate-sources (needs Debian's aapt, android-framework-res, unzip):
# unpacks each AAR dependency, puts its classes into target/classes, makes R.java for the app and
# every library with resources, the resources apk, and the config Robolectric reads.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target="$base/target"
mkdir -p "$target/aars" "$target/classes" "$target/test-classes/com/android/tools" "$target/tmp"

res_args=(-S "$base/src/main/res")
packages=()
IFS=":" read -ra aars < "$target/aars.txt" || true
for aar in "${aars[@]}"; do
    [ -n "$aar" ] || continue
    dir="$target/aars/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        if [ -d "$dir/res" ]; then
            # aapt 1 rejects these forms that later aapt versions accept.
            find "$dir/res" -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
                -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' \
                -e 's#"@id/#"@+id/#g' {} +
        fi
    fi
    if [ -f "$dir/classes.jar" ]; then
        unzip -qq -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null || true
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

extra=$(IFS=':'; echo "${packages[*]}")
[ -d "$base/src/main/assets" ] && res_args+=(-A "$base/src/main/assets")
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res_args[@]}" \
    -J "$target/generated-sources/r" \
    --extra-packages "$extra" \
    -F "$target/resources.ap_"
# The javadoc of the big R.java files only slows javac down.
find "$target/generated-sources/r" -name R.java -exec sed -i -e '/^ *\/\*\*/,/\*\//d' {} +

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=nz.org.minolin.quake
EOF
