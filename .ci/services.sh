# Services the tests need; .ci/run sources it before the tests (". .ci/services.sh"), and so may a
# developer before "mvn -B verify". Safe to run again: it installs, creates and loads only what is
# missing.
#
# PostgreSQL for the database scheduler (QuartzSchedulerController, DbLoader): Debian's package,
# its cluster "main" started on localhost, a user and database "x4bam" with the tables of
# src/main/resources/de/lanritro/integration/starter/quartzscheduler/scheduler.sql (schema
# x4server). The connection settings are exported for the tests:
#   X4_SCHEDULER_DB_URL, X4_SCHEDULER_DB_USER, X4_SCHEDULER_DB_PASSWORD
# Without them the scheduler's database test is skipped (on CI, where CI=true, it fails instead).
#
# Tesseract for the OCR stand-in (stubs/com/asprise/util/ocr/OCR.java, through Tess4J): Debian's packages
# tesseract-ocr and tesseract-ocr-eng, the English language data in /usr/share/tesseract-ocr/5/tessdata.

x4_start_postgresql() (
	set -euo pipefail
	sql=src/main/resources/de/lanritro/integration/starter/quartzscheduler/scheduler.sql
	if ! command -v pg_ctlcluster >/dev/null || ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
		echo "services: installing PostgreSQL" >&2
		export DEBIAN_FRONTEND=noninteractive
		apt-get update -qq </dev/null >/dev/null
		apt-get install -y -qq postgresql </dev/null >/dev/null
	fi
	version=$(ls /usr/lib/postgresql | sort -V | tail -n 1)
	if ! pg_lsclusters -h | awk -v v="$version" '$1 == v && $2 == "main" { found = 1 } END { exit !found }'; then
		pg_createcluster "$version" main >&2
	fi
	install -d -o postgres -g postgres -m 2775 /var/run/postgresql
	if ! pg_ctlcluster "$version" main status >/dev/null 2>&1; then
		pg_ctlcluster "$version" main start >&2
	fi
	port=$(pg_lsclusters -h | awk -v v="$version" '$1 == v && $2 == "main" { print $3 }')
	for _ in $(seq 1 60); do
		pg_isready -q -h 127.0.0.1 -p "$port" && break
		sleep 0.5
	done
	pg_isready -q -h 127.0.0.1 -p "$port"

	admin() { runuser -u postgres -- psql -p "$port" -v ON_ERROR_STOP=1 -qtAX "$@" </dev/null; }
	if [ -z "$(admin -c "select 1 from pg_roles where rolname = 'x4bam'")" ]; then
		admin -c "create role x4bam login password 'x4bam'"
	fi
	if [ -z "$(admin -c "select 1 from pg_database where datname = 'x4bam'")" ]; then
		admin -c "create database x4bam owner x4bam"
	fi
	if [ -z "$(admin -d x4bam -c "select to_regclass('x4server.job')")" ]; then
		PGPASSWORD=x4bam psql -h 127.0.0.1 -p "$port" -U x4bam -d x4bam -v ON_ERROR_STOP=1 -qX -f "$sql" </dev/null
	fi
	echo "$port"
)

x4_install_tesseract() (
	set -euo pipefail
	if ! command -v tesseract >/dev/null || ! ls /usr/share/tesseract-ocr/*/tessdata/eng.traineddata >/dev/null 2>&1; then
		echo "services: installing Tesseract" >&2
		export DEBIAN_FRONTEND=noninteractive
		apt-get update -qq </dev/null >/dev/null
		apt-get install -y -qq tesseract-ocr tesseract-ocr-eng </dev/null >/dev/null
	fi
)

# Not "|| return 1": in such a list bash ignores the function's set -e, so a failing step would not stop it.
x4_postgresql_port=$(x4_start_postgresql)
x4_postgresql_status=$?
[ "$x4_postgresql_status" -eq 0 ] && [ -n "$x4_postgresql_port" ] || return 1
export X4_SCHEDULER_DB_URL="jdbc:postgresql://127.0.0.1:${x4_postgresql_port}/x4bam?currentSchema=x4server"
export X4_SCHEDULER_DB_USER=x4bam
export X4_SCHEDULER_DB_PASSWORD=x4bam
echo "services: PostgreSQL on 127.0.0.1:${x4_postgresql_port}, database x4bam (X4_SCHEDULER_DB_URL)"
x4_install_tesseract
[ "$?" -eq 0 ] || return 1
unset -f x4_start_postgresql x4_install_tesseract
unset x4_postgresql_port x4_postgresql_status
