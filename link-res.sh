#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar, puts their classes in
# target/classes, links the app's, Capacitor's and the AARs' res with Debian's aapt into target/resources.ap_
# and writes the R classes of Capacitor and of the AARs to target/gen.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
rm -rf $t/aar-x $t/gen && mkdir -p $t/aar-x $t/gen $t/classes
res=(-S src/main/res -S $cap/res) pkgs=com.getcapacitor.android
for a in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/classes; done
  if [ -d "$d/res" ]; then
    # aapt v1 reads neither aapt2's <id name=".."/> nor the API 31 attribute android:lStar.
    find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"/>#<item type="id" name="\1"/>#g;
      s#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -A $cap/assets --extra-packages "$pkgs" -m -J $t/gen -F $t/resources.ap_
# The app's R is the committed src/main/java/site/melviren/ziti/R.java.
rm $t/gen/site/melviren/ziti/R.java
