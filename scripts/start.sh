#!/usr/bin/env bash
# Starts the SDK in Robolectric as a host app would (src/test/java/.../HostLauncher.java), e.g.
#   scripts/start.sh panel adcheck
#   scripts/start.sh link 'cynomex://com.cynomex.getlocus.cpsdk:8888/ad?cmd=adcheck'
#   scripts/start.sh push noti_test '{"type":"noti_test","data":{"type":"banner","img":"{server}b.png","link":"https://promo.example/","posi":"righttop"}}'
#   scripts/start.sh menu 5
# Names other than localhost do not resolve (src/test/resources/hosts): it reaches only this machine.
set -euo pipefail
cd "$(dirname "$0")/.."
# java is started here, not through exec:exec, whose argument parsing drops empty arguments
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt
java -Djdk.net.hosts.file=src/test/resources/hosts -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" \
  com.cynomex.getlocus.cpsdk.HostLauncher "$@"
