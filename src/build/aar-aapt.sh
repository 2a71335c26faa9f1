#!/usr/bin/env bash
# Run by maven-antrun-plugin in generate-sources:
#   aar-aapt.sh <basedir> <build dir> <app package> <jetifier classpath> [more R packages, colon-separated]
# 1. unpacks every AAR that dependency:build-classpath listed (Maven's classpath order) into
#    target/aar/<name>/, jetifying those that still use android.support.*, and merges each
#    classes.jar (+ libs/*.jar) into target/classes;
# 2. compiles src/main/res + every AAR's res/ with aapt v1 into target/android/resources.ap_ and writes
#    R.java for the app package and every library package with resources to target/generated-sources/r;
# 3. writes Robolectric's com/android/tools/test_config.properties into target/test-classes.
# Env: AAPT_EXTRA (extra aapt flags, e.g. --non-constant-id), R_ALIAS=1 (tiny library R classes, below).
set -euo pipefail
BASE=$1 OUT=$2 PKG=$3 JETIFIER_CP=$4 APP_PKGS=${5:-}
FRAMEWORK=${ANDROID_FRAMEWORK_APK:-/usr/share/android-framework-res/framework-res.apk}
AAR_DIR=$OUT/aar GEN=$OUT/generated-sources/r RES_OUT=$OUT/android CLASSES=$OUT/classes
TEST_CONFIG=$OUT/test-classes/com/android/tools/test_config.properties
mkdir -p "$AAR_DIR" "$CLASSES" "$RES_OUT"

# Up to date? (same AAR list and flags, nothing newer under res/, assets/, the manifest or src/build/)
STAMP=$RES_OUT/.inputs sig="$(cat "$OUT/aars.txt") ${AAPT_EXTRA:-} ${R_ALIAS:-0}"
if [ -f "$STAMP" ] && [ "$(cat "$STAMP")" = "$sig" ] && [ -f "$CLASSES/.aar-classes" ] && [ -f "$TEST_CONFIG" ] &&
   [ -z "$(find "$BASE"/src/main/res "$BASE"/src/main/assets "$BASE"/src/main/AndroidManifest.xml "$BASE"/src/build \
           -newer "$STAMP" -print -quit 2>/dev/null)" ]; then
  echo "Android resources and AAR classes are up to date"; exit 0
