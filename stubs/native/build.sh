#!/usr/bin/env bash
# Builds the C stand-ins for native libraries that are not in the tree (see each .c file's top)
# into <out>/lib<name>.so; <out> is the first argument, target/native by default.
# Usage: stubs/native/build.sh [outdir]
set -e
here=$(cd "$(dirname "$0")" && pwd)
root=$(cd "$here/../.." && pwd)
out=${1:-$root/target/native}
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$out"
for dir in "$here"/*/; do
  name=$(basename "$dir")
  lib="$out/lib$name.so"
  # rebuild only when a source is newer than the library
  if [ ! -f "$lib" ] || [ -n "$(find "$dir" -name '*.c' -newer "$lib")" ]; then
    gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
      -o "$lib" "$dir"*.c
  fi
done
