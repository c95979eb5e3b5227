#!/usr/bin/env bash
# Starts the local backend (stubs/backend/index.js: parse-server on PostgreSQL 15 with cloud/main.js,
# and the Facebook Graph, geocoding and push stand-ins) and returns once it answers on :1337 with the schema set.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
cd "$here"

if curl -sf http://localhost:1337/parse/health >/dev/null 2>&1; then
  echo "backend already running"; exit 0
fi

pg_lsclusters -h 2>/dev/null | grep -q '^15 *main' || pg_createcluster 15 main >/dev/null
pg_ctlcluster 15 main start 2>/dev/null || true
for i in $(seq 30); do pg_isready -q -h localhost && break; sleep 1; done
psql_() { su postgres -c "psql -v ON_ERROR_STOP=1 -tAc \"$1\""; }
[ "$(psql_ "SELECT 1 FROM pg_roles WHERE rolname='spottr'")" = 1 ] || psql_ "CREATE ROLE spottr LOGIN PASSWORD 'spottr'"
[ "$(psql_ "SELECT 1 FROM pg_database WHERE datname='spottr'")" = 1 ] || psql_ "CREATE DATABASE spottr OWNER spottr"

[ -d node_modules ] || npm ci --no-audit --no-fund

nohup node index.js > "$here/backend.log" 2>&1 &
for i in $(seq 90); do
  if grep -q "^backend on" "$here/backend.log"; then echo "backend up"; exit 0; fi
  sleep 1
done
echo "backend did not start:"; tail -50 "$here/backend.log"; exit 1
