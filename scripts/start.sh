#!/usr/bin/env bash
# Starts the SDK in Robolectric as a host app would (src/test/java/.../HostLauncher.java), e.g.
#   scripts/start.sh panel adcheck
#   scripts/start.sh link 'cynomex://com.cynomex.getlocus.cpsdk:8888/ad?cmd=adcheck'
#   scripts/start.sh push noti_test '{"type":"noti_test","data":{"type":"banner","img":"{server}b.png","link":"https://promo.example/","posi":"righttop"}}'
#   scripts/start.sh menu 5
# Names other than localhost do not resolve (src/test/resources/hosts): it reaches only this machine.
set -euo pipefail
cd "$(dirname "$0")/.."
args=$(for a in "$@"; do printf "'%s' " "$a"; done)
mvn -q -B test-compile exec:exec -Dexec.classpathScope=test -Dexec.executable=java \
  -Dexec.args="-Djdk.net.hosts.file=src/test/resources/hosts -cp %classpath com.cynomex.getlocus.cpsdk.HostLauncher $args"
