#!/bin/bash
# Android build steps for pom.xml, run in target/: puts the unpacked AARs' classes on the class path,
# compiles all resources with Debian's aapt into resources.ap_ and the R classes of Capacitor and
# the AARs, and writes the test config by which Robolectric finds them.
# Arguments: the project folder, Capacitor's src/main.
set -e
base=$1 cap=$2
mkdir -p classes gen res test-classes/com/android/tools
dirs=() pkgs=com.getcapacitor.android
for a in aar/*.aar; do
  n=$(basename $a .aar) d=aar/$n
  [ -d $d ] || unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d classes
  if [ -d $d/res ]; then
    # This aapt refuses <id name="x"/> in values files.
    rm -rf res/$n && cp -r $d/res res/$n
    grep -rl '<id name=' res/$n | xargs -r sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g'
    dirs+=(-S res/$n)
  fi
  [ -s $d/R.txt ] && pkgs=$pkgs:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
done
aapt package -f -m --auto-add-overlay --non-constant-id -M $base/src/main/AndroidManifest.xml \
  -S $base/src/main/res -S $cap/res "${dirs[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J gen -F resources.ap_ --extra-packages $pkgs
# The app's own R.java, with its numeric ids, is in src/main/java.
rm gen/com/prilavan/depremizle/R.java
cat > test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$cap/assets
android_custom_package=com.prilavan.depremizle
END
