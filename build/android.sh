#!/usr/bin/env bash
# Links the app's resources with Debian's aapt against the AARs that Maven copied to target/aar,
# unpacks their classes, and tells Robolectric where the manifest and the resource apk are.
set -euo pipefail
t=target
res=(-S src/main/res) packages=()
for aar in $t/aar/*/*.aar; do
  dir=$t/aar-unpacked/$(basename "$aar" .aar)
  mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  out=$t/classes; [[ $aar == */test/* ]] && out=$t/test-libs
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $out; done
  [[ $aar == */test/* ]] && continue
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.evvelin.peixun
PROPS
# The training site stand-in (stubs/): its self-signed certificate, which the test JVM trusts, and a
# hosts file that points the site's name at this machine.
[ -f $t/site.p12 ] || keytool -genkeypair -alias site -keyalg RSA -dname CN=app.trainhost.example \
  -ext SAN=dns:app.trainhost.example -validity 3650 -storetype PKCS12 -keystore $t/site.p12 -storepass changeit
echo "127.0.0.1 app.trainhost.example localhost" > $t/hosts
