#!/usr/bin/env bash
# Unpacks the AndroidX aars that Maven copied into target/aars and runs Debian's aapt:
# classes.jar of main aars -> target/classes, of test-only aars -> target/test-classes,
# R.java for the app and every library package -> target/generated-sources/r,
# binary resources -> target/resources.ap_ (read by Robolectric through test_config.properties).
set -euo pipefail
framework="$1"
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar-unpacked" "$t/generated-sources/r"
mkdir -p "$t/aar-unpacked" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res_args=() packages=()
for scope in main test; do
  for aar in "$t/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    [ "$scope" = test ] && [ -e "$t/aars/main/$name.aar" ] && continue
    dir="$t/aar-unpacked/$name"
    unzip -q -o "$aar" -d "$dir"
    out="$t/classes"; [ "$scope" = test ] && out="$t/test-classes"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/*'
    [ "$scope" = main ] || continue
    if [ -d "$dir/res" ]; then
      # aapt1 rejects <id name="x"/> in values: write them as items.
      { grep -rl "<id name=" "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g'
      res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I "$framework" ${extra:+--extra-packages "$extra"} \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
