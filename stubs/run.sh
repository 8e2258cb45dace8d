#!/usr/bin/env bash
# Starts dornebex against the stand-ins. Usage: stubs/run.sh [-Ddornebex.…=…]
# The installation folder is run/ (ignored by git): confinst.ini and stubs/mxserver.ini are
# copied there once, so they can be edited between runs, and jre/<InstallMxagentJre> is linked
# to the running JDK. It serves the repository stand-in (stubs/repo.sh, version REPO_VERSION)
# with python3 -m http.server on REPO_PORT; when confinst.ini names no HTTPRepo, dnsmasq answers
# the SRV record (RecordDnsHTTPRepo, or the default) with localhost:REPO_PORT; with
# -Ddornebex.mode=1 it starts stubs/MxServer.java (version MXSERVER_VERSION) at mxserver.ini's
# Port, writing to run/mxserver.out. It ends with the program's exit code.
set -u
root=$(cd "$(dirname "$0")/.." && pwd)
inst="$root/run"
repo_port=${REPO_PORT:-8765}
[ -f "$root/dist/dornebex.jar" ] || mvn -B -q -f "$root/pom.xml" package -DskipTests || exit 2
mkdir -p "$inst/jre"
[ -f "$inst/confinst.ini" ] || cp "$root/confinst.ini" "$inst/"
[ -f "$inst/mxserver.ini" ] || cp "$root/stubs/mxserver.ini" "$inst/"
ini() { sed -n "s/^[[:space:]]*$1[[:space:]]*=[[:space:]]*//p" "$inst/$2" | tr -d '\r' | head -n 1; }
jre=$(ini InstallMxagentJre confinst.ini)
[ -z "$jre" ] || ln -sfn "$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")" "$inst/jre/$jre"

pids=()
repo=$(mktemp -d)
trap 'kill "${pids[@]}" 2>/dev/null; rm -rf "$repo"' EXIT
attendi() { for _ in $(seq 100); do (: >"/dev/tcp/127.0.0.1/$1") 2>/dev/null && return; sleep 0.1; done; }

bash "$root/stubs/repo.sh" "$repo" "${REPO_VERSION:-1.0.0}" || exit 2
python3 -m http.server "$repo_port" --bind 127.0.0.1 --directory "$repo" >"$inst/repository.out" 2>&1 &
pids+=($!); attendi "$repo_port"

opzioni=()
if [ -z "$(ini HTTPRepo confinst.ini)" ]; then
  record=$(ini RecordDnsHTTPRepo confinst.ini)
  dns_port=${DNS_PORT:-8767}
  dnsmasq -k --conf-file=/dev/null --port="$dns_port" --listen-address=127.0.0.1 --bind-interfaces \
    --no-resolv --no-hosts --pid-file= --srv-host="${record:-_http._tcp.repo.example},localhost,$repo_port" &
  pids+=($!); attendi "$dns_port"
  opzioni+=("-Djava.naming.provider.url=dns://127.0.0.1:$dns_port")
fi
case " $* " in
  *" -Ddornebex.mode=1 "*)
    port=$(ini Port mxserver.ini)
    java "$root/stubs/MxServer.java" "$port" "${MXSERVER_VERSION:-2.0.0}" >"$inst/mxserver.out" 2>&1 &
    pids+=($!); attendi "$port" ;;
esac

cd "$inst" && LD_LIBRARY_PATH="$root/dist" java "${opzioni[@]}" "$@" -jar "$root/dist/dornebex.jar"
