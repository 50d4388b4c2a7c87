#!/usr/bin/env bash
# Starts the console: the Eclipse RCP application com.britevio.boom.gui.application (product
# com.britevio.boom.gui.product) on Equinox, with the Eclipse bundles from Maven Central (pom.xml
# beside this script) and the console bundle com.britevio.boom.gui_<Bundle-Version>.jar assembled
# from the root build (run `mvn -B package` at the project root first: target/classes, target/lib).
#
# Usage: 005_com/rcp/run-console.sh [-BOOM_HOST host] [-BOOM_PORT port] [-BOOM_USER user]
#                                   [-BOOM_PASS password] [-BOOM_AUTOLOGIN true] [-BOOM_LOGLEVEL n] ...
# The -BOOM_* arguments reach Application.authenticate through the property eclipse.commands.
#
# Environment (all optional):
#   JAVA_HOME     a JDK 21 or newer (default: /usr/lib/jvm/temurin-25-jdk-*)
#   RCP_HOME      run directory (default: <root>/target/rcp); the console's working directory
#                 (logs, hostPort.cfg, user profiles) is $RCP_HOME/work
#   DISPLAY       X display; when unset, Xvfb is started on :99 (and stopped at the end)
#   RCP_MVN_OPTS  extra options for mvn (e.g. -o once the bundles are in the local repository)
#   RCP_VMARGS    extra JVM options (e.g. -Djavax.net.ssl.trustStore=... for the TLS login)
#   CLASSES, LIBS the program's classes and libraries (default: <root>/target/classes, target/lib)
#   RCP_PREPARE_ONLY=1  assemble everything but do not start
set -euo pipefail

HERE=$(cd "$(dirname "$0")" && pwd)
PART=$(dirname "$HERE")
ROOT=$(dirname "$PART")

java_ok() { [ -x "$1/bin/java" ] && "$1/bin/java" -version 2>&1 | grep -E 'version "(2[1-9]|[3-9][0-9])' >/dev/null; }
if [ -z "${JAVA_HOME:-}" ] || ! java_ok "$JAVA_HOME"; then
	JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* 2>/dev/null | head -1)
fi
java_ok "$JAVA_HOME" || { echo "run-console: no JDK 21+ found (set JAVA_HOME)" >&2; exit 1; }
export JAVA_HOME

CLASSES=${CLASSES:-$ROOT/target/classes}
LIBS=${LIBS:-$ROOT/target/lib}
RCP_HOME=${RCP_HOME:-$ROOT/target/rcp}
if [ ! -f "$CLASSES/com/britevio/boom/gui/Application.class" ]; then
	echo "run-console: $CLASSES has no com/britevio/boom/gui/Application.class: run the root build (mvn -B package) first" >&2
	exit 1
fi
mkdir -p "$RCP_HOME"
RCP_HOME=$(cd "$RCP_HOME" && pwd)
DEPS=$RCP_HOME/deps
PLUGINS=$RCP_HOME/plugins
CONFIG=$RCP_HOME/configuration
STAGE=$RCP_HOME/stage

# one header of a jar's manifest (continuation lines joined)
header() {
	{ unzip -p "$1" META-INF/MANIFEST.MF 2>/dev/null || true; } | tr -d '\r' |
		awk -v h="$2" '/^[^ ]/{if (k == h) print v; k = $0; sub(/:.*/, "", k); v = $0; sub(/^[^:]*: */, "", v); next}
			/^ /{v = v substr($0, 2)} END{if (k == h) print v}'
}

# 1. the Eclipse/Equinox bundles
echo "run-console: fetching the bundles (mvn dependency:copy-dependencies)"
rm -rf "$DEPS"
mvn -B -q ${RCP_MVN_OPTS:-} -f "$HERE/pom.xml" dependency:copy-dependencies -DoutputDirectory="$DEPS" \
	-Declipse.swt.artifact="org.eclipse.swt.gtk.linux.$(uname -m)"

