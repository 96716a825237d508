-- The view of the configuration store (LMDB) that the mappers read the GSL names of sublogs from
-- (CSPMapper), on the database stand-in in its plainest form: a table, empty (no sublog has its
-- GSL name overridden). From Server/run, once:
--   java -cp '../lib/*' standin.db2.Clp LOCALDB2 DB2ADMIN db2admin LMDB ../config/lmdb.sql
CREATE TABLE SRC_V_PROPERTIES (sourceid INTEGER NOT NULL, handle VARCHAR(64) NOT NULL, value VARCHAR(255))
!
