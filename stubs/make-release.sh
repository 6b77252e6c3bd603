#!/usr/bin/env bash
# Stand-in for the update server's content (not the real server): makes, in target/stub/, a
# release of this app with a higher versionCode, packaged by aapt from the project's own manifest
# and res and signed with a key made here; latest.json computed from that APK; and the TLS key and
# trust store for downloads.luckyday.example that stubs/java/.../UpdateServer.java serves with.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/stub
rm -rf "$out" && mkdir -p "$out"
pass=stubpass
code=2 name=2.0
keytool -genkeypair -keystore "$out/signer.jks" -storepass $pass -keypass $pass -alias signer \
  -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=LuckyDayApp stub signer" -noprompt >/dev/null 2>&1
keytool -genkeypair -keystore "$out/tls.jks" -storepass $pass -keypass $pass -alias tls \
  -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=downloads.luckyday.example" \
  -ext san=dns:downloads.luckyday.example -noprompt >/dev/null 2>&1
keytool -exportcert -keystore "$out/tls.jks" -storepass $pass -alias tls -file "$out/tls.cer" >/dev/null 2>&1
keytool -importcert -keystore "$out/trust.jks" -storepass $pass -alias tls -file "$out/tls.cer" -noprompt >/dev/null 2>&1
keytool -exportcert -keystore "$out/signer.jks" -storepass $pass -alias signer -file "$out/signer.cer" >/dev/null 2>&1
aapt package -f --replace-version --version-code $code --version-name $name -M AndroidManifest.xml -S res -A assets \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/unsigned.apk"
python3 build/pin_ids.py "$out/unsigned.apk"
zipalign -f 4 "$out/unsigned.apk" "$out/aligned.apk"
apksigner sign --ks "$out/signer.jks" --ks-pass pass:$pass --key-pass pass:$pass \
  --out "$out/LuckyDayApp-$name.apk" "$out/aligned.apk"
sha=$(sha256sum "$out/LuckyDayApp-$name.apk" | cut -d' ' -f1)
signer=$(sha256sum "$out/signer.cer" | cut -d' ' -f1)
size=$(stat -c %s "$out/LuckyDayApp-$name.apk")
badging=$(aapt dump badging "$out/LuckyDayApp-$name.apk")
package=$(sed -n "s/^package: name='\([^']*\)'.*/\1/p" <<<"$badging")
minsdk=$(sed -n "s/^sdkVersion:'\([0-9]*\)'/\1/p" <<<"$badging")
mkdir -p "$out/www/luckydayapp/tester/$code/$sha"
mv "$out/LuckyDayApp-$name.apk" "$out/www/luckydayapp/tester/$code/$sha/"
cat > "$out/www/luckydayapp/tester/latest.json" <<JSON
{"packageName":"$package","versionCode":$code,"versionName":"$name","sizeBytes":$size,
"sha256":"$sha","minSdk":$minsdk,"signerSha256":"$signer","file":"LuckyDayApp-$name.apk",
"patchNotes":["Update view","Support reports"]}
JSON
