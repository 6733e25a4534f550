#!/bin/bash
# Unpacks the AARs that pom.xml copies to target/aar, compiles their res and src/main/res with
# Debian's aapt2, links them into target/resources.ap_ and generates R (for com.seltefen.delta,
# each AAR's package, and the packages app.res and res, whose classes name an R of their own).
set -euo pipefail
cd "$(dirname "$0")"
T=target; rm -rf $T/aar-x $T/generated-sources/r $T/flat; mkdir -p $T/aar-x $T/classes $T/generated-sources/r $T/test-classes/com/android/tools $T/flat
jar_in() { unzip -qqo "$1" -d $T/classes -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]; }   # 11: nothing but META-INF
R=(); P=()
for f in $T/aar/*.aar; do
  n=$(basename "$f" .aar); d=$T/aar-x/$n; mkdir -p "$d"; unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && jar_in "$d/classes.jar"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && jar_in "$j"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    sed -i '/<attr name="android:lStar"\/>/d' "$d"/res/values/values.xml 2>/dev/null || true
    aapt2 compile --dir "$d/res" -o $T/flat/$n.zip
    R+=(-R $T/flat/$n.zip); P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt2 compile --dir src/main/res -o $T/flat/app.zip
aapt2 link -o $T/resources.ap_ -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml -A src/main/assets \
  --java $T/generated-sources/r --auto-add-overlay --extra-packages "$(IFS=:; echo "${P[*]}"):app.res:res" "${R[@]}" -R $T/flat/app.zip
cat > $T/test-classes/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.seltefen.delta
EOP
# Debian's framework-res (API 29) has no android:lStar; androidx.core reads that styleable index,
# so it is given the index of core's own lStar attribute, which carries the same value.
sed -i 's/public static final int ColorStateListItem_lStar=\([0-9]*\);/&\n        public static final int ColorStateListItem_android_lStar=\1;/' $T/generated-sources/r/androidx/core/R.java
bash stubs/server/make-cert.sh target
