#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to <target>/aars, puts their classes on the class paths, makes R
# with Debian's aapt from src/main/res and the AARs' res, and writes Robolectric's test_config.properties.
# Usage: aapt-r.sh <target directory>
set -euo pipefail
base=$(cd "$(dirname "$0")" && pwd)
target=$1
aars=$target/aars
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$aars/unpacked" "$aars/test-classes" "$target/generated-sources/r"
mkdir -p "$aars/unpacked" "$aars/test-classes" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

resArgs=()
packages=()
for aar in "$aars"/test/*.aar; do
	name=$(basename "$aar" .aar)
	dir=$aars/unpacked/$name
	unzip -q -o "$aar" -d "$dir"
	if [ -f "$aars/main/$name.aar" ]; then
		# The main AARs' classes join the app's own, so that javac and the tests see them.
		[ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
		[ -d "$dir/res" ] && resArgs+=(-S "$dir/res")
		if [ -s "$dir/R.txt" ]; then
			packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
		fi
	else
		[ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$aars/test-classes"
	fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$target/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
	-S "$base/src/main/res" "${resArgs[@]}" --auto-add-overlay --extra-packages "$extra" \
	-I "$framework" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=brarolor.compass
EOF
