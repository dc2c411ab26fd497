#!/bin/sh
# Builds libhamlibjni.so, the native side of HamlibRig, against Debian's Hamlib (libhamlib-dev).
# Output: target-native/libhamlibjni.so in the project folder, or in the folder given as $1.
set -e
cd "$(dirname "$0")/../.."
out=${1:-target-native}
: "${JAVA_HOME:=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)}"
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o "$out/libhamlibjni.so" stubs/hamlibjni/hamlibjni.c -lhamlib -lpthread
echo "built $out/libhamlibjni.so"
