-- The tables of the central configuration store (CLMDB) that the forensic indexer daemon and
-- searcher read, on the database stand-in in their plainest form: rep_server names each server's
-- id and chunk depot (IndexerDaemon <servername>); SRC_V_PROPERTIES is LMDB's table (lmdb.sql)
-- with the server id, empty (no sublog has its GSL name overridden). From Server/run, once:
--   java -cp '../lib/*' standin.db2.Clp LOCALDB2 DB2ADMIN db2admin CLMDB ../config/clmdb.sql
CREATE TABLE rep_server (servername VARCHAR(64) NOT NULL, serverid INTEGER NOT NULL, depot_unc VARCHAR(255))
!
INSERT INTO rep_server VALUES ('X', 7, '../depot')
!
CREATE TABLE SRC_V_PROPERTIES (serverid INTEGER NOT NULL, sourceid INTEGER NOT NULL, handle VARCHAR(64) NOT NULL, value VARCHAR(255))
!
