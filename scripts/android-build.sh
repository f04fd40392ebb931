#!/usr/bin/env bash
# Android build steps that plain Maven lacks, run by pom.xml:
#   main <target> <framework-res.apk>: puts the classes of the AARs in target/aar/main on the class path
#     (target/classes) and has aapt make R for the plug-in and for those AARs from their res/ folders.
#   test <target>: puts the classes of the test-only AARs in target/aar/test into target/test-classes.
set -euo pipefail
mode=$1 target=$2
cd "$(dirname "$0")/.."

unpack() { # <aar> <classes dir> <unpacked dir>
  rm -rf "$3" && mkdir -p "$3" "$2"
  unzip -qo "$1" -d "$3"
  for jar in "$3"/classes.jar "$3"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  return 0
}

if [ "$mode" = test ]; then
  for aar in "$target"/aar/test/*.aar; do
    unpack "$aar" "$target/test-classes" "$target/aar/unpacked-test/$(basename "$aar" .aar)"
  done
  exit 0
fi

framework=$3
res_args=(-S src/main/res)
packages=()
for aar in "$target"/aar/main/*.aar; do
  dir="$target/aar/unpacked/$(basename "$aar" .aar)"
  unpack "$aar" "$target/classes" "$dir"
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -d "$dir/res" ]; then
    # aapt 1 does not know aapt2's short form <id name="x"/>.
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res_args+=(-S "$dir/res")
  fi
done

out="$target/generated-sources/aapt"
rm -rf "$out" && mkdir -p "$out"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  "${res_args[@]}" --extra-packages "$extra" -J "$out" -F "$target/resources.ap_"
