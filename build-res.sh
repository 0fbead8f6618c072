#!/usr/bin/env bash
# Unpacks the AAR dependencies and compiles the app's resources with Debian's aapt (v1):
# R classes into target/generated-sources/r, resources.ap_ for Robolectric, AAR classes into target/classes.
set -euo pipefail
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
cd "$(dirname "$0")"
t=target
stamp=$t/resources.ap_
if [ -f "$stamp" ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml $t/aar -newer "$stamp" 2>/dev/null | head -1)" ]; then
  exit 0
fi
mkdir -p $t/classes $t/generated-sources/r $t/aar-x
args=() pkgs=()
for aar in $t/aar/*.aar; do
  name=$(basename "$aar" .aar)
  x=$t/aar-x/$name
  rm -rf "$x" && mkdir -p "$x" && unzip -q -o "$aar" -d "$x"
  # the stand-in FirebaseInstanceId (stubs/) replaces the real one, which needs Google's servers
  [ ! -f "$x/classes.jar" ] || unzip -q -o "$x/classes.jar" -d $t/classes -x 'META-INF/*' \
    'com/google/firebase/iid/FirebaseInstanceId.class' >/dev/null 2>&1 || true
  for j in "$x"/libs/*.jar; do [ ! -f "$j" ] || unzip -q -o "$j" -d $t/classes -x 'META-INF/*' >/dev/null 2>&1 || true; done
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    find "$x/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
    find "$x/res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    args+=(-S "$x/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
rm -rf $t/generated-sources/r && mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${args[@]}" \
  -I "$framework" -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$extra"
