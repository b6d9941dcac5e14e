#!/usr/bin/env bash
# Run by pom.xml (antrun, generate-sources) with the build directory as its argument.
# 1. Copies the three parts' sources into $T/src, leaving out the files named in build/excluded-sources.txt.
# 2. Unpacks the AARs that the dependency plugin copied: their classes.jar (and libs/*.jar) into $T/aar-jars.
# 3. Makes R with Debian's aapt over src/main/res and every main AAR's res (real 0x7f ids for all packages).
# 4. Writes Robolectric's test_config.properties (manifest, resources, package).
set -euo pipefail
T=$1
ROOT=$(pwd)

# 1. Sources
rm -rf "$T/src"
mkdir -p "$T/src"
excluded=$(mktemp)
sed -e 's/#.*//' -e 's/[[:space:]]*$//' -e '/^$/d' build/excluded-sources.txt | sort -u > "$excluded"
for part in 001_sdk 002_sdk 003_sdk; do
  (cd "$part/src/main/java" && find . -type f \( -name '*.kt' -o -name '*.java' \)) | sed 's|^\./||' | sort |
    while read -r f; do
      if ! grep -qxF "$part/src/main/java/$f" "$excluded"; then
        mkdir -p "$T/src/$part/$(dirname "$f")"
        cp "$part/src/main/java/$f" "$T/src/$part/$f"
      fi
    done
done
rm -f "$excluded"

# 2. AARs
for set in main test; do
  mkdir -p "$T/aar-jars/$set"
  for aar in "$T/aars/$set"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir="$T/aar/$name"
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
    fi
    [ -f "$dir/classes.jar" ] && cp -u "$dir/classes.jar" "$T/aar-jars/$set/$name.jar"
    for lib in "$dir"/libs/*.jar; do
      [ -e "$lib" ] && cp -u "$lib" "$T/aar-jars/$set/$name-$(basename "$lib")"
    done
  done
done

# 3. Resources and R
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-res" "$T/generated-sources/r"
mkdir -p "$T/aar-res" "$T/generated-sources/r"
resargs=()
packages=()
for aar in "$T/aars/main"/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$T/aar-res/$name"
    # aapt v1 links against API 29: newer AARs' <id name=".."/> and android:lStar need these forms.
    grep -rl '<id name=' "$T/aar-res/$name" | xargs -r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' || true
    grep -rl 'android:lStar' "$T/aar-res/$name" | xargs -r sed -i \
      -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' \
      -e 's|android:lStar=|android_lStar_unused=|g' \
      -e 's|<item name="android:lStar">|<item name="android_lStar">|g' || true
    resargs+=(-S "$T/aar-res/$name")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resargs[@]}" \
  -I "$FRAMEWORK" --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/resources.ap_"

# 4. Robolectric
mkdir -p "$T/generated-test-resources/com/android/tools"
cat > "$T/generated-test-resources/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=io.tormera.sdk
EOF
