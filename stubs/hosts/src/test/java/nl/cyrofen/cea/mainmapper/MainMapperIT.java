package nl.cyrofen.cea.mainmapper;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * MainMapper in batch mode as users start it from Server/run, with the shipped settings, the
 * scripts of Server/bin and sqlldr from stubs/hosts/bin, on the two sample chunks of the unix
 * platform (Server/run/unix.lst) and a temp database made by the README's setup steps; in daemon
 * mode on the same chunks in the depot (Server/depot), on the schedule of the Eprise database.
 * The tests share GEM1 and AGGRDB and run in name order: the batch load, then the runs that load
 * nothing, then the daemon's load.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMapperIT {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /** Runs a program as `java -cp '../lib/*' <main> <args>` from Server/run; returns its exit code. */
    static int run(String main, String... args) throws Exception {
        return start(main, args).waitFor();
    }

    static Process start(String main, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList("java", "-Djava.library.path=../lib", "-cp", "../lib/*", main));
        if (main.startsWith("org.h2."))
            cmd.add(1, "-Dh2.bindAddress=127.0.0.1");
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
        pb.environment().put("STANDIN_DBDIR", tmp.getRoot().getPath());
        pb.environment().put("PATH", SPY.getParent() + ":" + System.getenv("PATH"));
        return pb.start();
    }

    static int mainMapper(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(args));
        cmd.addAll(cmd.size() - 1, Arrays.asList("LOCALDB2", "GEM1", "DB2ADMIN", "+hidden+", "EPRISE"));
        return run("nl.cyrofen.cea.mainmapper.MainMapper", cmd.toArray(new String[0]));
    }

    /** First on the PATH: notes each sqlldr command line in SQLLDR_ARGS, then runs the stand-in. */
    static File SPY, SQLLDR_ARGS;

    @BeforeClass
    public static void setUpDatabase() throws Exception {
        System.setProperty("standin.dbdir", tmp.getRoot().getPath());
        SPY = new File(tmp.newFolder("bin"), "sqlldr");
        SQLLDR_ARGS = new File(tmp.getRoot(), "sqlldr.args");
        Files.write(SPY.toPath(), ("#!/bin/sh\necho \"$@\" >> " + SQLLDR_ARGS + "\nexec "
            + new File("../../stubs/hosts/bin/sqlldr").getCanonicalPath() + " \"$@\"\n").getBytes());
        SPY.setExecutable(true);
        assertEquals(0, run("nl.cyrofen.cea.gem.SqlGenerator", "-DBS", "localdb2", "-INI", "../config/gem/gem.ini", "-DBO",
                            "-CON", "DB2ADMIN/db2admin/GEM1", "-CREATE"));
        assertEquals(0, run("standin.db2.Clp", "LOCALDB2", "DB2ADMIN", "db2admin", "LMDB", "../config/lmdb.sql"));
        assertEquals(0, run("org.h2.tools.RunScript", "-url", "jdbc:h2:" + tmp.getRoot() + "/SECURITY;AUTO_SERVER=TRUE",
                            "-user", "SA", "-script", "../config/beat/schemas.sql"));
        assertEquals(0, run("nl.cyrofen.cea.gem.SqlGenerator", "-DBS", "localdb2", "-INI", "../config/eprise/eprise.ini", "-DBO",
                            "-CON", "DB2ADMIN/db2admin/EPRISE", "-CREATE"));
        assertEquals(0, run("standin.db2.Clp", "LOCALDB2", "DB2ADMIN", "db2admin", "EPRISE", "../config/eprise/gem1.sql"));
        DEPOT.mkdirs();
        for (String[] c : new String[][] { { "first", "05ZN9S0" }, { "second", "0UZN9S0" } })
            for (String n : new String[] { "0", "1" })
                Files.copy(new File("chunks/unix.1/" + c[0] + n).toPath(), new File(DEPOT, c[1] + n).toPath(),
                           StandardCopyOption.REPLACE_EXISTING);
    }

    /** The sample chunks in the depot of the credential store, under chunk names (their end times). */
    static final File DEPOT = new File("../depot/unix.2");

    @AfterClass
    public static void reset() {
        System.clearProperty("standin.dbdir");
        for (String n : new String[] { "05ZN9S00", "05ZN9S01", "0UZN9S00", "0UZN9S01" })
            new File(DEPOT, n).delete();
        DEPOT.delete();
    }

    static Connection connect() throws Exception {
        return DriverManager.getConnection("jdbc:db2://localhost:50000/SECURITY", "DB2ADMIN", "db2admin");
    }

    static String rows(String sql) throws Exception {
        StringBuilder rows = new StringBuilder();
        try (Connection c = connect();
             ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                    rows.append(rs.getString(i)).append(i < rs.getMetaData().getColumnCount() ? "|" : "\n");
            }
        }
        return rows.toString();
    }

    @Test
    public void batchLoadMapsTheChunksIntoTheGemTablesAndAggregates() throws Exception {
        assertEquals(0, mainMapper("unix.lst"));
        assertEquals("1|2024-03-01 10:00:00|1|1|0\n2|2024-03-01 10:05:00|2|2|1\n3|2024-03-01 10:20:00|2|1|0\n",
            rows("select eventix, eventtimestamp, sourceix, eventtypeix, failure from GEM1.gem_event order by eventix"));
        assertEquals("root|Administrators\nbob|Other Sources\n", rows("select s.logonname, g.sourcegroupname from "
            + "GEM1.gem_source s, GEM1.gem_sourcemember m, GEM1.gem_sourcegroup g where m.sourceix = s.sourceix "
            + "and g.sourcegroupix = m.sourcegroupix order by s.sourceix"));
        assertEquals("chunks/unix.1/first0\nchunks/unix.1/second0\n", rows("select chunkname from GEM1.gem_chunk order by chunkix"));
        // loaded bcp files are deleted; the aggregation counted the events into AGGRDB's hours
        assertEquals(0, new File("GEM1").list((dir, name) -> name.contains(".bcp")).length);
        assertEquals("3\n", rows("select sum(hits) from AGGRDB.g2b_hours"));
        String sqlldr = new String(Files.readAllBytes(SQLLDR_ARGS.toPath()));
        assertTrue(sqlldr, sqlldr.contains("parfile=") && !sqlldr.contains("db2admin"));
    }

    @Test
    public void batchManualLoadLeavesTheBcpFilesAndLoadsNothing() throws Exception {
        String before = rows("select count(*) from GEM1.gem_event");
        assertEquals(0, mainMapper("-manual_load", "unix.lst"));
        assertEquals(3, Files.readAllLines(new File("GEM1/gem_event.bcp.mapping").toPath()).size());
        assertEquals(35, new File("GEM1").list((dir, name) -> name.endsWith(".bcp.mapping")).length);
        assertEquals(before, rows("select count(*) from GEM1.gem_event"));
    }

    @Test
    public void batchMissingChunkListOrChunkGivesItsExitCode() throws Exception {
        File list = tmp.newFile("missing.lst");
        assertEquals(45, mainMapper(tmp.getRoot() + "/nosuch.lst"));
        Files.write(list.toPath(), "chunks/unix.1/nosuch0\n".getBytes());
        assertEquals(56, mainMapper(list.getPath()));
    }

    /** GEM1's schedule in the Eprise database: due every minute (-1), or never (the year 2000); built in 2000. */
    static Connection schedule(int year) throws Exception {
        Connection c = connect();
        c.createStatement().execute("update EPRISE.AuditSchedule set SchdleYear = " + year);
        c.createStatement().execute("update EPRISE.AuditGemDb set ConstructTime = TIMESTAMP('2000-01-01-00.00.00')");
        c.createStatement().execute("update EPRISE.MetaDBInstance set DBIStatus = 0");
        return c;
    }

    static Process daemon() throws Exception {
        return start("nl.cyrofen.cea.mainmapper.MainMapper", "-daemon_mode", "LOCALDB2", "GEM1", "DB2ADMIN", "+hidden+", "EPRISE");
    }

    @Test
    public void daemonLoadsTheDepotWhenTheScheduleIsDueAndStopsAfterItsRestartCount() throws Exception {
        long start = System.currentTimeMillis();
        Process p = null;
        try (Connection c = schedule(-1)) {
            p = daemon();
            assertTrue("exits after its one load", p.waitFor(200, TimeUnit.SECONDS));
            assertEquals(0, p.exitValue());
        } finally {
            p.destroy();
        }
        assertEquals("3\n", rows("select count(*) from GEM1.gem_event"));
        assertEquals("2\n", rows("select count(*) from GEM1.gem_chunk where chunkname like '%/depot/unix.2/%'"));
        assertEquals("GEM1|4|1\n(4) Database loaded successfully\n", rows("select * from EPRISE.MetaDBInstance")
            + rows("select description from EPRISE.Object where classix = 21"));
        // the load's time (the next full minute) is the construct time now
        assertEquals("1\n", rows("select count(*) from EPRISE.AuditGemDb where ConstructTime > TIMESTAMP '" + new Timestamp(start) + "'"));
    }

    @Test
    public void daemonLeavesTheGemDatabaseAloneWhenTheScheduleIsNotDue() throws Exception {
        String before = rows("select count(*) from GEM1.gem_event") + rows("select chunkname from GEM1.gem_chunk");
        File groups = new File("GEM1.groups");
        groups.delete();
        Process p = null;
        try (Connection c = schedule(100)) {
            p = daemon();
            // the daemon writes GEM1.groups when it takes the contract; then a few passes
            for (int i = 0; i < 600 && !groups.exists(); i++)
                Thread.sleep(100);
            Thread.sleep(4000);
            assertTrue("took the contract and runs on", groups.exists() && p.isAlive());
        } finally {
            p.destroy();
            p.waitFor();
        }
        assertEquals(before, rows("select count(*) from GEM1.gem_event") + rows("select chunkname from GEM1.gem_chunk"));
        assertEquals("0\n", rows("select DBIStatus from EPRISE.MetaDBInstance"));
    }
}
