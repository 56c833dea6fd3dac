#!/usr/bin/env bash
# Builds what is missing and starts the dispatcher in Jetty, in the foreground.
#   ./start.sh                 the first dispatcher, port 9300
#   ./start.sh 9310 p2pd2      a second dispatcher, another port and install name
# Each dispatcher gets its own install folder under target/run/<name>/ (bin, configuration, logs,
# temp) and runs with bin/ as its working folder, as the code expects.
set -euo pipefail
port=${1:-9300}
name=${2:-p2pd}
root=$(cd "$(dirname "$0")" && pwd)
cd "$root"

if [ ! -d p2pd/target/p2pd ] || [ -n "$(find 00*/src stubs/src p2pd/src -newer p2pd/target/p2pd -print -quit 2>/dev/null)" ]; then
  mvn -q -B install -DskipTests
  touch p2pd/target/p2pd
fi
if [ ! -f target/host.classpath ] || [ stubs/pom.xml -nt target/host.classpath ] || [ pom.xml -nt target/host.classpath ]; then
  mkdir -p target
  mvn -q -B -f stubs/pom.xml dependency:build-classpath -Dmdep.outputFile="$root/target/host.classpath"
fi

# The Content Manager stand-in runs beside the first dispatcher, in its Jetty at /p2pd/servlet (where
# the real Content Manager shares a dispatcher's web container); CM_PORT names that dispatcher's port.
cmport=${CM_PORT:-9300}
hosted=false
[ "$port" = "$cmport" ] && hosted=true

inst="$root/target/run/$name"
mkdir -p "$inst/bin" "$inst/configuration" "$inst/logs" "$inst/temp"
[ -d p2pd/bin ] && cp -r p2pd/bin/. "$inst/bin/"
cp -r p2pd/configuration/. "$inst/configuration/"
sed -i "s#localhost:9300/#localhost:$port/#g; s#localhost:9301/#localhost:$cmport/#g; s#<jmxPort>9399</jmxPort>#<jmxPort>$((port + 99))</jmxPort>#; s#<DISP.jython.port>9309</DISP.jython.port>#<DISP.jython.port>$((port + 9))</DISP.jython.port>#" "$inst/configuration/configuration.xml"
# the Jython console's default path is ../webapps/p2pd/WEB-INF/lib/jython
mkdir -p "$inst/webapps" && ln -sfn "$root/p2pd/target/p2pd" "$inst/webapps/p2pd"
hostcp="$root/stubs/target/stubs-1.0-SNAPSHOT.jar:$(tr ':' '\n' < "$root/target/host.classpath" | grep -v '/servlet-api-2.5.jar' | paste -sd:)"
# the child-process stand-in (p2pd/bin/*child.sh) runs on the same class path
echo "$hostcp" > "$inst/bin/child.classpath"

cd "$inst/bin"
exec java ${JAVA_OPTS:-} $(sed -n 's#.*<add.opens>\(.*\)</add.opens>.*#\1#p' "$root/pom.xml") \
  -Dcom.norbevia.cclcfgapi.file="$inst/configuration/configuration.xml" \
  -Dcom.norbevia.stubs.cm.hosted=$hosted \
  -cp "$hostcp" \
  com.norbevia.stubs.host.JettyHost "$port" "$root/p2pd/target/p2pd"
