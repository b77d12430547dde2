#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AndroidX and Cordova libraries that it copied to
# target/libs, puts their classes on the class path and links the app's resources with
# Capacitor's and theirs through Debian's aapt into target/resources.ap_ and R classes.
set -e
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res)
pacotes=com.getcapacitor.android
mkdir -p $t/classes $t/test-classes $t/generated-sources/r
for lib in $t/libs/*/*.[aj]ar; do
  destino=$t/classes
  [[ $lib == $t/libs/test/* ]] && destino=$t/test-classes
  if [[ $lib == *.jar ]]; then unzip -qo "$lib" -d $destino; continue; fi
  d=${lib%.aar}
  rm -rf "$d" && unzip -qo "$lib" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $destino
  done
  if [ $destino = $t/classes ]; then
    pacotes+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
    if [ -d "$d/res" ]; then
      # aapt v1 does not know the short <id name="x"/> form of newer libraries.
      find "$d/res" -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)" */>|<item name="\1" type="id"/>|g' {} +
      res+=(-S "$d/res")
    fi
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors --non-constant-id \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -A $cap/assets -J $t/generated-sources/r --extra-packages $pacotes -F $t/resources.ap_
# The app's R is src/main/java/br/com/misavex/food/R.java, pinned by res/values/public.xml.
rm $t/generated-sources/r/br/com/misavex/food/R.java
