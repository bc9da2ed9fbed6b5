#!/bin/bash
# Stand-in for the web server that hands out the launcher (ows.jar) and the application it starts
# (app.jnlp and its jars). Not the real server: it serves a static copy from
# target/ows-server with Python's http.server, on 127.0.0.1 only.
#   usage: bash stubs/ows-server/serve.sh [port]        (default port 8765; run `mvn package` first)
# The served ows.jar holds an "args" resource that points at this server, so it starts with no
# argument. Run this script again after the jar changes to try the launcher's self-update.
set -e
port=${1:-8765}
here=$(cd "$(dirname "$0")" && pwd)
jar="$here/../../target/octopus-ws-1.0.jar"
web="$here/../../target/ows-server"
[ -f "$jar" ] || { echo "No $jar: run mvn package first" >&2; exit 1; }
rm -rf "$web" && mkdir -p "$web"
cp "$here/app.jnlp" "$web/"
cp "$jar" "$web/octopus.jar"
cp "$jar" "$web/ows.jar"
python3 - "$web/ows.jar" "http://127.0.0.1:$port" <<'PY'
import sys, zipfile
jar, url = sys.argv[1], sys.argv[2]
with zipfile.ZipFile(jar, 'a') as z:
    z.writestr('args', '<args><cmd>start</cmd><jnlpUrl>%s/app.jnlp</jnlpUrl><owsJarUrl>%s/ows.jar</owsJarUrl></args>' % (url, url))
PY
echo "Serving $web at http://127.0.0.1:$port/"
exec python3 -m http.server "$port" --bind 127.0.0.1 --directory "$web"