rm -rf "$PLUGINS" "$STAGE"
mkdir -p "$PLUGINS"
wrap=()
for j in "$DEPS"/*.jar; do
	bsn=$(header "$j" Bundle-SymbolicName | sed 's/;.*//; s/ //g')
	if [ -n "$bsn" ]; then
		ver=$(header "$j" Bundle-Version | tr -d ' ')
		cp "$j" "$PLUGINS/${bsn}_${ver:-0.0.0}.jar"
	else
		case $(basename "$j") in batik-*|xml-apis-ext-*|xmlgraphics-commons-*) wrap+=("$j") ;; esac
	fi
done

# 2. batik and the SAC API are no OSGi bundles on Maven Central: e4.ui.css.core requires a bundle
#    org.apache.batik.css and imports org.w3c.css.sac 1.3.0. Wrap them in one directory bundle.
BATIK=$PLUGINS/org.apache.batik.css_1.17.0
mkdir -p "$BATIK/META-INF"
cp "${wrap[@]}" "$BATIK/"
{
	echo "Manifest-Version: 1.0"
	echo "Bundle-ManifestVersion: 2"
	echo "Bundle-SymbolicName: org.apache.batik.css"
	echo "Bundle-Version: 1.17.0"
	echo "Bundle-ClassPath: ."
	for j in "${wrap[@]}"; do echo " ,$(basename "$j")"; done
	echo "Export-Package: org.w3c.css.sac;version=\"1.3.0\""
	for j in "${wrap[@]}"; do unzip -Z1 "$j"; done | grep '\.class$' | sed 's#/[^/]*$##' | sort -u | tr / . |
		grep -vx 'org.w3c.css.sac' | sed 's/^/ ,/; s/$/;version="1.17.0"/'
	echo "DynamicImport-Package: *"
} > "$BATIK/META-INF/MANIFEST.MF"

# 3. the console bundle: the program's classes, plugin.xml, images and its libraries
VERSION=$(awk -F': *' '/^Bundle-Version:/{print $2}' "$PART/META-INF/MANIFEST.MF" | tr -d '\r ')
mkdir -p "$STAGE/lib"
cp -r "$CLASSES/." "$STAGE/"
cp "$PART/plugin.xml" "$STAGE/"
[ -f "$PART/about.conf" ] && cp "$PART/about.conf" "$STAGE/"
[ -f "$PART/splash.bmp" ] && cp "$PART/splash.bmp" "$STAGE/"
[ -d "$PART/icons" ] && cp -r "$PART/icons" "$STAGE/"
# every /icons/... file the code names (and splash.bmp) that is not in 005_com: a blank placeholder
{ grep -rhoE '"/icons/[^"]+"' --include=*.java "$PART/src/main/java" | tr -d '"' | sort -u; echo splash.bmp; } |
	"$JAVA_HOME/bin/java" "$HERE/PlaceholderImages.java" "$STAGE"
