-- The tables and procedures of a g2b database, the same in an aggregation database and in the
-- consolidation database, on the database stand-in (H2). Run after SET SCHEMA <database>.
SET NON_KEYWORDS VALUE;
CREATE TABLE g2b_system (property VARCHAR(64) NOT NULL PRIMARY KEY, value VARCHAR(64), description VARCHAR(255));

-- per dimension: its groups, its combos of groups, and the groups of each combo
CREATE TABLE g2b_periodgroup (periodgroupix INTEGER NOT NULL PRIMARY KEY, periodgroupname VARCHAR(255) NOT NULL UNIQUE);
CREATE TABLE g2b_periodcombo (periodcomboix INTEGER NOT NULL PRIMARY KEY, periodcomboname VARCHAR(4000));
CREATE TABLE g2b_periodc2g (periodcomboix INTEGER NOT NULL, periodgroupix INTEGER NOT NULL);
CREATE TABLE g2b_objectgroup (objectgroupix INTEGER NOT NULL PRIMARY KEY, objectgroupname VARCHAR(255) NOT NULL UNIQUE);
CREATE TABLE g2b_objectcombo (objectcomboix INTEGER NOT NULL PRIMARY KEY, objectcomboname VARCHAR(4000));
CREATE TABLE g2b_objectc2g (objectcomboix INTEGER NOT NULL, objectgroupix INTEGER NOT NULL);
CREATE TABLE g2b_eventtypegroup (eventtypegroupix INTEGER NOT NULL PRIMARY KEY, eventtypegroupname VARCHAR(255) NOT NULL UNIQUE);
CREATE TABLE g2b_eventtypecombo (eventtypecomboix INTEGER NOT NULL PRIMARY KEY, eventtypecomboname VARCHAR(4000));
CREATE TABLE g2b_eventtypec2g (eventtypecomboix INTEGER NOT NULL, eventtypegroupix INTEGER NOT NULL);
CREATE TABLE g2b_sourcegroup (sourcegroupix INTEGER NOT NULL PRIMARY KEY, sourcegroupname VARCHAR(255) NOT NULL UNIQUE);
CREATE TABLE g2b_sourcecombo (sourcecomboix INTEGER NOT NULL PRIMARY KEY, sourcecomboname VARCHAR(4000));
CREATE TABLE g2b_sourcec2g (sourcecomboix INTEGER NOT NULL, sourcegroupix INTEGER NOT NULL);
CREATE TABLE g2b_platformgroup (platformgroupix INTEGER NOT NULL PRIMARY KEY, platformgroupname VARCHAR(255) NOT NULL UNIQUE);
CREATE TABLE g2b_platformcombo (platformcomboix INTEGER NOT NULL PRIMARY KEY, platformcomboname VARCHAR(4000));
CREATE TABLE g2b_platformc2g (platformcomboix INTEGER NOT NULL, platformgroupix INTEGER NOT NULL);
CREATE TABLE g2b_targetgroup (targetgroupix INTEGER NOT NULL PRIMARY KEY, targetgroupname VARCHAR(255) NOT NULL UNIQUE);
CREATE TABLE g2b_targetcombo (targetcomboix INTEGER NOT NULL PRIMARY KEY, targetcomboname VARCHAR(4000));
CREATE TABLE g2b_targetc2g (targetcomboix INTEGER NOT NULL, targetgroupix INTEGER NOT NULL);
CREATE TABLE g2b_origingroup (origingroupix INTEGER NOT NULL PRIMARY KEY, origingroupname VARCHAR(255) NOT NULL UNIQUE);
CREATE TABLE g2b_origincombo (origincomboix INTEGER NOT NULL PRIMARY KEY, origincomboname VARCHAR(4000));
CREATE TABLE g2b_originc2g (origincomboix INTEGER NOT NULL, origingroupix INTEGER NOT NULL);

-- the facts: event counts by time, the combo of each dimension and severity
CREATE TABLE g2b_hours (timestamp TIMESTAMP,
    periodcomboix INTEGER, objectcomboix INTEGER, eventtypecomboix INTEGER, sourcecomboix INTEGER, platformcomboix INTEGER, targetcomboix INTEGER, origincomboix INTEGER,
    hits INTEGER, polexhits INTEGER, atthits INTEGER, failhits INTEGER, severity INTEGER);
CREATE TABLE g2b_days (daydate DATE,
    periodcomboix INTEGER, objectcomboix INTEGER, eventtypecomboix INTEGER, sourcecomboix INTEGER, platformcomboix INTEGER, targetcomboix INTEGER, origincomboix INTEGER,
    hits INTEGER, polexhits INTEGER, atthits INTEGER, failhits INTEGER, severity INTEGER);
CREATE TABLE g2b_weeks (yearnr INTEGER, weeknr INTEGER,
    periodcomboix INTEGER, objectcomboix INTEGER, eventtypecomboix INTEGER, sourcecomboix INTEGER, platformcomboix INTEGER, targetcomboix INTEGER, origincomboix INTEGER,
    hits INTEGER, polexhits INTEGER, atthits INTEGER, failhits INTEGER, severity INTEGER);
CREATE TABLE g2b_months (yearnr INTEGER, monthnr INTEGER,
    periodcomboix INTEGER, objectcomboix INTEGER, eventtypecomboix INTEGER, sourcecomboix INTEGER, platformcomboix INTEGER, targetcomboix INTEGER, origincomboix INTEGER,
    hits INTEGER, polexhits INTEGER, atthits INTEGER, failhits INTEGER, severity INTEGER);
CREATE TABLE g2b_years (yearnr INTEGER,
    periodcomboix INTEGER, objectcomboix INTEGER, eventtypecomboix INTEGER, sourcecomboix INTEGER, platformcomboix INTEGER, targetcomboix INTEGER, origincomboix INTEGER,
    hits INTEGER, polexhits INTEGER, atthits INTEGER, failhits INTEGER, severity INTEGER);

CREATE ALIAS BeatStoreFacts_declare_collection_tables FOR 'nl.cyrofen.gem2beat.BeatStoreFacts.declareCollectionTables';
CREATE ALIAS BeatStoreFacts_set_p_combo FOR 'nl.cyrofen.gem2beat.BeatStoreFacts.setPCombo';
CREATE ALIAS BeatStoreFacts_insert_update_facts FOR 'nl.cyrofen.gem2beat.BeatStoreFacts.insertUpdateFacts';
