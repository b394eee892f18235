#!/bin/sh
# Unpacks the AAR libraries, puts their classes on the class path and links all resources with aapt.
set -e
T=target
rm -rf $T/aars $T/generated-sources/r; mkdir -p $T/aars $T/generated-sources/r $T/classes
RES="" PKGS=":app:com.jallalin.gps.gps:com.jallalin.gps.bms.activities:adapter:app.alerts:app.assets:app.assets2:app.data:app.history:app.ui"
for f in $T/aarfiles/*.aar; do
  d=$T/aars/$(basename "$f" .aar); mkdir -p "$d"; (cd "$d" && jar xf "../../../$f")
  [ -f "$d/classes.jar" ] && (cd $T/classes && jar xf "../../$d/classes.jar")
  if [ -d "$d/res" ]; then RES="$RES -S $d/res"; find "$d/res" -name "*.xml" -path "*values*" -exec sed -i -e "s/<id name=/<item type=\"id\" name=/g" -e "s/<attr format=\"[a-z|]*\" name=\"android:/<attr name=\"android:/g" {} +
    find "$d/res" -name "*.xml" -path "*layout*" -exec sed -i "s|\"@id/|\"@+id/|g" {} +; fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && PKGS="$PKGS:$p"
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${PKGS#:}" \
  -J $T/generated-sources/r -F $T/resources.ap_
