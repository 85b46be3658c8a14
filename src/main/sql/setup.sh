#!/bin/sh
# Creates the role and database jobcontrol on the local PostgreSQL and loads schema.sql into it.
# Installs and starts PostgreSQL where it is missing or down. Run as root.
set -e
cd "$(dirname "$0")"
if ! command -v pg_lsclusters >/dev/null 2>&1; then
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
pg_lsclusters -h | grep -q online || service postgresql start
pg_isready -q -t 30 -h localhost
sql() { su postgres -c "psql -q -v ON_ERROR_STOP=1 $*"; }
[ "$(sql "-tA -c \"SELECT 1 FROM pg_roles WHERE rolname = 'jobcontrol'\"")" = 1 ] ||
    sql "-c \"CREATE ROLE jobcontrol LOGIN PASSWORD 'jobcontrol'\""
[ "$(sql "-tA -c \"SELECT 1 FROM pg_database WHERE datname = 'jobcontrol'\"")" = 1 ] ||
    sql "-c \"CREATE DATABASE jobcontrol OWNER jobcontrol\""
[ "$(sql "-tA -d jobcontrol -c \"SELECT to_regclass('job') IS NOT NULL\"")" = t ] ||
    PGPASSWORD=jobcontrol psql -q -v ON_ERROR_STOP=1 -h localhost -U jobcontrol -d jobcontrol -f schema.sql
