#!/usr/bin/env bash
# Android steps of the Maven build: unpacks the AARs onto the class path, links the resources with
# Debian's aapt into R classes and a resource APK that Robolectric loads, writes BuildConfig, and
# builds the native stand-in library (stubs/native).
set -euo pipefail
B="$1"; API_OVERRIDE="${2:-}"; CONFIG_KEY="${3:-}"
cd "$(dirname "$0")/.."
FW=/usr/share/android-framework-res/framework-res.apk
GEN="$B/generated-sources/android"
mkdir -p "$B/classes" "$B/test-classes/com/android/tools" "$GEN" "$B/native" "$B/aar-res"

# Each AAR's classes.jar and libs/*.jar are unpacked into the class directories (main or test),
# its res/ kept for linking, its package noted for its R class.
unpack() { # aar dest
    local aar="$1" dest="$2" name tmp
    name=$(basename "$aar" .aar); tmp="$B/aar-x/$name"
    [ -e "$tmp/.done" ] && return 0
    rm -rf "$tmp"; mkdir -p "$tmp"; unzip -q -o "$aar" -d "$tmp"
    for j in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
        [ -f "$j" ] && unzip -qq -o "$j" -d "$dest" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/versions/*' 2>/dev/null
    done
    touch "$tmp/.done"
}
for a in "$B"/aars/main/*.aar; do unpack "$a" "$B/classes"; done
for a in "$B"/aars/all/*.aar; do
    [ -e "$B/aars/main/$(basename "$a")" ] || unpack "$a" "$B/test-classes"
done

# Library resources, with what API-29 aapt does not know rewritten or dropped: folders for API 30+ (but
# layouts: Glance's S+/T+ layouts, which Glance names on API 31+, use only attributes API 29 knows),
# lStar items, <macro> (inlined), formats on android: attrs, <id/> tags; layout ids are declared up front.
RES=(-S src/main/res -S stubs/vkid/res); PKGS=com.vk.id.captcha
for a in "$B"/aars/main/*.aar; do
    name=$(basename "$a" .aar); x="$B/aar-x/$name"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && PKGS="$PKGS:$pkg"
    [ -d "$x/res" ] || continue
    r="$B/aar-res/$name"
    if [ ! -e "$r.done2" ]; then
        rm -rf "$r"; cp -r "$x/res" "$r"
        find "$r" -maxdepth 1 -name '*-v3[0-9]*' ! -name 'layout-*' -exec rm -rf {} +
        python3 - "$r" <<'PY'
import os, re, sys
root = sys.argv[1]; files = []
for d, _, fs in os.walk(root):
    files += [os.path.join(d, f) for f in fs if f.endswith(".xml")]
text = {f: open(f, encoding="utf-8").read() for f in files}
macros = dict(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', "".join(text.values())))
ids = set()
for f, t in text.items():
    ids.update(re.findall(r'@\+id/([A-Za-z0-9_]+)', t))
    t = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", t)
    for _ in range(3):
        t = re.sub(r'@macro/([A-Za-z0-9_]+)', lambda m: macros[m.group(1)], t)
    t = re.sub(r'.*android:lStar.*\n', "", t)
    t = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', t)
    t = re.sub(r'<attr format="[^"]*" name="android:', '<attr name="android:', t)
    t = re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', t)
    open(f, "w", encoding="utf-8").write(t)
os.makedirs(os.path.join(root, "values"), exist_ok=True)
with open(os.path.join(root, "values", "zz_layout_ids.xml"), "w") as o:
    o.write("<resources>" + "".join('<item type="id" name="%s"/>' % i for i in sorted(ids)) + "</resources>\n")
PY
        touch "$r.done2"
    fi
    RES+=(-S "$r")
done
aapt package -f -m --auto-add-overlay --non-constant-id --extra-packages "$PKGS" \
    -M src/main/AndroidManifest.xml "${RES[@]}" -I "$FW" -J "$GEN" -F "$B/resources.ap_"

cat > "$GEN/com/soltanex/BuildConfig.java" <<JAVA
package com.soltanex;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.soltanex";
    public static final boolean ENABLE_AUTO_UPDATE = true;
    public static final boolean INTERNAL_DIAGNOSTICS = false;
    /** Base URL that every API dial goes to instead of the tenant's hosts; empty: as the code names them. */
    public static final String API_OVERRIDE = "$API_OVERRIDE";
    /** Passphrase of the server config's cipher, shared with the API server (stubs/server). */
    public static final String CONFIG_KEY = "$CONFIG_KEY";
}
JAVA

cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$B/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.soltanex
PROPS

JH="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
if [ ! -e "$B/native/libgojni.so" ] || [ stubs/native/gojni.c -nt "$B/native/libgojni.so" ]; then
    gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o "$B/native/libgojni.so" stubs/native/gojni.c
fi
