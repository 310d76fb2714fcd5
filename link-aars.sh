#!/bin/sh
# Run by the build: puts each AAR's classes into target/classes and links the app's resources, with every AAR's, into target/resources.ap_ and R classes.
set -e
cd target
res= packages=
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -q "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d classes -x 'META-INF/*'; fi
  case $aar in *support-compat*) continue ;; esac
  if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
done
rm -rf r && mkdir r
aapt package -f --auto-add-overlay --non-constant-id -m -M ../src/main/AndroidManifest.xml -S ../src/main/res $res -A ../src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${packages#:}" -J r -F resources.ap_
javac -nowarn -d classes $(find r -name R.java)
