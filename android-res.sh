#!/bin/sh
# generate-sources: unpacks the AARs into target/classes, runs aapt (R.java, resources.ap_), writes test_config.properties
set -eu
APP_PKG=cz.brarivel.application
EXTRA_PKGS=cz.jalmevel.cityguide:cz.jalmevel.et_kutils
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk   # API 29

command -v aapt >/dev/null && [ -f $FRAMEWORK ] ||
  { echo "need Debian's aapt: apt-get install -y aapt android-framework-res" >&2; exit 1; }
B=$(pwd)
mkdir -p "${1:-target}"; T=$(cd "${1:-target}" && pwd)
GEN=$T/generated-sources/r
ASSETS=$B/src/main/assets; [ -d "$ASSETS" ] || { ASSETS=$T/assets; mkdir -p "$ASSETS"; }
mkdir -p "$T/classes" "$T/test-classes/com/android/tools"

res="-S $B/src/main/res"
pkgs=$EXTRA_PKGS
for a in "$T"/aars/*.aar; do
  [ -f "$a" ] || continue
  d=${a%.aar}
  if [ ! -d "$d" ]; then
    mkdir -p "$d"; (cd "$d" && jar xf "$a")
    # aapt (v1) rejects <id name="x"/> and a format on an android: attr in a styleable
    for v in "$d"/res/values*/*.xml; do
      [ -f "$v" ] && sed -i -e 's|<id name=|<item type="id" name=|g; s|</id>|</item>|g' \
        -e 's|<attr format="[^"]*" name="\(android:[^"]*\)"|<attr name="\1"|g' \
        -e 's|<attr name="\(android:[^"]*\)" format="[^"]*"|<attr name="\1"|g' "$v"
    done
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && (cd "$T/classes" && jar xf "$j")
    done
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res="$res -S $d/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    case ":$pkgs:" in *":$p:"*) ;; *) pkgs="$pkgs:$p" ;; esac
  fi
done

rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" $res \
  -A "$ASSETS" -I $FRAMEWORK -J "$GEN" --extra-packages "$pkgs" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOP
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$ASSETS
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
EOP
