#!/usr/bin/env bash
# Packs the stand-in DFE plug-in (com.ralletor.bg.core.dpc.dfe_api.DFE_TDfe of stubs/src/main/java, compiled
# into <classes>) with its data (stubs/dfe/DFE_TDfe.properties) and the BGM client a DFE plug-in carries, whose
# client identification DFE_TPluginLoader sets (BGM_TClient, with the middleware and types it loads), into
# <out>/bsplugin.jar, the jar the device DigitalPress1 of the config tree names (DFE/PluginJar).
# Usage: stubs/dfe/build.sh [classes] [out]
set -e
here=$(cd "$(dirname "$0")" && pwd)
root=$(cd "$here/../.." && pwd)
classes=${1:-$root/target/classes}
out=${2:-$root/target/dfe}
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
api=com/ralletor/bg/core/dpc/dfe_api
rm -rf "$out/jar"
mkdir -p "$out/jar/$api" "$out/jar/com/ralletor/bg/core/server/gen/db"
cp "$classes/$api"/DFE_TDfe*.class "$here/DFE_TDfe.properties" "$out/jar/$api/"
cp -r "$classes/com/ralletor/bg/core/server/bgmware" "$classes/com/ralletor/bg/core/server/bgtypes" "$out/jar/com/ralletor/bg/core/server/"
cp "$classes/com/ralletor/bg/core/server/gen/db"/DB_TResourcePool*.class "$out/jar/com/ralletor/bg/core/server/gen/db/"
"$java_home/bin/jar" cf "$out/bsplugin.jar" -C "$out/jar" .
