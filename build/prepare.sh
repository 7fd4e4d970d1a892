#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the AARs' classes on the class path, links the resources with
# Debian's aapt into R.java and the .ap_ that Robolectric loads.
# Usage: prepare.sh BUILD_DIR ANDROID_ALL_JAR
set -euo pipefail
B=$1; ANDROID_ALL=$2
FW=/usr/share/android-framework-res/framework-res.apk
here=$(pwd)

# 1. AARs: unpack each, its classes (and libs/*.jar) into the class-path folder; redone when the list changes.
mkdir -p "$B/aars" "$B/classes"
hash=$(ls "$B/aar-files" | md5sum | cut -d' ' -f1)
if [ "$(cat "$B/classes/.aars" 2>/dev/null)" != "$hash" ]; then
  rm -rf "$B/aars" "$B/classes"; mkdir -p "$B/aars" "$B/classes"
  for f in "$B"/aar-files/*.aar; do
    d="$B/aars/$(basename "$f" .aar)"
    unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$B/classes"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$B/classes"; done
    [ -d "$d/res" ] && python3 build/aapt_fix.py "$d/res"
  done
  rm -f "$B/classes/META-INF/MANIFEST.MF"
  echo "$hash" > "$B/classes/.aars"
fi

# 2. Platform attributes newer than framework-res.apk (API 29), declared with their real ids in fw-ext.apk.
if [ ! -f "$B/fw-ext/fw-ext.apk" ]; then
  rm -rf "$B/fw-ext"; mkdir -p "$B/fw-ext/res/values"
  aapt dump resources "$FW" | sed -n 's/.*spec resource 0x[0-9a-f]* android:\^\?attr\(-private\)\?\/\([A-Za-z0-9_]*\):.*/\2/p' | sort -u > "$B/fw-ext/known"
  javap -cp "$ANDROID_ALL" -constants 'android.R$attr' \
    | sed -n 's/.*public static final int \([A-Za-z0-9_]*\) = \([0-9-]*\);/\1 \2/p' > "$B/fw-ext/all"
  python3 - "$B/fw-ext" <<'EOF'
import sys
d = sys.argv[1]
known = set(open(d + "/known").read().split())
pub, attrs = [], []
for line in open(d + "/all"):
    name, val = line.split()
    if name not in known:
        pub.append('<public type="attr" name="%s" id="0x%08x"/>' % (name, int(val) & 0xffffffff))
        attrs.append('<attr name="%s" format="reference|string|integer|boolean|color|float|dimension|fraction|enum|flags"/>' % name)
open(d + "/res/values/public.xml", "w").write("<resources>\n%s\n%s\n</resources>\n" % ("\n".join(attrs), "\n".join(pub)))
open(d + "/AndroidManifest.xml", "w").write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
EOF
  aapt package -f -x -M "$B/fw-ext/AndroidManifest.xml" -S "$B/fw-ext/res" -I "$FW" -F "$B/fw-ext/fw-ext.apk" 2>&1 | grep -v "entry count inconsistent" || true
fi

# 3. Resources: the app's res first, the AARs' as overlays; aapt v1 has no navigation type, so it goes to xml/.
rm -rf "$B/res-app" "$B/generated-sources/r" "$B/resources.ap_"; mkdir -p "$B/generated-sources/r"
cp -r src/main/res "$B/res-app"
if [ -d "$B/res-app/navigation" ]; then
  mkdir -p "$B/res-app/xml"; mv "$B"/res-app/navigation/* "$B/res-app/xml/"; rmdir "$B/res-app/navigation"
fi
python3 build/aapt_fix.py "$B/res-app" app
resargs=(); pkgs=()
for d in "$B"/aars/*/; do
  [ -d "$d/res" ] && resargs+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-crunch --no-version-vectors -M src/main/AndroidManifest.xml -S "$B/res-app" "${resargs[@]}" "${assets[@]}" \
  -I "$FW" -I "$B/fw-ext/fw-ext.apk" -J "$B/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$B/resources.ap_" 2>&1 | grep -v "entry count inconsistent\|is beyond type entryCount" > "$B/aapt.log" || true
[ -f "$B/resources.ap_" ] || { cat "$B/aapt.log" >&2; echo "aapt failed: $B/aapt.log" >&2; exit 1; }
python3 - "$B/generated-sources/r" <<'EOF'
import os, re, sys
for root, _, files in os.walk(sys.argv[1]):
    for f in files:
        p = os.path.join(root, f)
        s = re.sub(r"/\*.*?\*/\s*", "", open(p).read(), flags=re.S)
        if p.endswith("com/seldefen/haitiradios/R.java"):
            m = re.search(r"int nav_graph=(0x[0-9a-f]+);", s)
            if m:
                s = s.rstrip()[:-1] + "    public static final class navigation {\n        public static final int nav_graph=%s;\n    }\n}\n" % m.group(1)
        open(p, "w").write(s)
EOF

# 4. Robolectric's configuration, read from the test class path.
mkdir -p "$B/generated-test-resources/com/android/tools"
cat > "$B/generated-test-resources/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_resource_apk=$B/resources.ap_
android_custom_package=com.seldefen.haitiradios
EOF
