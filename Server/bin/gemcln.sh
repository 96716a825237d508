#!/bin/sh
# Empties a GEM database before a load (OracleLoader and RealtimeMapper run it from Server/run):
# the clean script of the GEM model ../config/gem/gem.ini, which drops the keys and indexes and
# empties the tables unless the database is sliding (the script's argument 1, which the DB2
# stand-in reads from standin.arg.1).
# gemcln.sh <server> <user> <pw> <gemdb> <eprise> <sliding: 0|1>
exec java -Dstandin.arg.1="${6:-0}" -cp '../lib/*' nl.cyrofen.cea.gem.SqlGenerator -DBS "$1" -INI ../config/gem/gem.ini -DBO -CON "$2/$3/$4" -CLEAN
