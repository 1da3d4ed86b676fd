#!/usr/bin/env bash
# Build step (pom.xml, generate-sources): unpacks the AARs and the PullToRefresh apklib that Maven
# copied into target/android-libs, puts their classes where javac and surefire see them, links all
# resources with aapt (R sources and target/resources.ap_) and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$(pwd)
T=${1:-target}
L=$T/android-libs
mkdir -p $T/classes $T/test-classes $T/generated-sources/r
res=()
for aar in $(find $L -name '*.aar' | sort); do
  d=${aar%.aar}
  case "$aar" in $L/androidx/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  if [ ! -f "$d/.unpacked" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    touch "$d/.unpacked"
  fi
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
  [ -d "$d/res" ] && res+=(-S "$d/res")
done
apklib=$(find $L -name '*.apklib' | head -n 1)
if [ ! -f $L/pulltorefresh/.unpacked ]; then
  rm -rf $L/pulltorefresh; mkdir -p $L/pulltorefresh; unzip -qo "$apklib" -d $L/pulltorefresh
  touch $L/pulltorefresh/.unpacked
fi
res+=(-S $L/pulltorefresh/res)

mkdir -p src/main/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages android.support.v7.appcompat:android.support.design:android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout:android.support.transition:android.support.v7.cardview:android.support.mediacompat:com.handmark.pulltorefresh.library
# The app keeps its own lite.Manifest (the C2D_MESSAGE permission name).
rm -f $T/generated-sources/r/com/ralnozo/android/lite/Manifest.java

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<CFG
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$(cd $T && pwd)/resources.ap_
android_merged_assets=$top/src/main/assets
android_custom_package=com.ralnozo.android.lite
CFG
