#!/usr/bin/env bash
# Starts the Parse backend on this machine: PostgreSQL with PostGIS, a fresh database, parse-server
# on 127.0.0.1:1337, and the seed data from seed.json. Safe to run again: the database is recreated.
set -euo pipefail
cd "$(dirname "$0")"
APP_ID=alveno-map
MASTER_KEY=alveno-master
PORT=1337
DB=alveno_map
DB_USER=alveno
DB_PASSWORD=alveno

[ -d node_modules/parse-server ] || npm install --no-audit --no-fund
pg_ctlcluster 15 main start 2>/dev/null || true
psql_admin() { runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 "$@"; }
for _ in $(seq 30); do psql_admin -c 'select 1' >/dev/null 2>&1 && break; sleep 1; done

pkill -f "parse-server --appId $APP_ID" 2>/dev/null && sleep 1 || true
psql_admin -c "DROP DATABASE IF EXISTS $DB"
psql_admin -c "DO \$\$ BEGIN IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = '$DB_USER') THEN CREATE ROLE $DB_USER LOGIN PASSWORD '$DB_PASSWORD'; END IF; END \$\$"
psql_admin -c "CREATE DATABASE $DB OWNER $DB_USER"
psql_admin -d "$DB" -c "CREATE EXTENSION IF NOT EXISTS postgis"

nohup node node_modules/parse-server/bin/parse-server --appId "$APP_ID" --masterKey "$MASTER_KEY" \
    --databaseURI "postgres://$DB_USER:$DB_PASSWORD@127.0.0.1:5432/$DB" \
    --host 127.0.0.1 --port "$PORT" --mountPath /parse --allowCustomObjectId true --cloud cloud.js \
    --filesAdapter @parse/fs-files-adapter --serverURL "http://127.0.0.1:$PORT/parse" > parse-server.log 2>&1 &
for _ in $(seq 60); do curl -sf "http://127.0.0.1:$PORT/parse/health" >/dev/null && break; sleep 1; done
curl -sf "http://127.0.0.1:$PORT/parse/health" >/dev/null || { cat parse-server.log; exit 1; }
node seed.js "http://127.0.0.1:$PORT/parse" "$APP_ID" "$MASTER_KEY" seed.json
