#!/bin/sh
# After a load (OracleLoader and RealtimeMapper run it from Server/run): re-creates the keys and
# indexes of the GEM model ../config/gem/gem.ini that gemcln.sh dropped, by running the model's
# create scripts for them (written to ./<gemdb>/) on the database.
# gempst.sh <server> <user> <pw> <gemdb> [<eprise>]
mkdir -p "$4" &&
java -cp '../lib/*' nl.cyrofen.cea.gem.SqlGenerator -DBS "$1" -INI ../config/gem/gem.ini -FILE -DIR "$4" -CREATE &&
exec java -cp '../lib/*' standin.db2.Clp "$1" "$2" "$3" "$4" "$4/gem_crtindex.sql" "$4/gem_crtcons.sql"
