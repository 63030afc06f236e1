#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AndroidX/material aars, puts their
# classes on the class path, generates R with Debian's aapt (v1) from the app's and the libraries'
# resources, and makes the self-signed keystore of the newsstand stand-in server.
# Arguments: target directory, framework-res.apk, keystore path, keystore password.
set -euo pipefail
target=$1 framework=$2 keystore=$3 storepass=$4
unpacked=$target/aar
rm -rf "$unpacked" "$target/generated-sources/aapt"
mkdir -p "$unpacked" "$target/classes" "$target/generated-sources/aapt"

resources=() packages=()
# material and appcompat first: their resources win over the other libraries' ones
for aar in "$target"/aars/material-*.aar "$target"/aars/appcompat-[0-9]*.aar "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  [ -d "$unpacked/$name" ] && continue
  unzip -q -o "$aar" -d "$unpacked/$name"
  for jar in "$unpacked/$name"/classes.jar "$unpacked/$name"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
  done
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$unpacked/$name/AndroidManifest.xml" | head -n 1)
  # the test-only aars bring no resources to link
  if [ -d "$unpacked/$name/res" ] && [ -n "$(ls -A "$unpacked/$name/res")" ]; then
    # aapt v1 does not read some newer forms: <id name=…/>, format= on re-declared android:
    # attributes, and @id/ references to ids declared later
    find "$unpacked/$name/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*"[[:space:]]+(name="android:)#<attr \1#g' {} +
    find "$unpacked/$name/res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    resources+=(-S "$unpacked/$name/res")
    packages+=("$package")
  fi
done

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
  -I "$framework" -J "$target/generated-sources/aapt" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$target/resources.ap_"

if [ ! -f "$keystore" ]; then
  keytool -genkeypair -alias newsstand -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 \
    -storetype PKCS12 -keystore "$keystore" -storepass "$storepass" -keypass "$storepass"
fi
