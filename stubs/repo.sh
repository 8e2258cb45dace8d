#!/usr/bin/env bash
# Stand-in for the update repository, which can't be had here: lays out DIR as mainloop asks
# (mxagentserver/current/linux/x86_32/ with upd_vermxagentinstaller.ini and
# mxagentinstaller.zip holding the installer stand-in built from stubs/MxAgentInstaller.java),
# to be served with `python3 -m http.server`. Usage: stubs/repo.sh DIR [VERSION]
set -eu
stubs=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$1/mxagentserver/current/linux/x86_32"
dest=$(cd "$1/mxagentserver/current/linux/x86_32" && pwd)
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
javac -d "$tmp/classes" "$stubs/MxAgentInstaller.java"
jar cfe "$tmp/mxagentinstaller.jar" MxAgentInstaller -C "$tmp/classes" .
rm -f "$dest/mxagentinstaller.zip"
(cd "$tmp" && jar cfM "$dest/mxagentinstaller.zip" mxagentinstaller.jar)
printf '[Installazione]\nInstallMxagentInstaller=%s\n' "${2:-1.0.0}" > "$dest/upd_vermxagentinstaller.ini"
