#!/usr/bin/env bash
# Starts the MariaDB the cloud stand-in keeps its state in (database qup_dev on 127.0.0.1:33060, user qup_dev),
# in a throw-away data folder, unless one already answers there. It stays running in the background.
set -eu
sock=/tmp/qup-mariadb/sock
mariadb --no-defaults -S "$sock" -uroot -e 'SELECT 1' >/dev/null 2>&1 && exit 0
rm -rf /tmp/qup-mariadb && mkdir -p /tmp/qup-mariadb
mariadb-install-db --no-defaults --datadir=/tmp/qup-mariadb/data --auth-root-authentication-method=normal --user="$(id -un)" >/dev/null
nohup /usr/sbin/mariadbd --no-defaults --datadir=/tmp/qup-mariadb/data --port=33060 --socket="$sock" --bind-address=127.0.0.1 \
    --user="$(id -un)" --pid-file=/tmp/qup-mariadb/pid >/tmp/qup-mariadb/log 2>&1 &
for i in $(seq 60); do mariadb --no-defaults -S "$sock" -uroot -e 'SELECT 1' >/dev/null 2>&1 && break; sleep 1; done
mariadb --no-defaults -S "$sock" -uroot -e "CREATE DATABASE IF NOT EXISTS qup_dev; CREATE USER IF NOT EXISTS 'qup_dev'@'localhost' IDENTIFIED BY 'DB_PASSWORD_PLACEHOLDER'; GRANT ALL ON qup_dev.* TO 'qup_dev'@'localhost';"
