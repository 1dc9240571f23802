#!/bin/sh
# Starts the database backup tool in the product's home (this script's parent folder).
# JAVA_OPTS=-DisPPM=true makes it an upgrade run.
cd "$(dirname "$0")/.." || exit 1
exec java $JAVA_OPTS -cp "target/classes:target/dependency/*" jdbc.BackupDB "$@"
