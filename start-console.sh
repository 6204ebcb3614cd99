#!/bin/sh
# Starts the KVM device stand-in on 127.0.0.1 and the console applet in IcedTea-Web (javaws) on
# the current DISPLAY. Applet parameters may be added or overridden: ./start-console.sh InFrame=yes
# DEVICE_PORT sets the stand-in's port (default 5900; TLS on the next one, host direct connections
# on the one after); DEVICE_ARGS adds options of the stand-in. Over TLS: ./start-console.sh SSL=force
set -e
cd "$(dirname "$0")"
[ -f console/target/remoteconsole.jar ] && [ -f stubs/device/target/kvm-device-1.0.jar ] || mvn -q package -DskipTests
PORT=${DEVICE_PORT:-5900}
# the device sends its video settings only to a console granted them
VIDEO=
for p in "$@"; do case $p in VS_PERM_STD=yes|VS_PERM_ADV=yes) VIDEO=--video-settings ;; esac; done
RUN=$PWD/console/target/start
mkdir -p "$RUN"
java -cp stubs/device/target/kvm-device-1.0.jar stub.device.KvmDevice --port "$PORT" --ids console \
    --tls-port $((PORT + 1)) --tls-dir "$RUN" --host-port $((PORT + 2)) $VIDEO $DEVICE_ARGS &
DEVICE=$!
trap 'kill $DEVICE 2>/dev/null' EXIT INT TERM

# The console runs as a signed applet: the key is made once, here; -Xtrustall stands for the user
# trusting it. The plug-in's classes (stubs/plugin) come with it, as the browser's plug-in gave them.
[ -f "$RUN/key.jks" ] || keytool -genkeypair -keystore "$RUN/key.jks" -storepass console -keypass console \
    -alias console -dname CN=console -keyalg RSA -validity 3650 2>/dev/null
cp console/target/remoteconsole.jar "$RUN/"
cp stubs/plugin/target/plugin-stubs-1.0.jar "$RUN/plugin-stubs.jar"
# the remote desktop client's stand-in, which the console loads from its code base
cp console/target/rcrdp.jar "$RUN/"
for jar in remoteconsole plugin-stubs rcrdp; do
  jarsigner -keystore "$RUN/key.jks" -storepass console "$RUN/$jar.jar" console >/dev/null
done

{
  echo '<?xml version="1.0" encoding="UTF-8"?>'
  echo "<jnlp spec=\"1.0+\" codebase=\"file://$RUN/\" href=\"console.jnlp\">"
  echo '  <information><title>Remote Console</title><vendor>app.remoteconsole</vendor></information>'
  echo '  <security><all-permissions/></security>'
  echo '  <resources><j2se version="1.7+"/><jar href="remoteconsole.jar" main="true"/><jar href="plugin-stubs.jar"/>'
  echo "    <property name=\"javax.net.ssl.trustStore\" value=\"$RUN/trust.p12\"/>"
  echo '    <property name="javax.net.ssl.trustStorePassword" value="console"/></resources>'
  echo '  <applet-desc name="RemoteConsole" main-class="app.remoteconsole.RemoteConsoleApplet" width="1100" height="960">'
  for p in HOST=127.0.0.1 PORT=$PORT SSLPORT=$((PORT + 1)) APPLET_ID=console "$@"; do
    echo "    <param name=\"${p%%=*}\" value=\"${p#*=}\"/>"
  done
  echo '  </applet-desc>'
  echo '</jnlp>'
} > "$RUN/console.jnlp"
javaws -Xnofork -Xtrustall "$RUN/console.jnlp"
