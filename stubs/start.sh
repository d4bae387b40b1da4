#!/usr/bin/env bash
# Starts the local stand-in backend used by tests and manual runs (idempotent, works from any cwd):
#   PostgreSQL 15 on localhost:5433 (data in target/stubs/pgdata, run as the postgres user when root),
#   parse-server + cloud functions on http://localhost:1337/parse, images on /images,
#   the OAuth sign-in stand-in on https://127.0.0.1:443 (self-signed cert for accounts.google.com and
#   www.googleapis.com). Writes target/stubs/{hosts,truststore.p12 (PKCS12, password changeit),server.log,server.pid}.
# Seed data (backend/seed.json) is upserted at every run.
set -euo pipefail

REPO="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
BACKEND="$REPO/stubs/backend"
OUT="$REPO/target/stubs"
PG_BIN=/usr/lib/postgresql/15/bin
PG_PORT="${STUB_PG_PORT:-5433}"
DB=livesubcount
export STUB_DIR="$OUT"
export STUB_DATABASE_URI="postgres://postgres@localhost:$PG_PORT/$DB"

log() { echo "[stubs] $*"; }
as_pg() { if [ "$(id -u)" = 0 ]; then (cd / && runuser -u postgres -- "$@"); else (cd / && "$@"); fi; }
health() {
  node -e "require('http').get('http://localhost:1337/parse/health',r=>process.exit(r.statusCode===200?0:1)).on('error',()=>process.exit(1))"
}

mkdir -p "$OUT"
chmod o+x "$REPO/target" "$OUT" 2>/dev/null || true

# 1. node dependencies
if [ ! -d "$BACKEND/node_modules" ]; then
  log "npm ci"
  (cd "$BACKEND" && npm ci --no-audit --no-fund >"$OUT/npm.log" 2>&1) || { tail -n 30 "$OUT/npm.log"; exit 1; }
fi

# 2. PostgreSQL. The data dir must be reachable by the postgres user; if a parent folder of the
#    repo is not traversable by it (e.g. a clone under /root), fall back to a folder in /tmp
#    named after the repo path.
PGDATA="$OUT/pgdata"
if [ "$(id -u)" = 0 ] && ! runuser -u postgres -- test -x "$OUT"; then
  PGDATA="/tmp/livesubcount-pgdata-$(printf '%s' "$REPO" | sha1sum | cut -c1-12)"
  log "postgres cannot reach $OUT; using $PGDATA"
fi
if [ ! -f "$PGDATA/PG_VERSION" ]; then
  log "initdb $PGDATA"
  mkdir -p "$PGDATA"
  [ "$(id -u)" = 0 ] && chown postgres:postgres "$PGDATA"
  chmod 700 "$PGDATA"
  as_pg "$PG_BIN/initdb" -D "$PGDATA" -U postgres --auth=trust -E UTF8 >"$OUT/initdb.log" 2>&1 \
    || { tail -n 30 "$OUT/initdb.log"; exit 1; }
fi
if ! as_pg "$PG_BIN/pg_ctl" status -D "$PGDATA" >/dev/null 2>&1; then
  log "starting PostgreSQL on port $PG_PORT"
  as_pg "$PG_BIN/pg_ctl" start -D "$PGDATA" -w -t 60 -l "$PGDATA/postgres.log" \
    -o "-p $PG_PORT -c listen_addresses=localhost -c unix_socket_directories=''" >/dev/null \
    || { tail -n 30 "$PGDATA/postgres.log"; exit 1; }
fi
if [ "$(as_pg "$PG_BIN/psql" -h localhost -p "$PG_PORT" -U postgres -tAc "SELECT 1 FROM pg_database WHERE datname='$DB'")" != 1 ]; then
  as_pg "$PG_BIN/createdb" -h localhost -p "$PG_PORT" -U postgres "$DB"
fi

# 3. Certificate, trust store and hosts file for the sign-in stand-in (made once)
if [ ! -f "$OUT/truststore.p12" ] || [ ! -f "$OUT/oauth.key" ]; then
  log "generating certificate and trust store"
  rm -f "$OUT/truststore.p12"
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -keyout "$OUT/oauth.key" -out "$OUT/oauth.crt" \
    -subj "/CN=accounts.google.com" \
    -addext "subjectAltName=DNS:accounts.google.com,DNS:www.googleapis.com" 2>/dev/null
  keytool -importcert -noprompt -alias oauth-stub -file "$OUT/oauth.crt" \
    -keystore "$OUT/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
printf '127.0.0.1 localhost\n127.0.0.1 accounts.google.com www.googleapis.com\n' >"$OUT/hosts"

# 4. The node server (detached); re-seed when it is already running
if health; then
  (cd "$BACKEND" && node seed.js) >>"$OUT/server.log" 2>&1 || { tail -n 30 "$OUT/server.log"; exit 1; }
  log "server already running; seed reloaded"
  exit 0
fi
log "starting node server (log: $OUT/server.log)"
(cd "$BACKEND" && exec setsid nohup node server.js) >>"$OUT/server.log" 2>&1 </dev/null &
for _ in $(seq 1 60); do
  if health; then log "ready: http://localhost:1337/parse"; exit 0; fi
  sleep 1
done
log "server did not become healthy within 60 s"
tail -n 40 "$OUT/server.log"
exit 1
