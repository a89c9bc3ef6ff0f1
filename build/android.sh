#!/usr/bin/env bash
# Turns the Android parts of Cabin into what Maven and Robolectric can use:
# the AARs' classes, their R classes, and the resource package with its assets.
# Arguments: the target folder, Debian's framework-res.apk, and the folder holding
# Debian's copies of EasyList and EasyPrivacy.
set -euo pipefail
target=$1 framework=$2 lists=$3
main=src/main
work=$target/android
rm -rf "$work" "$target/generated-sources/aar-r"
mkdir -p "$work/aars" "$work/res/values" "$work/assets/lists" "$target/classes" \
  "$target/test-classes/com/android/tools" "$target/generated-sources/aar-r"

# Each AAR's classes go into the output folder, which kotlinc and the tests have on their class path.
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  mkdir -p "$work/aars/$name"
  unzip -q -o "$aar" classes.jar AndroidManifest.xml 'R.txt' -d "$work/aars/$name" 2>/dev/null || true
  unzip -q -o "$work/aars/$name/classes.jar" -d "$target/classes"
done

# The AARs only the tests use (Robolectric's androidx.test) go where the tests' classes are.
for aar in "$target"/test-aars/*.aar; do
  [ -e "$target/aars/$(basename "$aar")" ] && continue
  unzip -q -o -p "$aar" classes.jar > "$work/test-classes.jar"
  unzip -q -o "$work/test-classes.jar" -d "$target/test-classes"
done

# The AARs' ids join the app's resource table, so that the R classes below name real ids.
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  cat "$work"/aars/*/R.txt 2>/dev/null | awk '$1 == "int" && $2 == "id" { print $3 }' | sort -u |
    grep -vxE 'protection_site|site_protection' | sed 's/.*/  <item type="id" name="&"\/>/'
  echo '</resources>'
} > "$work/res/values/aar_ids.xml"

cp -r "$main/assets/." "$work/assets/"
cp "$lists/easylist.txt" "$lists/easyprivacy.txt" "$work/assets/lists/"

# API 29's framework resources have no android:dataExtractionRules (API 31): the packaged manifest
# leaves that one attribute out, and the manifest itself keeps it.
sed 's/ android:dataExtractionRules="[^"]*"//' "$main/AndroidManifest.xml" > "$work/AndroidManifest.xml"
mkdir -p "$work/r"
aapt package -f --auto-add-overlay -M "$work/AndroidManifest.xml" -S "$main/res" -S "$work/res" \
  -I "$framework" -A "$work/assets" -F "$work/cabin.ap_" -J "$work/r" --output-text-symbols "$work/r"

# The R class of each AAR, with the ids the table gave them; the rest keep their R.txt values.
for dir in "$work"/aars/*/; do
  [ -s "$dir/R.txt" ] || continue
  package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  out="$target/generated-sources/aar-r/${package//.//}"
  mkdir -p "$out"
  awk -v package="$package" '
    FNR == NR { if ($2 == "id") id[$3] = $4; next }
    { type = $2; if (!(type in seen)) { seen[type] = 1; types[++n] = type }
      value = $4; for (i = 5; i <= NF; i++) value = value " " $i
      if ($1 == "int" && type == "id" && ($3 in id)) value = id[$3]
      if ($1 == "int[]") { gsub(/\{/, "new int[] {", value); line = "public static int[] " $3 " = " value ";" }
      else line = "public static int " $3 " = " value ";"
      body[type] = body[type] "    " line "\n" }
    END { print "package " package ";\npublic final class R {"
      for (i = 1; i <= n; i++) printf "  public static final class %s {\n%s  }\n", types[i], body[types[i]]
      print "}" }
  ' "$work/r/R.txt" "$dir/R.txt" > "$out/R.java"
done

# Robolectric's binary resource mode finds the package, manifest and assets through this file.
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$(realpath "$work/cabin.ap_")
android_merged_manifest=$(realpath "$main/AndroidManifest.xml")
android_merged_assets=$(realpath "$work/assets")
PROPERTIES
