#!/usr/bin/env bash
# Build step (generate-sources): puts the AARs' classes on the class path, compiles the app's
# resources with every AAR's resources through Debian's aapt and checks R.java's committed ids.
set -euo pipefail
base=$1 target=$2
pkg_dir=com/ixrotra/actionmoments
work=$target/android
rm -rf "$work"
mkdir -p "$work/res" "$work/gen" "$target/classes" "$target/test-classes"

extract_classes() { # aar, destination
  local tmp; tmp=$(mktemp -d)
  unzip -q -o "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    # META-INF stays: Kotlin finds the libraries' top-level functions through its .kotlin_module files.
    if [ -f "$jar" ]; then unzip -qq -o "$jar" -d "$2"; fi
  done
  rm -rf "$tmp"
}

res_args=() packages=()
for aar in "$target"/aars/*.aar; do
  extract_classes "$aar" "$target/classes"
  name=$(basename "$aar" .aar)
  dir=$work/aar/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" 'res/*' 'AndroidManifest.xml' 'R.txt' -d "$dir" 2>/dev/null || true
  if [ -d "$dir/res" ]; then
    # aapt1 knows neither aapt2's <id name=".."/> nor the API 31 attribute android:lStar.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
for aar in "$target"/aars-test/*.aar; do
  [ -f "$target/aars/$(basename "$aar")" ] || extract_classes "$aar" "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$base/src/main/res" "${res_args[@]}" \
  --extra-packages "$extra" \
  -J "$work/gen" -F "$work/resources.ap_"

# The committed R.java keeps its ids: every id aapt gave the app's resources must match it.
python3 - "$work/gen/$pkg_dir/R.java" "$base/src/main/java/$pkg_dir/R.java" <<'PY'
import re, sys
def ids(path):
    out, cls = {}, None
    for line in open(path):
        m = re.search(r'class (\w+)\s*\{', line)
        if m: cls = m.group(1)
        m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);', line)
        if m and cls: out[(cls, m.group(1))] = int(m.group(2), 0)
    return out
gen, committed = ids(sys.argv[1]), ids(sys.argv[2])
bad = [f"{c}.{n}: R.java {v}, aapt {gen.get((c, n))}" for (c, n), v in committed.items() if gen.get((c, n)) != v]
if bad:
    sys.exit("R.java ids differ from the resources:\n" + "\n".join(bad))
PY
rm -f "$work/gen/$pkg_dir/R.java"

