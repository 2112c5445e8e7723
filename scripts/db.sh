#!/usr/bin/env bash
# Starts MariaDB when it is not running, and creates the database and user that application.yml names.
set -e
if ! mysqladmin ping --silent 2>/dev/null; then
    service mariadb start || service mysql start
fi
mysql -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS platfrom DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'platfrom'@'localhost' IDENTIFIED BY 'platfrom';
GRANT ALL ON platfrom.* TO 'platfrom'@'localhost';
FLUSH PRIVILEGES;
SQL
