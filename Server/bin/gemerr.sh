#!/bin/sh
# Marks a GEM database whose load failed (OracleLoader.setErrorState, from Server/run) by running
# the script gemerr.sql on it.
# gemerr.sh <server> <user> <pw> <gemdb>
exec java -cp '../lib/*' standin.db2.Clp "$1" "$2" "$3" "$4" gemerr.sql
