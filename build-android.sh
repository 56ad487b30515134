#!/usr/bin/env bash
# Android part of the Maven build (called by pom.xml in generate-sources, with the build folder):
# unpacks the support library AARs (classes onto the class path, res to aapt), makes R and the
# resource table with Debian's aapt, writes Robolectric's test_config.properties, puts the
# OpenCV native library where System.loadLibrary("opencv_java") finds it, and builds the
# GlucoseJni stand-in (stubs/native) with gcc beside it.
set -e
T="$1"
B="$(cd "$(dirname "$0")" && pwd)"
mkdir -p "$T/aar-x" "$T/classes" "$T/generated-sources/r" "$T/native" "$T/test-classes/com/android/tools"
res=()
pkgs=()
for a in "$T"/aar/*.aar; do
  d="$T/aar-x/$(basename "$a" .aar)"
  if [ ! -d "$d" ]; then
    mkdir -p "$d"
    unzip -qqo "$a" classes.jar 'res/*' AndroidManifest.xml -d "$d" || true
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$T/classes" || true; fi
  fi
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${res[@]}" --extra-packages "$extra" \
  -A "$B/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$B/src/main/assets
android_custom_package=com.dortalor.lh
PROPS
case "$(uname -m)" in
  aarch64|arm64) arch=ARMv8 ;;
  *) arch=x86_64 ;;
esac
cp -u "$T"/opencv/nu/pattern/opencv/linux/$arch/libopencv_java*.so "$T/native/libopencv_java.so"
jdk="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
if [ ! "$T/native/libGlucoseJni.so" -nt "$B/stubs/native/GlucoseJni.c" ]; then
  gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
    -o "$T/native/libGlucoseJni.so" "$B/stubs/native/GlucoseJni.c" -lm
fi
