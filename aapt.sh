#!/usr/bin/env bash
# Android resource step of the Maven build; exec-maven-plugin runs it in generate-sources,
# after dependency:build-classpath (initialize) wrote target/android/aars.txt.
#  1. each AAR's classes.jar (+ libs/*.jar) is unzipped into target/classes, which is on
#     every compile and test class path (Kotlin, javac, surefire);
#  2. each AAR's res/ and AndroidManifest.xml go to target/aar/<group>.<artifact>/;
#  3. aapt v1 compiles src/main/res (+ src/main/assets) over all library res dirs into
#     target/android/resources.ap_ (read by Robolectric) and writes R.java for the app
#     package and for every library package to target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")"
T=target A=target/aar
# kotlinc finds Java classes by folder: lay the copied app sources (pom.xml) out by their package lines
find "$T/app-src" -name '*.java' | while IFS= read -r f; do
  d=$T/app-src/$(sed -n 's/^package \([A-Za-z0-9_.]*\);.*/\1/p' "$f" | head -1 | tr . /)
  if [ "$(dirname "$f")" != "$d" ]; then mkdir -p "$d"; mv "$f" "$d/"; fi
done
mkdir -p "$A" "$T/classes" "$T/android" "$T/generated-sources/r"
res=() pkgs=()
while IFS= read -r aar; do
  [ -n "$aar" ] || continue
  v=${aar%/*}; a=${v%/*}; g=${a%/*}            # <repo>/<group path>/<artifact>/<version>/<file>.aar
  d=$A/${g##*/}.${a##*/}
  rm -rf "$d"; mkdir -p "$d"
  unzip -qqo "$aar" classes.jar 'libs/*' 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || [ $? = 11 ]  # 11: some names absent
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qqo "$j" -x 'META-INF/*' -d "$T/classes" 2>/dev/null || [ $? = 11 ]; fi
  done
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -n "$p" ]; then pkgs+=("$p"); fi
done < <(tr : '\n' < "$T/android/aars.txt")
# stand-in libraries in stubs/lib whose code reads its own R: aapt makes their R from the app resources
pkgs+=(com.zenvono.library com.ucitychina.iafc.intercon)
assets=(); if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F "$T/android/resources.ap_"
