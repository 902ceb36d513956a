#!/usr/bin/env bash
# Starts UBungee in the stand-in proxy, reading player lines from standard input (see README).
# Builds when needed, starts MariaDB and Redis, creates the database from schema.sql (and the login
# plug-in's table from stubs/user_profiles.sql) and lays out run/ with the plugin, its secret.yml
# and a config.yml whose webhooks point at the stand-in.
set -eu
cd "$(dirname "$0")"
[ -f target/UBungee.jar ] || mvn -B -q package -DskipTests >&2
bash scripts/services ubungee ubungee ubungee >&2
mariadb ubungee < src/main/resources/schema.sql
mariadb ubungee < stubs/user_profiles.sql
mkdir -p run/plugins/UBungee
cp target/UBungee.jar run/plugins/
web=8765
[ -f run/plugins/UBungee/secret.yml ] || cat > run/plugins/UBungee/secret.yml <<YML
mysql:
  enable: true
  jbdc: jdbc:mysql://localhost:3306/ubungee?user=ubungee&password=ubungee
redis:
  enable: true
  host: localhost
  port: 6379
  password: null
YML
[ -f run/plugins/UBungee/config.yml ] || sed -E "s#^  (join|chat|report|rank): ''#  \1: 'http://localhost:$web/webhook/\1'#" \
  src/main/resources/config.yml > run/plugins/UBungee/config.yml
cd run
exec java -Dhttp.proxyHost=localhost -Dhttp.proxyPort=$web -Dstandin.web=$web -Dstandin.addresses=../stubs/addresses.tsv \
  -Dstandin.database="jdbc:mysql://localhost:3306/ubungee?user=ubungee&password=ubungee" \
  -cp "../target/UBungee-proxy.jar:../target/proxy-lib/*" standin.StandInProxy
