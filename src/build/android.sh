#!/usr/bin/env bash
# Maven's Android step, run in target/: the AARs' classes onto the class paths (androidx.test's for the tests
# alone), then aapt packages the manifest and res/ (the app's, then each AAR's) into resources.apk and writes
# the R classes of the libraries (the app keeps its committed R.java) into generated-sources/r.
set -e
framework_res=$1
rm -rf aar-x gen test-aar-classes; mkdir -p aar-x classes test-aar-classes gen
for a in $(find aar aar-test -name '*.aar' | sort); do
  d=aar-x/$(dirname $a | tr / .); mkdir -p $d; (cd $d; jar xf ../../$a)
done
for d in aar-x/*; do
  out=classes; case $d in aar-x/aar-test.*) out=test-aar-classes;; esac
  for j in $d/classes.jar $d/libs/*.jar; do if [ -f $j ]; then (cd $out; jar xf ../$j); fi; done
done
rm -rf classes/META-INF test-aar-classes/META-INF
S=(); P=com.rockerhieu.emojicon
for d in aar-x/*; do
  case $d in aar-x/aar-test.*) continue;; esac
  if [ -d $d/res ]; then S+=(-S $d/res); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  case :$P: in *:$p:*) ;; *) P=$P:$p;; esac
done
aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${S[@]}" \
  -I $framework_res -F resources.apk -m -J gen --custom-package com.rockerhieu.emojicon --extra-packages ${P#com.rockerhieu.emojicon:}
find gen -name Manifest.java -delete
rm -rf generated-sources/r; mkdir -p generated-sources; mv gen generated-sources/r
