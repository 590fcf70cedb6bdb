#!/bin/sh
# Stand-in for the Nexus repository: serves stubs/nexus over HTTP at http://127.0.0.1:8082, in the
# background. It takes any credentials.
cd "$(dirname "$0")/nexus"
curl -s -o /dev/null http://127.0.0.1:8082/ && exit 0
nohup python3 -m http.server 8082 --bind 127.0.0.1 </dev/null >/dev/null 2>&1 &
sleep 1
