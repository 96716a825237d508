-- GEM1 in the Eprise database: loaded every minute (the schedule's week and year day fields hold
-- Schedule.DONTCARE, 268698112) from the chunks of platform instance 2 (<depot>/*.2), last built
-- in 2000. From Server/run, once the tables of eprise.ini exist:
--   java -cp '../lib/*' standin.db2.Clp LOCALDB2 DB2ADMIN db2admin EPRISE ../config/eprise/gem1.sql
INSERT INTO MetaDBInstance VALUES ('GEM1', 0, 0)
!
INSERT INTO AuditGemDb VALUES (1, TIMESTAMP('2000-01-01-00.00.00'))
!
INSERT INTO AuditSchedule VALUES (1, -1, -1, -1, -1, -1, 268698112, 268698112)
!
INSERT INTO AuditAutoGemdb VALUES (1, 'GEM1', 1, 1)
!
INSERT INTO AuditAutoGemdbMember VALUES (1, 2)
!
INSERT INTO Object VALUES (21, 1, 'GEM1'), (22, 1, 'map late')
!
