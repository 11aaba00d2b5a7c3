#!/usr/bin/env bash
# The sources that the build compiles: src/main/java less the excluded paths (the pom's
# build.excluded.sources, find -path patterns relative to src/main/java), plus stubs/main (the
# replacements of packages no registry serves), copied to target/generated-sources/main.
# usage: sources.sh <project.basedir> <project.build.directory> "<pattern> <pattern> ..."
set -euo pipefail
set -f
base=$1; out=$2; patterns=(${3:-})
dst=$out/generated-sources/main
rm -rf "$dst"; mkdir -p "$dst"
not=()
for p in "${patterns[@]}"; do not+=(! -path "./$p"); done
(cd "$base/src/main/java" && find . -type f \( -name '*.java' -o -name '*.kt' \) "${not[@]}" -print0 \
  | xargs -0 cp --parents -t "$dst")
if [ -d "$base/stubs/main" ]; then cp -r "$base/stubs/main/." "$dst/"; fi
echo "sources.sh: $(find "$dst" -type f | wc -l) source files"
