#!/bin/bash
# Run by Maven (exec-maven-plugin, generate-sources) from the project directory.
# 1. unzip each AAR that maven-dependency-plugin copied to target/aar/{main,test}
#    and extract its classes.jar (+ libs/*.jar) into target/classes or target/test-classes;
# 2. aapt: compile src/main/res + every main AAR's res/ into a resource apk and R.java
#    (app R plus one R per AAR package, all with the same ids);
# 3. tell Robolectric (binary resources mode) where the manifest and resource apk are.
set -euo pipefail
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
T=$PWD/target
rm -rf "$T/aar/x" "$T/generated-sources/r"
mkdir -p "$T/aar/x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=() pkgs=()
for aar in "$T"/aar/main/*.aar "$T"/aar/test/*.aar; do
  [ -e "$aar" ] || continue
  d=$T/aar/x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  case $aar in */main/*) out=$T/classes ;; *) out=$T/test-classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -e "$j" ]; then unzip -qo "$j" -d "$out"; fi
  done
  [ "$out" = "$T/classes" ] || continue
  if [ -d "$d/res" ]; then
    # Debian's aapt (v1) does not know aapt2's <id name="x"/> shorthand
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id name=#<item type="id" name=#g' {} +
    res+=(-S "$d/res")
  fi
  # the AAR's package: its R class is generated here (AARs ship no R.class)
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1))
done
extra=()
if [ -d src/main/assets ]; then extra+=(-A src/main/assets); fi
if [ ${#pkgs[@]} -gt 0 ]; then extra+=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")"); fi
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$FRAMEWORK_RES" "${extra[@]}" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
PROPS
