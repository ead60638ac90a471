#!/bin/sh
# Maven can't resolve the androidx graph, so the flat list in libraries.txt (group, then
# artifact:version[:type], type aar unless given) is fetched here: every jar and every AAR's
# classes go into target/classes, the AARs' resources are linked with Debian's aapt into
# target/res.apk with an R class for each library, and Robolectric is pointed at them.
set -e
t=$PWD/target
[ -f $t/res.apk ] && exit 0
mkdir -p $t/lib $t/r $t/classes/META-INF/services $t/classes/com/android/tools
awk 'BEGIN { print "<project><modelVersion>4.0.0</modelVersion><groupId>l</groupId><artifactId>l</artifactId><version>1</version><dependencies>" }
{ for (i = 2; i <= NF; i++) { split($i, d, ":"); printf "<dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version><type>%s</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>\n", $1, d[1], d[2], d[3] ? d[3] : "aar" } }
END { print "</dependencies></project>" }' libraries.txt > $t/lib/pom.xml
mvn -B -q -f $t/lib/pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory=$t/lib
cd $t/lib
for f in *.jar *.aar; do
  j=$f
  case $f in *.aar)
    n=${f%.aar}; j=$n/classes.jar; unzip -qo $f -d $n
    if [ -d $n/res ]; then S="$S -S $n/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $n/AndroidManifest.xml)"; fi
  esac
  [ -f $j ] || continue
  unzip -qqo $j -x 'META-INF/services/*' -d ../classes
  rm -rf s; unzip -qo $j 'META-INF/services/*' -d s 2>/dev/null || continue
  for s in s/META-INF/services/*; do cat $s >> ../classes/META-INF/services/${s##*/}; done
done
sed -i -e 's/<id /<item type="id" /g' -e '/android:lStar/d' */res/values*/*.xml
aapt package -f -m --auto-add-overlay -M ../../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk $S --extra-packages ${P#:} -J ../r -F ../res.apk
javac -nowarn -d ../classes $(find ../r -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.tormetra.android.pos\n' $t/res.apk ${t%/target}/src/main/AndroidManifest.xml > ../classes/com/android/tools/test_config.properties
