#!/bin/sh
# Stand-in build: compiles the stand-in native libraries (libavmedia.so, libH264Android.so) into
# the directory given as the first argument, with the machine's gcc and the JNI headers of the
# JDK that javac belongs to.
set -e
out=${1:?usage: build.sh OUTPUT_DIR}
src=$(cd "$(dirname "$0")" && pwd)
jdk=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
mkdir -p "$out"
for lib in avmedia H264Android; do
	gcc -std=gnu99 -O2 -Wall -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" \
		-o "$out/lib$lib.so" "$src/$lib.c"
done