# libraries: all but those the platform provides as bundles (their classes must not be doubled)
cp_entries=()
for j in "$LIBS"/*.jar; do
	n=$(basename "$j")
	case $n in
		org.eclipse.*|swt-*|draw2d-*|org.osgi.*|osgi.annotation-*|jakarta.annotation-api-*|jakarta.inject-api-*|icu4j-*|batik-*|xml-apis-ext-*|xmlgraphics-commons-*) continue ;;
	esac
	cp "$j" "$STAGE/lib/"
	cp_entries+=("lib/$n")
done
{
	grep -v '^Bundle-ClassPath:' "$PART/META-INF/MANIFEST.MF" | tr -d '\r' | sed '/^$/d'
	echo "Bundle-ClassPath: ."
	for e in "${cp_entries[@]}"; do echo " ,$e"; done
} > "$RCP_HOME/MANIFEST.MF"
rm -rf "$STAGE/META-INF/MANIFEST.MF"
CONSOLE_JAR=$PLUGINS/com.britevio.boom.gui_$VERSION.jar
"$JAVA_HOME/bin/jar" --create --no-compress --file "$CONSOLE_JAR" --manifest "$RCP_HOME/MANIFEST.MF" -C "$STAGE" .
rm -rf "$STAGE"
echo "run-console: console bundle $CONSOLE_JAR"

# 4. config.ini: every bundle installed; common, scr, event started at level 2, core.runtime at 4
OSGI_JAR=$(ls "$PLUGINS"/org.eclipse.osgi_*.jar | head -1)
LAUNCHER_JAR=$(ls "$PLUGINS"/org.eclipse.equinox.launcher_*.jar | head -1)
bundles=()
for b in "$PLUGINS"/*; do
	n=$(basename "$b")
	case $n in
		org.eclipse.osgi_*|org.eclipse.equinox.launcher_*) continue ;;
		org.eclipse.equinox.common_*|org.apache.felix.scr_*|org.eclipse.equinox.event_*) bundles+=("reference:file:$b@2:start") ;;
		org.eclipse.core.runtime_*) bundles+=("reference:file:$b@4:start") ;;
		*) bundles+=("reference:file:$b") ;;
	esac
done
rm -rf "$CONFIG"
mkdir -p "$CONFIG" "$RCP_HOME/work"
{
	echo "osgi.framework=file:$OSGI_JAR"
	echo "osgi.bundles=$(IFS=,; echo "${bundles[*]}")"
	echo "osgi.bundles.defaultStartLevel=4"
	echo "eclipse.application=com.britevio.boom.gui.application"
	echo "eclipse.product=com.britevio.boom.gui.product"
	echo "org.osgi.framework.system.packages.extra=sun.security.x509,sun.security.pkcs,sun.security.pkcs10,sun.security.util,sun.net.www.protocol.http,com.sun.org.apache.xml.internal.security.utils"
} > "$CONFIG/config.ini"

[ "${RCP_PREPARE_ONLY:-}" = 1 ] && { echo "run-console: prepared in $RCP_HOME"; exit 0; }

# 5. a display
XVFB_PID=
if [ -z "${DISPLAY:-}" ]; then
	export DISPLAY=:99
	# an X server already on :99 (its lock file names a live process) is used as it is
	if ! { [ -f /tmp/.X99-lock ] && kill -0 "$(tr -d ' ' < /tmp/.X99-lock)" 2>/dev/null; }; then
		if ! command -v Xvfb >/dev/null; then
			echo "run-console: no DISPLAY and no Xvfb: apt-get install -y xvfb" >&2
			exit 1
		fi
		Xvfb :99 -screen 0 1280x1024x24 -nolisten tcp >/dev/null 2>&1 &
		XVFB_PID=$!
		trap '[ -n "$XVFB_PID" ] && kill $XVFB_PID 2>/dev/null' EXIT
		for _ in $(seq 50); do [ -e /tmp/.X11-unix/X99 ] && break; sleep 0.1; done
	fi
fi
export NO_AT_BRIDGE=1

# 6. start
cd "$RCP_HOME/work"
"$JAVA_HOME/bin/java" \
	--add-exports java.base/sun.security.x509=ALL-UNNAMED --add-exports java.base/sun.security.pkcs=ALL-UNNAMED \
	--add-exports java.base/sun.security.pkcs10=ALL-UNNAMED --add-exports java.base/sun.security.util=ALL-UNNAMED \
	--add-exports java.base/sun.net.www.protocol.http=ALL-UNNAMED \
	--add-exports java.xml.crypto/com.sun.org.apache.xml.internal.security.utils=ALL-UNNAMED \
	--add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.util=ALL-UNNAMED \
	--enable-native-access=ALL-UNNAMED ${RCP_VMARGS:-} \
	-jar "$LAUNCHER_JAR" -configuration "$CONFIG" -data @noDefault -consoleLog "$@"