fi
rm -f "$STAMP"
[ -f "$CLASSES/.aar-classes" ] || rm -f "$AAR_DIR"/*/.unpacked   # target/classes was cleaned

# 1. Unpack; jetify (Gradle's android.enableJetifier) the AARs that reference android.support.*
IFS=: read -r -a aars < "$OUT/aars.txt" || true
dirs=() jet=()
for aar in "${aars[@]}"; do
  [ -n "$aar" ] || continue
  d=$AAR_DIR/$(basename "$aar" .aar)
  dirs+=("$d")
  [ -f "$d/.unpacked" ] && [ "$d/.unpacked" -nt "$aar" ] && continue
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  if { [ -f "$d/classes.jar" ] && unzip -p "$d/classes.jar" | grep -ac 'android/support/' >/dev/null; } ||
     { [ -d "$d/res" ] && grep -rq 'android\.support\.' "$d/res"; }; then
    jet+=("$aar" "$d.jetified.aar")
  fi
done
if [ ${#jet[@]} -gt 0 ]; then
  java -cp "$JETIFIER_CP" "$BASE/src/build/Jetify.java" "${jet[@]}"
  for ((i = 1; i < ${#jet[@]}; i += 2)); do
    d=${jet[$i]%.jetified.aar}
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "${jet[$i]}" -d "$d" && rm "${jet[$i]}"
  done
fi

res_args=() pkgs=() assets=()
for d in "${dirs[@]}"; do
  if [ ! -f "$d/.unpacked" ]; then
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      unzip -qo "$j" -x 'META-INF/MANIFEST.MF' -d "$CLASSES" 2>/dev/null || [ $? -eq 11 ]  # 11: nothing to exclude
    done
    # aapt v1 vs AAPT2-era resources: <id name=".."/> -> <item type="id" name=".."/>; no format="" on
    # android: attrs inside declare-styleable (aapt v1 takes it for a redefinition); no forward "@id/x"
    # references in layouts (aapt v1 needs "@+id/x" there)
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
      find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    fi
    touch "$d/.unpacked"
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
  [ -d "$d/assets" ] && assets+=("$d/assets")
done
touch "$CLASSES/.aar-classes"

# 2. App resources. aapt v1 knows no 'navigation' type: compile res/navigation*/ as xml, alias R.navigation
#    below; and it cannot forward-reference ids: make every "@id/" an "@+id/".
APP_RES=$RES_OUT/app-res
rm -rf "$APP_RES" && cp -r "$BASE/src/main/res" "$APP_RES"
navs=""
for n in "$APP_RES"/navigation*; do
  [ -d "$n" ] || continue
  navs="$navs $(cd "$n" && ls *.xml | sed 's/\.xml$//')"
  x=$APP_RES/xml${n##*/navigation}; mkdir -p "$x" && mv "$n"/* "$x"/ && rmdir "$n"
done
find "$APP_RES" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#@navigation/#@xml/#g' -e 's#"@id/#"@+id/#g' {} +

ASSETS=$RES_OUT/assets
rm -rf "$ASSETS" && mkdir -p "$ASSETS"
for a in "${assets[@]}" "$BASE/src/main/assets"; do [ -d "$a" ] && cp -r "$a"/. "$ASSETS"/; done

# -S order = precedence: the app first, then the AARs in Maven order (a library before its dependencies);
# --auto-add-overlay is required: every -S after the first is an overlay.
extra=$(printf '%s\n' "${pkgs[@]}" ${APP_PKGS//:/ } | grep -vx "$PKG" | sort -u | paste -sd: -)
rm -rf "$GEN" && mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay ${AAPT_EXTRA:-} \
  -M "$BASE/src/main/AndroidManifest.xml" -I "$FRAMEWORK" \
  -S "$APP_RES" "${res_args[@]}" -A "$ASSETS" \
  -J "$GEN" $([ "${R_ALIAS:-0}" = 1 ] || echo --extra-packages "$extra") \
  -F "$RES_OUT/resources.ap_"

APP_R=$GEN/${PKG//.//}/R.java
R_FILES=$([ "${R_ALIAS:-0}" = 1 ] && echo "$APP_R" || find "$GEN" -name R.java)
[ -z "$navs" ] || for r in $R_FILES; do
  awk -v names="$navs" '
    BEGIN { n = split(names, a, " "); for (i = 1; i <= n; i++) want[a[i]] = 1 }
    { lines[NR] = $0 }
    /class xml *\{/ { inxml = 1 } inxml && /^ *\}/ { inxml = 0 }
    inxml && match($0, /public static (final )?int [A-Za-z0-9_]+=[^;]+;/) {
      decl = substr($0, RSTART, RLENGTH); name = decl; sub(/=.*/, "", name); sub(/.* /, "", name)
      if (name in want) v[name] = decl
    }
    END {
      last = NR; while (lines[last] !~ /^\}/) last--
      for (i = 1; i < last; i++) print lines[i]
      print "    public static final class navigation {"
      for (k in v) print "        " v[k]
      print "    }"
      for (i = last; i <= NR; i++) print lines[i]
    }' "$r" > "$r.tmp" && mv "$r.tmp" "$r"
done

# R_ALIAS=1: instead of a full copy of R per library (--extra-packages), each library R is a set of empty
# subclasses of the app's R inner classes: the JVM resolves getstatic through superclasses. Saves ~10 s of javac.
if [ "${R_ALIAS:-0}" = 1 ]; then
  sed -i 's/public static final class \([a-z]*\) {/public static class \1 {/' "$APP_R"
  types=$(sed -n 's/.*public static class \([a-z]*\) {.*/\1/p' "$APP_R")
  for p in ${extra//:/ }; do
    mkdir -p "$GEN/${p//.//}"
    { echo "package $p;"; echo "public final class R {"
      for t in $types; do echo "    public static final class $t extends $PKG.R.$t {}"; done; echo "}"; } > "$GEN/${p//.//}/R.java"
  done
fi

# 3. Robolectric 4.18.1 (DefaultManifestFactory) reads exactly these three keys.
mkdir -p "$(dirname "$TEST_CONFIG")"
cat > "$TEST_CONFIG" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$RES_OUT/resources.ap_
android_custom_package=$PKG
PROPS
printf '%s' "$sig" > "$STAMP"
