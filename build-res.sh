#!/usr/bin/env bash
# Called by Maven (generate-sources) with the build folder and the JDK's home: unpacks the AARs
# (classes to the class paths, res/ to aapt), makes R with Debian's aapt, writes Robolectric's
# test_config.properties and builds the native stand-ins of stubs/native with gcc.
set -euo pipefail
cd "$(dirname "$0")"
T=$1 JDK=$2
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-aar-classes" "$T/generated-sources/r" "$T/native" \
  "$T/test-classes/com/android/tools"

res_args=() packages=()
unpack() { # aar, folder its classes go to
  local dir="$T/aar/$(basename "$1" .aar)"
  unzip -q -o "$1" -d "$dir"
  # the app carries its own PhotoView (on the library's PhotoViewAttacher)
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$2" -x 'META-INF/*' 'uk/co/senab/photoview/PhotoView.class' 2>&1 | { grep -v '^caution: excluded' >&2 || true; }
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt reads ids declared as <item type="id">, not as <id>
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
}
for aar in "$T"/aar-files/main/*.aar; do unpack "$aar" "$T/classes"; done
for aar in "$T"/aar-files/test/*.aar; do [ -f "$aar" ] && unpack "$aar" "$T/test-aar-classes"; done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=kr.co.torrorex.iptime_cam
PROPS

if [ -d stubs/native ]; then
  cc=(gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux")
  for lib in avutil-56 swscale-5 swresample-3 avcodec-58 avformat-58 avfilter-7 avdevice-58; do
    "${cc[@]}" stubs/native/ffmpeg_libs.c -o "$T/native/lib$lib.so"
  done
  "${cc[@]}" stubs/native/record_stream.c -o "$T/native/librecord-stream2.so" -lpthread
  "${cc[@]}" stubs/native/ipdisk_ndk.c -o "$T/native/libIpdiskNdk.so"
fi
