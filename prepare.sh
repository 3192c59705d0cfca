#!/usr/bin/env bash
# Build steps Maven has no plugin for; pom.xml runs this in generate-sources with its java.home.
set -euo pipefail
t=target
mkdir -p $t/classes $t/aar $t/generated-sources/r $t/native $t/test-classes/com/android/tools

# AARs: classes into the class path, resources and R packages for aapt
res=() packages=()
for aar in $t/aars/*.aar; do
  dir=$t/aar/$(basename "$aar" .aar)
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $t/classes -x 'META-INF/*'
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 rejects the short <id name=".."/> form
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $t/generated-sources/r -F $t/resources.ap_

# Robolectric finds the manifest and binary resources through this file
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.hp.yetirepairapp.onsite
EOF

# The api-keys stand-in, for the JDK that Maven runs on (its java.home is the argument)
gcc -shared -fPIC -I"$1/include" -I"$1/include/linux" -o $t/native/libapi-keys.so stubs/api-keys.c

# Settings for the stand-ins: client credentials made here, a certificate for the service's hosts
if [ ! -f $t/stand-in.properties ]; then
  echo "api.client.id=$(od -An -N12 -tx1 /dev/urandom | tr -d ' \n')" > $t/stand-in.properties
  echo "api.client.secret=$(od -An -N24 -tx1 /dev/urandom | tr -d ' \n')" >> $t/stand-in.properties
fi
if [ ! -f $t/truststore.p12 ]; then
  keytool -genkeypair -keystore $t/service.p12 -storepass changeit -alias service -keyalg RSA -validity 365 \
    -dname CN=login.service.example -ext SAN=dns:login.service.example,dns:accounts.service.example -noprompt
  keytool -exportcert -keystore $t/service.p12 -storepass changeit -alias service -file $t/service.crt
  keytool -importcert -keystore $t/truststore.p12 -storepass changeit -alias service -file $t/service.crt -noprompt
fi
printf '127.0.0.2 login.service.example accounts.service.example\n127.0.0.1 localhost\n' > $t/hosts
