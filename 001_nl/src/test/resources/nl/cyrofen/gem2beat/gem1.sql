-- GEM1: the tables of a GEM database that the aggregation reads, with four events in two chunks.
-- Source member 1 is in group Users, member 2 in Users and Admins; every other member 1 in All.
CREATE SCHEMA GEM1;
SET SCHEMA GEM1;
CREATE TABLE gem_chunk (chunkix INTEGER, chunkname VARCHAR(255));
CREATE TABLE gem_chunkmember (eventix INTEGER, chunkix INTEGER);
CREATE TABLE gem_attention (eventix INTEGER);
CREATE TABLE gem_event (eventix INTEGER, eventtimestamp TIMESTAMP, eventcount INTEGER, periodix INTEGER, objectix INTEGER, eventtypeix INTEGER, sourceix INTEGER, platformix INTEGER, targetix INTEGER, originix INTEGER,
    failure INTEGER, notpolicy INTEGER, severity INTEGER);
CREATE TABLE gem_periodgroup (periodgroupix INTEGER, periodgroupname VARCHAR(255));
CREATE TABLE gem_periodmember (periodix INTEGER, periodgroupix INTEGER);
INSERT INTO gem_periodgroup VALUES (1, 'All');
INSERT INTO gem_periodmember VALUES (1, 1);
CREATE TABLE gem_objectgroup (objectgroupix INTEGER, objectgroupname VARCHAR(255));
CREATE TABLE gem_objectmember (objectix INTEGER, objectgroupix INTEGER);
INSERT INTO gem_objectgroup VALUES (1, 'All');
INSERT INTO gem_objectmember VALUES (1, 1);
CREATE TABLE gem_eventtypegroup (eventtypegroupix INTEGER, eventtypegroupname VARCHAR(255));
CREATE TABLE gem_eventtypemember (eventtypeix INTEGER, eventtypegroupix INTEGER);
INSERT INTO gem_eventtypegroup VALUES (1, 'All');
INSERT INTO gem_eventtypemember VALUES (1, 1);
CREATE TABLE gem_sourcegroup (sourcegroupix INTEGER, sourcegroupname VARCHAR(255));
CREATE TABLE gem_sourcemember (sourceix INTEGER, sourcegroupix INTEGER);
INSERT INTO gem_sourcegroup VALUES (1, 'Users'), (2, 'Admins');
INSERT INTO gem_sourcemember VALUES (1, 1), (2, 1), (2, 2);
CREATE TABLE gem_platformgroup (platformgroupix INTEGER, platformgroupname VARCHAR(255));
CREATE TABLE gem_platformmember (platformix INTEGER, platformgroupix INTEGER);
INSERT INTO gem_platformgroup VALUES (1, 'All');
INSERT INTO gem_platformmember VALUES (1, 1);
CREATE TABLE gem_targetgroup (targetgroupix INTEGER, targetgroupname VARCHAR(255));
CREATE TABLE gem_targetmember (targetix INTEGER, targetgroupix INTEGER);
INSERT INTO gem_targetgroup VALUES (1, 'All');
INSERT INTO gem_targetmember VALUES (1, 1);
CREATE TABLE gem_origingroup (origingroupix INTEGER, origingroupname VARCHAR(255));
CREATE TABLE gem_originmember (originix INTEGER, origingroupix INTEGER);
INSERT INTO gem_origingroup VALUES (1, 'All');
INSERT INTO gem_originmember VALUES (1, 1);
INSERT INTO gem_chunk VALUES (1, 'c1'), (2, 'c2');
INSERT INTO gem_chunkmember VALUES (1, 1), (2, 1), (3, 2), (4, 2);
INSERT INTO gem_attention VALUES (3);
-- eventix, time, count, period object eventtype source platform target origin, failure notpolicy severity
INSERT INTO gem_event VALUES (1, '2024-12-30 10:15:00', 2, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1),
    (2, '2024-12-30 10:45:00', 3, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1),
    (3, '2024-12-31 23:30:00', 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1),
    (4, '2024-12-31 23:30:00', 4, 1, 1, 1, 2, 1, 1, 1, 0, 0, 1);
