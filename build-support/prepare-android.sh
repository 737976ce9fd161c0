#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the AndroidX/coil AARs onto the class paths,
# compiles the resources with Debian's aapt, keeps the given R.java as the app's R (checking that each
# of its ids is in the compiled table), and writes Robolectric's test_config.properties.
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
app_pkg=com.almerex.rescue.technician
work=$target/aars
gen=$target/generated-sources/r
rgen=$target/aapt-r
mkdir -p "$work" "$target/classes" "$target/test-classes" "$gen"

main_list=$(tr ':' '\n' < "$target/aars-main.txt")
all_list=$(tr ':' '\n' < "$target/aars-all.txt")

unpack() { # aar, classes dir
  local aar=$1 out=$2 dir
  dir=$work/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -exec sed -i -e 's#<id name=#<item type="id" name=#g' -e '/android:lStar/d' {} +
    fi
  fi
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
  for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$out"; done
  return 0
}

res_args=(-S "$base/src/main/res")
extra=()
for aar in $all_list; do
  if grep -qxF "$aar" <<< "$main_list"; then unpack "$aar" "$target/classes"; else unpack "$aar" "$target/test-classes"; fi
  dir=$work/$(basename "$aar" .aar)
  if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
    res_args+=(-S "$dir/res")
    extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

rm -rf "$rgen"; mkdir -p "$rgen"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" "${res_args[@]}" \
  --extra-packages "$(IFS=:; echo "${extra[*]}")" -J "$rgen" -F "$target/resources.ap_"

# Library R classes come from aapt; the app's own R is the given src/main/java/.../R.java.
rm -rf "$gen"; mkdir -p "$gen"
(cd "$rgen" && find . -name R.java ! -path "./${app_pkg//.//}/R.java" -exec cp --parents {} "$gen" \;)
core_r=$gen/androidx/core/R.java
if [ -f "$core_r" ]; then
  sed -i 's/^\(\s*\)public static final int ColorStateListItem_lStar=\(.*\);/&\n\1public static final int ColorStateListItem_android_lStar=\2;/' "$core_r"
fi

# Every id of the given R.java must be in the compiled table, with the same value.
given=$base/src/main/java/${app_pkg//.//}/R.java
compiled=$rgen/${app_pkg//.//}/R.java
python3 - "$given" "$compiled" <<'PY'
import re, sys
def ids(path):
    text = open(path, encoding='utf-8').read()
    out, cls = {}, None
    for line in text.splitlines():
        m = re.search(r'class (\w+)', line)
        if m: cls = m.group(1)
        m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+)', line)
        if m and cls: out[(cls, m.group(1))] = int(m.group(2), 16)
    return out
given, compiled = ids(sys.argv[1]), ids(sys.argv[2])
bad = [f'{c}.{n}' for (c, n), v in given.items() if compiled.get((c, n)) != v]
if bad:
    sys.exit('R.java ids missing or moved in the compiled resources: ' + ', '.join(bad))
PY

cfg=$target/test-classes/com/android/tools
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$app_pkg
PROPS
