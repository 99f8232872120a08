#!/bin/sh
# Compiles res/ with the unpacked AARs' resources into R.java and target/resources.ap_.
set -e
cd "$(dirname "$0")"
rm -rf target/flat target/generated-sources/r && mkdir -p target/flat target/generated-sources/r
links="" packages=""
for f in target/aars/*.aar; do n=$(basename "$f" .aar); mkdir -p "target/aar/$n" && unzip -qo "$f" -d "target/aar/$n"; done
for d in target/aar/*/; do
  n=$(basename "$d")
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  if [ -d "$d/res" ]; then aapt2 compile --dir "$d/res" -o "target/flat/$n.zip"; links="$links -R target/flat/$n.zip"; fi
  [ -f "$d/classes.jar" ] && (mkdir -p target/classes && cd target/classes && unzip -qo "../../$d/classes.jar" -x 'META-INF/*')
done
aapt2 compile --dir src/main/res -o target/flat/app.zip
aapt2 link --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml $links -R target/flat/app.zip -A src/main/assets \
  --java target/generated-sources/r --extra-packages "${packages#:}:com.belvonor.cloudphone.floatingball" -o target/resources.ap_
