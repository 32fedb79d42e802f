#!/bin/bash
# Run by the pom (generate-sources): unpacks the aars, makes R and the resource apk with aapt,
# and builds the JNI libraries (src/main/cpp) with OpenCV's native library into target/native.
set -e
T=target
mkdir -p $T/classes $T/generated-sources/r $T/native

# 1. aars: res, assets and manifest stay in target/aar/<name>/, classes go into target/classes
for aar in $T/aar/*.aar; do
  d=${aar%.aar}
  if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "../$(basename "$aar")")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && (cd $T/classes && jar xf "../../$j")
    done
    rm -rf $T/classes/META-INF
  fi
done

# 2. aapt: R for the app, com.scanlibrary and each aar package; the resource apk Robolectric reads
RES="-S src/main/res"
PKGS=com.scanlibrary
for d in $T/aar/*/; do
  [ -d "$d/res" ] && RES="$RES -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && PKGS="$PKGS:$p"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk $RES -A $T/aar/pdfbox-android/assets \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$PKGS"

# 3. native libraries: one folder of src/main/cpp per library; OpenCV's as libopencv_java3.so
JH=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
for lib in src/main/cpp/*/; do
  [ -d "$lib" ] || continue
  n=$(basename "$lib")
  gcc -O2 -shared -fPIC -I"$JH/include" -I"$JH/include/linux" "$lib"*.c -lm -o $T/native/lib$n.so
done
case $(uname -m) in aarch64|arm64) A=ARMv8 ;; *) A=x86_64 ;; esac
if [ ! -f $T/native/libopencv_java3.so ]; then
  (cd $T/native && unzip -o -q -j ../lib/opencv.jar "nu/pattern/opencv/linux/$A/libopencv_java490.so" && mv libopencv_java490.so libopencv_java3.so)
fi
