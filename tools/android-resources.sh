#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources) after copy-dependencies has put every AAR in
#   target/aar-files/main (compile/runtime) and target/aar-files/test (all scopes).
# 1. unzips each AAR and explodes its classes into target/classes (test-only AARs: target/test-aar-classes),
# 2. runs Debian's aapt once: R for the app and every library package, plus target/android/resources.ap_,
# 3. writes Robolectric's com/android/tools/test_config.properties.
set -euo pipefail

BASEDIR=${1:?basedir}
BUILD=${2:?build dir}
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST="$BASEDIR/src/main/AndroidManifest.xml"
APP_RES="$BASEDIR/src/main/res"
APP_ASSETS="$BASEDIR/src/main/assets"

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

unpack() { # unpack <dir with .aar files> <dest root> [dir whose .aar files to skip]
  local src=$1 dest=$2 skip=${3:-}
  rm -rf "$dest"; mkdir -p "$dest"
  [ -d "$src" ] || return 0
  for f in "$src"/*.aar; do
    [ -f "$f" ] || continue
    [ -n "$skip" ] && [ -f "$skip/$(basename "$f")" ] && continue
    local d="$dest/$(basename "$f" .aar)"
    mkdir -p "$d" && (cd "$d" && jar xf "$f")
  done
}
unpack "$BUILD/aar-files/main" "$BUILD/aars"
unpack "$BUILD/aar-files/test" "$BUILD/test-aars" "$BUILD/aar-files/main"

explode() { # explode <aar dir root> <dest classes dir>
  local root=$1 dest=$2
  mkdir -p "$dest"
  for aar in "$root"/*/; do
    [ -d "$aar" ] || continue
    for j in "$aar"classes.jar "$aar"libs/*.jar; do
      [ -f "$j" ] || continue
      (cd "$dest" && jar xf "$j")
    done
  done
  rm -rf "$dest/META-INF/MANIFEST.MF"
}
explode "$BUILD/aars" "$BUILD/classes"
explode "$BUILD/test-aars" "$BUILD/test-aar-classes"

# app res first (left-most -S wins), then the libraries in file-name order
RES_ARGS=(-S "$APP_RES")
PKGS=()
for aar in "$BUILD"/aars/*/; do
  [ -f "$aar/AndroidManifest.xml" ] || continue
  [ -d "$aar/res" ] && RES_ARGS+=(-S "$aar/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n1)
  [ -n "$p" ] && PKGS+=("$p")
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

GEN="$BUILD/generated-sources/r"
OUT="$BUILD/android"
rm -rf "$GEN"; mkdir -p "$GEN" "$OUT"
ASSET_ARGS=()
[ -d "$APP_ASSETS" ] && ASSET_ARGS=(-A "$APP_ASSETS")

"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" ${EXTRA:+--extra-packages "$EXTRA"} \
  -F "$OUT/resources.ap_"

CFG="$BUILD/generated-test-resources/robolectric/com/android/tools"
mkdir -p "$CFG"
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -n1)
cat > "$CFG/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_merged_resources=$APP_RES
android_merged_assets=$APP_ASSETS
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "aapt: R for $APP_PKG + $(echo "$EXTRA" | tr ':' '\n' | grep -c .) library packages"
