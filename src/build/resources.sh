#!/usr/bin/env bash
# Build step, run by Maven before compiling: unzips the AndroidX AARs that the pom copied into
# target/aar onto the class path, and links the app's and the AARs' resources with Debian's aapt
# into target/resources.ap_ for Robolectric. The app's ids stay those of R.java, through a
# public.xml written from it; aapt writes R classes for the AndroidX packages only.
set -euo pipefail
t=$PWD/target
rm -rf "$t/aarx" "$t/res" "$t/gen"
mkdir -p "$t/aarx" "$t/classes" "$t/test-classes/com/android/tools" "$t/gen"
cp -r src/main/res "$t/res"
awk '/ class [a-z]+ /{type=$5} / static int /{name=$4; if (type == "style") gsub("_", ".", name);
  printf "<public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", type, name, substr($6, 1, 10)}' \
  src/main/java/de/jalralia/shoppingcards/R.java | { echo '<resources>'; cat; echo '</resources>'; } > "$t/res/values/public.xml"
res=() packages=()
for aar in "$t"/aar/*.aar; do
  # The test AARs (androidx.test, compose ui-test) are the ones with "test" in their names.
  out=$t/classes; [[ $(basename "$aar") == *test* ]] && out=$t/test-classes
  dir=$t/aarx/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out"; done
  if [[ $out == */classes && -s $dir/R.txt ]]; then
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
# aapt reads the framework of API 29, which has no dataExtractionRules.
grep -v dataExtractionRules src/main/AndroidManifest.xml > "$t/AndroidManifest.xml"
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay --non-constant-id -M "$t/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$t/res" "${res[@]}" \
  -F "$t/resources.ap_" -J "$t/gen" --custom-package "${packages[0]}" --extra-packages "$extra"
javac -nowarn -d "$t/classes" $(find "$t/gen" -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=de.jalralia.shoppingcards\n' \
  "$PWD/src/main/AndroidManifest.xml" "$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
