#!/usr/bin/env bash
# Installs MariaDB (Debian's package) when it is missing, starts it and loads the sample database
# that the pipeline stand-in's queries run on. Run as root.
set -euo pipefail
if ! command -v mariadbd >/dev/null && [ ! -x /usr/sbin/mariadbd ]; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
service mariadb start
mariadb < "$(dirname "$0")/sample.sql"
