#!/bin/bash
# Resolves the androidx libraries with Coursier, packages the app's resources with aapt
# and writes .deps/pom.xml, the parent of pom.xml, which lists the jars.
set -e
cd "$(dirname "$0")"
D=$PWD/.deps
mkdir -p $D
pom() {
  echo "<project><modelVersion>4.0.0</modelVersion><groupId>ru.ixdaza.tmdmlite</groupId>"
  echo "<artifactId>deps</artifactId><version>1</version><packaging>pom</packaging>"
  echo "<properties><deps>$D</deps><home>$HOME</home></properties><dependencies>"
  cat
  echo "</dependencies></project>"
} > $D/pom.xml
echo "<dependency><groupId>io.get-coursier</groupId><artifactId>coursier-cli_2.13</artifactId><version>2.1.24</version></dependency>" | pom
mvn -B -q -f $D/pom.xml dependency:build-classpath -Dmdep.outputFile=$D/coursier.cp
pins="-V androidx.test:monitor:1.8.0 -V androidx.test:core:1.7.0 -V androidx.test:runner:1.7.0
  -V androidx.test.ext:junit:1.3.0 -V androidx.test.espresso:espresso-core:3.7.0 -V androidx.test.services:storage:1.6.0"
for m in common common-jvm common-java8 runtime runtime-android runtime-ktx runtime-ktx-android runtime-compose \
  runtime-compose-android process livedata livedata-core viewmodel viewmodel-android viewmodel-ktx viewmodel-savedstate; do
  pins="$pins -V androidx.lifecycle:lifecycle-$m:2.8.7"
done
java -cp $(cat $D/coursier.cp) coursier.cli.Coursier fetch -q -A aar,jar -r central \
  --bom androidx.compose:compose-bom:2024.12.01 $pins androidx.activity:activity-compose:1.9.3 \
  androidx.compose.material3:material3-android:1.3.1 androidx.compose.ui:ui-test-junit4-android:1.7.6 > $D/files
rm -rf $D/aar $D/gen $D/r && mkdir -p $D/aar $D/gen $D/r
jars=() res=() packages=
for f in $(cat $D/files); do
  case $f in
  *.aar)
    a=$D/aar/${f##*/}
    unzip -qo $f -d $a
    [ -f $a/classes.jar ] && jars+=($a/classes.jar)
    if [ -d $a/res ]; then
      res+=(-S $a/res)
      packages=$packages:$(grep -o 'package="[^"]*"' $a/AndroidManifest.xml | cut -d'"' -f2)
      # aapt 1 knows neither <id name="x"/> nor android:lStar
      find $a/res -name '*.xml' -path '*values*' | xargs -r sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d'
    fi;;
  *) jars+=($f);;
  esac
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --extra-packages ${packages#:} -J $D/gen -F $D/app.apk
# the app's own R is src/main/java/ru/ixdaza/tmdmlite/R.java
rm $D/gen/ru/ixdaza/tmdmlite/R.java
javac -nowarn -d $D/r $(find $D/gen -name R.java)
jar cf $D/r.jar -C $D/r .
jars+=($D/r.jar)
for i in "${!jars[@]}"; do
  path=${jars[$i]/#$D/\${deps\}}
  echo "<dependency><groupId>deps</groupId><artifactId>d$i</artifactId><version>1</version>"
  echo "<scope>system</scope><systemPath>${path/#$HOME/\${home\}}</systemPath></dependency>"
done | pom
