-- The aggregation database AGGRDB and the consolidation database BEAT on the database stand-in,
-- for gem2beat.sh and the beat Engine. From Server/bin:
-- java -Dh2.bindAddress=127.0.0.1 -cp '../lib/*' org.h2.tools.RunScript -url 'jdbc:h2:../db/SECURITY;AUTO_SERVER=TRUE' -user SA -script ../config/beat/schemas.sql
CREATE SCHEMA AGGRDB;
SET SCHEMA AGGRDB;
RUNSCRIPT FROM 'classpath:/nl/cyrofen/gem2beat/g2b.sql';
CREATE TABLE g2b_history (loadtime TIMESTAMP, description VARCHAR(255));
CREATE TABLE g2b_processedchunks (chunkname VARCHAR(255) NOT NULL PRIMARY KEY);

CREATE SCHEMA BEAT;
SET SCHEMA BEAT;
RUNSCRIPT FROM 'classpath:/nl/cyrofen/gem2beat/g2b.sql';
CREATE TABLE g2b_beat_history (beatix INTEGER NOT NULL, aggr_name VARCHAR(255) NOT NULL);
CREATE ALIAS InsertAggregation_main_procedure FOR 'standin.beat.Procedures.insertAggregation';
CREATE ALIAS DeleteAggregation_main_procedure FOR 'standin.beat.Procedures.deleteAggregation';

CREATE SCHEMA IF NOT EXISTS CLMDB;
CREATE ALIAS CLMDB.DataSync_AddInstance FOR 'standin.beat.Procedures.addInstance';
CREATE ALIAS CLMDB.DataSync_RemoveInstance FOR 'standin.beat.Procedures.removeInstance';
