#!/usr/bin/env bash
# Runs in generate-sources (exec-maven-plugin), after maven-dependency-plugin:copy-dependencies has copied
# every AAR file into target/aar-files/main (compile scope) and target/aar-files/test (test-only scope).
#  0. unzips each AAR into target/aar/<file>/ resp. target/aar-test/<file>/
#  1. unzips each AAR's classes.jar (and libs/*.jar) into target/classes (main) or target/test-classes (test)
#  2. runs aapt (1, API 29) over app res + every AAR res -> R.java (app package + every library package
#     whose classes reference <pkg>.R) and a binary resources apk
#  3. writes com/android/tools/test_config.properties for Robolectric (binary resources mode)
set -euo pipefail
BASEDIR="${1:?basedir}"
APP_PKG="${2:?app package}"
EXTRA_R_PACKAGES="${3:-}"   # colon/space separated: more packages that get an R class (e.g. in-tree library modules)
FRAMEWORK_RES="${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
T="${4:-$BASEDIR/target}"
GEN="$T/generated-sources/r"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$GEN" "$T/aar" "$T/aar-test"

NEW_RES=()
# 0. unzip AARs (only when the .aar is newer than the unpacked dir)
for kind in main test; do
  out="$T/aar"; [ "$kind" = test ] && out="$T/aar-test"
  for f in "$T/aar-files/$kind"/*.aar; do
    [ -f "$f" ] || continue
    d="$out/$(basename "$f" .aar)"
    if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
      [ -d "$d/res" ] && NEW_RES+=("$d/res")
    fi
  done
done
# drop unpacked AARs that are no longer dependencies (their classes in target/classes stay until `mvn clean`)
for kind in main test; do
  out="$T/aar"; [ "$kind" = test ] && out="$T/aar-test"
  for d in "$out"/*/; do [ -d "$d" ] && [ ! -f "$T/aar-files/$kind/$(basename "$d").aar" ] && rm -rf "$d"; done
done
# make the fresh AAR res acceptable to aapt 1 / framework-res 29 (see FixAarRes.java)
if [ ${#NEW_RES[@]} -gt 0 ] && [ -z "${AAPT_NO_FIX:-}" ]; then   # AAPT_NO_FIX=1: diagnose raw AAR res
  ATTRS="$T/android-attrs.txt"
  [ -s "$ATTRS" ] || aapt dump resources "$FRAMEWORK_RES" | grep -oE 'spec resource 0x0101[0-9a-f]{4} android:attr/[A-Za-z0-9_]+' \
      | sed 's/.*attr\///' | sort -u > "$ATTRS"
  java "$(dirname "$0")/FixAarRes.java" "$ATTRS" "$T/aapt-compat-res" "${NEW_RES[@]}"
fi

# 1. AAR classes
for kind in aar aar-test; do
  dest="$T/classes"; [ "$kind" = aar-test ] && dest="$T/test-classes"
  for d in "$T/$kind"/*/; do
    [ -d "$d" ] || continue
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$dest" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 2>/dev/null || true
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$dest" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 2>/dev/null || true; done
  done
done

# 2. aapt: app res first (highest priority), then each AAR's res
RES_ARGS=(-S "$BASEDIR/src/main/res")
[ -d "$T/aapt-compat-res" ] && RES_ARGS+=(-S "$T/aapt-compat-res")
EXTRA=()
for d in "$T/aar"/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES_ARGS+=(-S "$d/res")
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] || continue
  # only packages whose classes use their R class need one
  n=0; [ -f "$d/classes.jar" ] && n=$(unzip -p "$d/classes.jar" 2>/dev/null | grep -ac "${pkg//./\/}/R\\$" || true)
  [ "${n:-0}" -gt 0 ] && EXTRA+=("$pkg")
done
for p in ${EXTRA_R_PACKAGES//:/ }; do EXTRA+=("$p"); done
EXTRA_JOINED=$(printf '%s\n' "${EXTRA[@]}" | sort -u | grep -vx "$APP_PKG" | paste -sd: -)
# assets: every AAR's (e.g. libphonenumber's metadata), then the app's, which win
ASSETS="$T/merged-assets"; rm -rf "$ASSETS"; mkdir -p "$ASSETS"
for d in "$T/aar"/*/assets "$BASEDIR/src/main/assets"; do [ -d "$d" ] && cp -r "$d/." "$ASSETS/"; done
rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay ${AAPT_FLAGS:-} \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  "${RES_ARGS[@]}" -A "$ASSETS" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" -F "$T/resources.ap_" \
  ${EXTRA_JOINED:+--extra-packages "$EXTRA_JOINED"}

# placeholder attrs (see FixAarRes.java) get their framework names back: Foo_android_lStar__api30plus -> Foo_android_lStar
find "$GEN" -name R.java -exec sed -i 's/_android_\([A-Za-z0-9_]*\)__api30plus\b/_android_\1/g' {} +

# 3. Robolectric binary-resources config
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASEDIR/src/main/AndroidManifest.xml
android_merged_assets=$ASSETS
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "aapt-prepare: $(ls "$T/aar" | wc -l) main AARs, $(ls "$T/aar-test" | wc -l) test AARs, R packages: $APP_PKG:$EXTRA_JOINED"
