#!/bin/sh
# Stand-in database: sets up the home's own PostgreSQL in pgsql/ (pgsql/data, and pgsql/bin/pg_ctl,
# which the backup tool calls), starts it on the port of the DB settings, and loads backupdb.sql
# into a fresh database. initdb and pg_ctl refuse root: as root they run as the postgres user.
set -e
cd "$(dirname "$0")/../.."
pgbin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
port=$(sed -n 's/^port=//p' conf/OpManager/database_params.conf)
as_owner() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }

mkdir -p pgsql/bin
cat > pgsql/bin/pg_ctl <<SCRIPT
#!/bin/sh
# The home's pg_ctl: the system's, run as the postgres user when called as root.
if [ "\$(id -u)" = 0 ]; then exec runuser -u postgres -- $pgbin/pg_ctl "\$@"; fi
exec $pgbin/pg_ctl "\$@"
SCRIPT
chmod +x pgsql/bin/pg_ctl
if [ ! -f pgsql/data/PG_VERSION ]; then
    mkdir -p pgsql/data
    if [ "$(id -u)" = 0 ]; then
        chown postgres pgsql/data
        # the postgres user must reach the home's folder
        d=$PWD; while [ "$d" != / ]; do chmod o+x "$d"; d=$(dirname "$d"); done
    fi
    as_owner "$pgbin/initdb" -D pgsql/data -U postgres --auth=trust >/dev/null
    printf "listen_addresses = 'localhost'\nunix_socket_directories = ''\n" >> pgsql/data/postgresql.conf
fi
pgsql/bin/pg_ctl -D pgsql/data status >/dev/null 2>&1 ||
    pgsql/bin/pg_ctl -D pgsql/data -w -l pgsql/data/server.log -o "-p $port" start
"$pgbin/psql" -q -h localhost -p "$port" -U postgres -c "DROP DATABASE IF EXISTS backupdb" -c "CREATE DATABASE backupdb"
"$pgbin/psql" -q -h localhost -p "$port" -U postgres -d backupdb -v ON_ERROR_STOP=1 -f stubs/db/backupdb.sql
