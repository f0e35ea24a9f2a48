#!/usr/bin/env bash
# Installs MariaDB from Debian's packages when missing, starts it on 127.0.0.1:3306 when it is not
# running (data, socket and log under DN_DB_DIR, /tmp/dn-mariadb by default), creates the database
# and user that the stand-in's default settings name, and loads the log and dictionary schemas.
set -euo pipefail
cd "$(dirname "$0")"
dir=${DN_DB_DIR:-/tmp/dn-mariadb}
if [ ! -x /usr/sbin/mariadbd ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
sql() { mariadb --socket="$dir/mariadb.sock" "$@"; }
if ! mariadb-admin --socket="$dir/mariadb.sock" ping >/dev/null 2>&1; then
    mkdir -p "$dir"
    [ -d "$dir/data/mysql" ] || mariadb-install-db --user=root --datadir="$dir/data" >"$dir/install.log"
    nohup mariadbd --user=root --datadir="$dir/data" --socket="$dir/mariadb.sock" --port=3306 \
        --bind-address=127.0.0.1 >"$dir/mariadb.log" 2>&1 &
    for _ in $(seq 60); do
        mariadb-admin --socket="$dir/mariadb.sock" ping >/dev/null 2>&1 && break
        sleep 1
    done
fi
sql -e "create database if not exists dnsys default charset utf8mb4;
        create user if not exists 'dnsys'@'%' identified by 'dnsys';
        create user if not exists 'dnsys'@'localhost' identified by 'dnsys';
        grant all on dnsys.* to 'dnsys'@'%';
        grant all on dnsys.* to 'dnsys'@'localhost';"
cat src/main/resources/BO_EU_DNSYS_OPER_LOG.sql stubs/bo_act_dict_kv_item.sql stubs/example/BO_EU_DEMO_ORDER.sql | sql dnsys
