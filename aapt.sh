#!/usr/bin/env bash
# Called by the build (pom.xml, generate-sources): unpacks the AARs that Maven copied to
# target/aar, puts their classes on the class paths, makes R and the resources apk with
# Debian's aapt, and the stand-in server's self-signed certificate and the trust store for it.
set -euo pipefail
target=$1 frameworkres=$2
base=$(cd "$target/.." && pwd)
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/assets"
res=() packages=()
for scope in main test; do
  for aar in "$target/aar/$scope"/*.aar; do
    name=$(basename "$aar" .aar)
    [ "$scope" = test ] && [ -e "$target/aar/main/$name.aar" ] && continue
    dir="$target/aar/x/$name"
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
      out="$target/classes"; [ "$scope" = test ] && out="$target/test-classes"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$out"
      done
    fi
    [ "$scope" = test ] && continue
    [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$frameworkres" \
  -S "$base/src/main/res" "${res[@]}" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
if [ ! -e "$target/stub-trust.p12" ]; then
  keytool -genkeypair -alias stub -keyalg RSA -validity 3650 -dname CN=shop.example \
    -ext SAN=dns:notify.example,dns:shop.example -storetype PKCS12 \
    -keystore "$target/stub.p12" -storepass changeit -keypass changeit
  keytool -exportcert -alias stub -keystore "$target/stub.p12" -storepass changeit -file "$target/stub.crt"
  keytool -importcert -noprompt -alias stub -file "$target/stub.crt" -storetype PKCS12 \
    -keystore "$target/stub-trust.p12" -storepass changeit
fi
