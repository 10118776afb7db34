#!/usr/bin/env bash
# Joins the AAR libraries to a plain Maven build (run by maven-antrun-plugin in generate-sources):
# unpacks each AAR's classes into the class output, and runs Debian's aapt over the app's, the
# AARs' and Capacitor's resources to write the R classes and the resources apk that Robolectric
# loads (through com/android/tools/test_config.properties).
set -euo pipefail
base=$1
target=$base/target
capacitor=$base/node_modules/@capacitor/android/capacitor/src/main
res_args=(-S "$base/src/main/res" -S "$capacitor/res")
packages=(com.getcapacitor.android)
main_aars=" "
for aar in "$target"/aars/main/*.aar; do main_aars+="$(basename "$aar") "; done
for scope in main test; do
  out=$target/classes; [ "$scope" = test ] && out=$target/test-classes
  mkdir -p "$out"
  for aar in "$target"/aars/$scope/*.aar; do
    name=$(basename "$aar" .aar)
    [ "$scope" = test ] && [[ "$main_aars" == *" $name.aar "* ]] && continue
    dir=$target/aar/$name
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
    if [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"\/>/d' {} +
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
rm -rf "$target/assets"; mkdir -p "$target/assets" "$target/generated-sources/r"
cp -r "$base/src/main/assets/." "$capacitor/assets/." "$target/assets/"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-crunch -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -A "$target/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"
config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=app.evnolin.fitlog
PROPS
