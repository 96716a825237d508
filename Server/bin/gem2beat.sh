#!/bin/sh
# The aggregation after a load into a GEM database (OracleLoader runs it from Server/run):
# gem2beat.sh <server> <user> <pw> <eprise> <gemdb> <minutes>
exec java -cp '../lib/*' nl.cyrofen.gem2beat.Engine "$@"
