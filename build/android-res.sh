#!/usr/bin/env bash
# Android resources for the Maven build, run by exec-maven-plugin in generate-sources:
# unpacks the AAR dependencies (their classes into target/classes, test-only ones into target/test-classes),
# merges their manifests into the app's and runs Debian's aapt once over every res folder, giving the R classes
# (target/generated-sources/r) and the resource APK that Robolectric loads (target/resources.ap_).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_PACKAGE=info.selfcare.northpointpeds
OWN_EXTRA_PACKAGES=(com.velvetro.acframework com.velvetro.ccframework)

rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x/main" "$T/aar-x/test" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

unpack_classes() { # jar destination
  unzip -qo "$1" -d "$2" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/versions/*' || true
}

res_dirs=()
extra=("${OWN_EXTRA_PACKAGES[@]}")
manifests=()
for kind in main test; do
  for aar in "$T/aars/$kind"/*.aar; do
    [ -f "$aar" ] || continue
    name=$(basename "$aar" .aar)
    # the test copy holds the main AARs too: only the test-only ones are unpacked from it
    [ "$kind" = test ] && [ -f "$T/aars/main/$name.aar" ] && continue
    out="$T/aar-x/$kind/$name"
    unzip -qo "$aar" -d "$out"
    dest="$T/classes"; [ "$kind" = test ] && dest="$T/test-classes"
    [ -f "$out/classes.jar" ] && unpack_classes "$out/classes.jar" "$dest"
    for j in "$out"/libs/*.jar; do [ -f "$j" ] && unpack_classes "$j" "$dest"; done
    [ "$kind" = test ] && continue
    if [ -d "$out/res" ]; then
      # aapt v1 knows only the long form of an id item
      find "$out/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      res_dirs+=(-S "$out/res")
    fi
    manifests+=("$out/AndroidManifest.xml")
    pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$out/AndroidManifest.xml" | head -1)
    if [ -n "$pkg" ] && [ -s "$out/R.txt" ] && [ ! -f "src/main/java/${pkg//.//}/R.java" ]; then
      extra+=("$pkg")
    fi
  done
done

python3 build/merge-manifests.py src/main/AndroidManifest.xml "$T/AndroidManifest.xml" "$APP_PACKAGE" "${manifests[@]}"

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra_list=$(printf '%s\n' "${extra[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$T/AndroidManifest.xml" -I "$FRAMEWORK" \
  -S src/main/res "${res_dirs[@]}" "${assets[@]}" \
  -J "$T/generated-sources/r" --extra-packages "$extra_list" \
  -F "$T/resources.ap_"
