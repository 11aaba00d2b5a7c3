#!/usr/bin/env bash
# Android resource step of the Maven build (no Gradle, no Android SDK), run by exec-maven-plugin.
#  1. unpacks every AAR that maven-dependency-plugin copied to target/aar/:
#     classes.jar + libs/*.jar -> target/classes (so they are on the compile and test class path),
#     res/ -> aapt overlays, assets/ -> aapt -A, AndroidManifest.xml package -> an R class.
#     The old support library (com.android.support, compiled against by PermissionUtils) gives
#     its classes only: its resources would clash with androidx's.
#  2. runs Debian's aapt (v1): R.java for the app package, the extra packages given as $3 and
#     every AAR package into target/generated-sources/r, and the resource APK target/resources.ap_
#  3. writes target/test-classes/com/android/tools/test_config.properties for Robolectric
# usage: aapt.sh <project.basedir> <project.build.directory> [extra.package[:other.package]]
set -euo pipefail
base=$1; out=$2; extra=${3:-}
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FRAMEWORK_RES" ]; then
  echo "aapt.sh: run: apt-get update && apt-get install -y aapt android-framework-res unzip" >&2
  exit 1
fi

gen=$out/generated-sources/r
rm -rf "$gen" "$out/aars"
mkdir -p "$gen" "$out/aars" "$out/classes"
args=(-S "$base/src/main/res")          # first -S wins: app resources override AAR resources
if [ -d "$base/src/main/assets" ]; then args+=(-A "$base/src/main/assets"); fi
pkgs=()
if [ -n "$extra" ]; then pkgs+=("$extra"); fi
naar=0
shopt -s nullglob
for aar in "$out"/aar/*.aar; do
  naar=$((naar + 1))
  dir=$out/aars/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out/classes"; fi
  done
  case $(basename "$aar") in com.android.support.*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 does not know aapt2's <id name="x"/>; Debian's framework-res (API 29) has no
    # android:lStar (API 31): declare a local attr android_lStar instead
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
    args+=(-S "$dir/res")
  fi
  if [ -d "$dir/assets" ]; then args+=(-A "$dir/assets"); fi
  if [ -s "$dir/R.txt" ] || [ ! -e "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
    if [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
  fi
done
rm -f "$out/classes/META-INF/MANIFEST.MF"
if [ ${#pkgs[@]} -gt 0 ]; then
  args+=(--extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)")
fi

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  -J "$gen" \
  -F "$out/resources.ap_" \
  "${args[@]}"

app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml" | head -n1)
mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=$app_pkg
PROPS
echo "aapt.sh: $naar AARs unpacked; R classes for $app_pkg and ${#pkgs[@]} more packages"
