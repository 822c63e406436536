#!/usr/bin/env bash
# Instala (pelos pacotes do Debian, quando faltar), inicia o PostgreSQL e cria o usuário e o banco
# de application.properties. Pode ser executado mais de uma vez.
set -euo pipefail

DB_NAME="${DB_NAME:-stocka_exportador}"
DB_USER="${DB_USER:-stocka}"
DB_PASSWORD="${DB_PASSWORD:-stocka}"

SUDO=""
[ "$(id -u)" -ne 0 ] && SUDO="sudo"

if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
    $SUDO apt-get update -q
    DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -q postgresql
fi

# Sem cluster criado (pacote instalado sem o cluster padrão), cria um.
versao=$(ls /usr/lib/postgresql | sort -V | tail -n 1)
if [ -z "$(pg_lsclusters -h 2>/dev/null)" ]; then
    $SUDO pg_createcluster "$versao" main
fi

# Inicia cada cluster parado; o servidor roda como o usuário postgres.
pg_lsclusters -h | while read -r ver cluster _port status _rest; do
    if [ "$status" != "online" ]; then
        $SUDO pg_ctlcluster "$ver" "$cluster" start
    fi
done

psql_postgres() {
    if [ -n "$SUDO" ]; then
        (cd / && sudo -u postgres psql -v ON_ERROR_STOP=1 -qtA "$@")
    else
        (cd / && su postgres -s /bin/bash -c "psql -v ON_ERROR_STOP=1 -qtA $(printf '%q ' "$@")")
    fi
}

for _ in $(seq 1 30); do
    psql_postgres -c "SELECT 1" >/dev/null 2>&1 && break
    sleep 1
done

if [ "$(psql_postgres -c "SELECT 1 FROM pg_roles WHERE rolname = '$DB_USER'")" != "1" ]; then
    psql_postgres -c "CREATE ROLE $DB_USER LOGIN PASSWORD '$DB_PASSWORD'"
fi
# O banco do serviço e o dos testes (que apagam as tabelas entre um teste e outro).
for banco in "$DB_NAME" "${DB_NAME}_teste"; do
    if [ "$(psql_postgres -c "SELECT 1 FROM pg_database WHERE datname = '$banco'")" != "1" ]; then
        psql_postgres -c "CREATE DATABASE $banco OWNER $DB_USER"
    fi
done
echo "PostgreSQL pronto: bancos $DB_NAME e ${DB_NAME}_teste, usuário $DB_USER."
