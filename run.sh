#!/usr/bin/env bash
# Builds the game and starts the MIDlet GloftMAHE in MicroEmulator, in a 240x320 window.
# Without a display it starts Xvfb on :99 first (screenshot: DISPLAY=:99 xwd -root | convert xwd:- shot.png).
set -e
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/cp.txt
if [ -z "$DISPLAY" ]; then
  export DISPLAY=:99
  pgrep -f "Xvfb :99" >/dev/null || { Xvfb :99 -screen 0 480x640x24 & sleep 2; }
fi
exec java -cp "target/classes:$(cat target/cp.txt)" org.microemu.app.Main \
  --appclassloader system --resizableDevice 240 320 --propertiesjad GloftMAHE.jad GloftMAHE
