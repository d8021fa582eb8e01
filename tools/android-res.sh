#!/usr/bin/env bash
# Android resource step, run by Maven (maven-antrun-plugin, phase generate-sources) after
# maven-dependency-plugin has copied every AAR dependency (transitive ones included) into
#   target/aar/main/<groupId>.<artifactId>-<version>.aar   (compile/runtime scope: part of the app)
#   target/aar/test/<groupId>.<artifactId>-<version>.aar   (test scope only, e.g. androidx.test:monitor)
# It
#   0. jetifies the AARs that are not AndroidX themselves (support library -> AndroidX, as Gradle's
#      android.enableJetifier does), then unzips each AAR into a folder of the same name;
#   1. puts each AAR's classes.jar (and libs/*.jar) on the class path by unpacking it into
#      target/classes (main AARs) or target/test-classes (test-only AARs);
#   2. runs Debian's aapt once over the app's res/ plus every main AAR's res/ (as overlays)
#      against framework-res.apk, writing R.java for the app package and for every AAR package
#      (--extra-packages) and the binary resource APK that Robolectric loads (assets included),
#      writes BuildConfig.java, and compiles these straight into target/classes (like AGP's
#      R.jar: kotlinc then sees R as classes, not as Java sources);
#   3. writes com/android/tools/test_config.properties into target/test-classes, which tells
#      Robolectric (binary resources mode) where the APK and the manifest are.
set -euo pipefail

BASEDIR=$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)
TARGET=$1 APP_PACKAGE=$2 JDK=$3 JETIFIER_CP=$4 STUB_PACKAGES=${5:-}   # see the antrun execution in pom.xml
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_RES=$BASEDIR/src/main/res
STUB_RES=$BASEDIR/stubs/res   # resources of the SDK stand-ins (R for $STUB_PACKAGES)
APP_ASSETS=$BASEDIR/src/main/assets

AAR_MAIN=$TARGET/aar/main
AAR_TEST=$TARGET/aar/test
GEN=$TARGET/generated-sources/r
OUT=$TARGET/android
APK=$OUT/resources.ap_

command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES not found: apt-get install android-framework-res" >&2; exit 1; }

mkdir -p "$TARGET/classes" "$TARGET/test-classes/com/android/tools" "$OUT"
rm -rf "$GEN"; mkdir -p "$GEN"

# package="..." of an AAR's AndroidManifest.xml (the package its R class lives in)
manifest_package() {
  tr '\n' ' ' < "$1" | sed -n 's/.*<manifest[^>]*[[:space:]]package="\([^"]*\)".*/\1/p'
}

# Kotlin 1.7 can't read .kotlin_module files written by Kotlin 1.9+ (it fails the whole compile)
kotlin_module_too_new() { # <file>: int32 count, then int32 major, minor, patch (big endian)
  [ "$(head -c 12 "$1" | od -An -tu1 | awk '{print $8 * 1000 + $12}')" -ge 1009 ]
}

# 1. classes of the AARs onto the class path
unpack_classes() { # <aar dir> <destination>
  local aar=$1 dest=$2 jar m
  for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qo "$jar" -d "$dest"
  done
  rm -f "$dest/META-INF/MANIFEST.MF"
  for m in "$dest"/META-INF/*.kotlin_module; do
    if kotlin_module_too_new "$m"; then rm -f "$m"; fi
  done
}

shopt -s nullglob
# 0. jetify: every AAR whose group is not AndroidX / material (file names are <groupId>.<artifactId>-<version>.aar)
mappings=()
for f in "$AAR_MAIN"/*.aar; do
  case $(basename "$f") in androidx.*|com.google.android.material.*) continue ;; esac
  mv "$f" "$f.orig"
  mappings+=("$f.orig" "$f")
done
if [ ${#mappings[@]} -gt 0 ]; then
  "$JDK/bin/java" -cp "$JETIFIER_CP" "$BASEDIR/tools/Jetify.java" "${mappings[@]}"
  rm -f "$AAR_MAIN"/*.aar.orig
fi

# unzip the AARs (maven-dependency-plugin's unpack goals know no 'aar' archiver)
for f in "$AAR_MAIN"/*.aar "$AAR_TEST"/*.aar; do
  rm -rf "${f%.aar}"
  unzip -qo "$f" -d "${f%.aar}"
done

res_args=(-S "$APP_RES")
packages=()
if [ -d "$STUB_RES" ]; then res_args+=(-S "$STUB_RES"); packages+=(${STUB_PACKAGES//:/ }); fi
for f in "$AAR_MAIN"/*.aar; do
  aar=${f%.aar}
  unpack_classes "$aar" "$TARGET/classes"
  if [ -d "$aar/res" ]; then res_args+=(-S "$aar/res"); fi
  pkg=$(manifest_package "$aar/AndroidManifest.xml")
  if [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ]; then packages+=("$pkg"); fi
done
for f in "$AAR_TEST"/*.aar; do
  unpack_classes "${f%.aar}" "$TARGET/test-classes"
done

asset_args=()
if [ -d "$APP_ASSETS" ]; then asset_args=(-A "$APP_ASSETS"); fi

extra_packages=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

# 2. one aapt run: R.java for the app and every library package, plus the resource APK.
#    The app's res/ comes first and wins; the AARs' res/ are overlays (--auto-add-overlay).
aapt package -f -m \
  --auto-add-overlay --no-crunch \
  -M "$MANIFEST" \
  -I "$FRAMEWORK_RES" \
  "${res_args[@]}" "${asset_args[@]}" \
  -J "$GEN" \
  ${extra_packages:+--extra-packages "$extra_packages"} \
  -F "$APK"

# BuildConfig, as AGP generates it for a debug build
attr() { tr '\n' ' ' < "$MANIFEST" | sed -n "s/.*<manifest[^>]*[[:space:]]android:$1=\"\([^\"]*\)\".*/\1/p"; }
mkdir -p "$GEN/${APP_PACKAGE//.//}"
cat > "$GEN/${APP_PACKAGE//.//}/BuildConfig.java" <<EOF
package $APP_PACKAGE;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "$APP_PACKAGE";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = $(attr versionCode | grep . || echo 1);
  public static final String VERSION_NAME = "$(attr versionName)";
}
EOF

# compile R (and BuildConfig) straight into target/classes
find "$GEN" -name '*.java' | sed 's/.*/"&"/' > "$OUT/r-sources.txt"
"$JDK/bin/javac" -nowarn -encoding UTF-8 --release 8 -d "$TARGET/classes" @"$OUT/r-sources.txt"

# 3. Robolectric's build-system API (binary resources)
cp "$MANIFEST" "$OUT/AndroidManifest.xml"
{
  echo "android_merged_manifest=$OUT/AndroidManifest.xml"
  echo "android_resource_apk=$APK"
  if [ -d "$APP_ASSETS" ]; then echo "android_merged_assets=$APP_ASSETS"; fi
  echo "android_custom_package=$APP_PACKAGE"
} > "$TARGET/test-classes/com/android/tools/test_config.properties"

main_aars=("$AAR_MAIN"/*.aar); test_aars=("$AAR_TEST"/*.aar)
echo "android-res: ${#main_aars[@]} AARs, ${#test_aars[@]} test-only AARs, R for $APP_PACKAGE + ${#packages[@]} library packages, $APK"
