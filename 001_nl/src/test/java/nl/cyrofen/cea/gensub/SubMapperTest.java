/*
 * Maps chunks through SubMapper in the order MainMapper drives it and compares the rows of every
 * table. chunk writes a ChunkHeader in UTC with a sublog holding the sample unix.log; map creates
 * the GEM1 folder, lets GroupMapper prepare it from the grouping names, then calls blow and finish
 * and joins each .bcp.mapping file under its table name in sorted order. The platform files in
 * GensubIniPlatforms and the factory in GroupingImpl are static, so the After method puts both
 * back.
 */
package nl.cyrofen.cea.gensub;

import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nl.cyrofen.cea.chunk.ChunkHeader;
import nl.cyrofen.cea.chunk.SubLog;
import nl.cyrofen.cea.gensub.generating.grouping.GroupingImpl;
import nl.cyrofen.cea.gensub.generating.model.GensubIniPlatforms;
import nl.cyrofen.cea.groupmapper.GroupMapper;
import nl.cyrofen.cea.logging.StringLogger;

/**
 * SubMapper maps chunks as MainMapper drives it: GroupMapper prepares the GEM database folder from
 * the committed grouping set, then blow and finish write the bcp files. The unix sample platform
 * (Server/run/gensub.ini, unix.gsl, unix.gml, unix.log), the grouping set and alert.ini are the
 * shipped ones.
 */
public class SubMapperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void shippedSettings() {
        // Tests replace the platform files; restoring the defaults keeps later tests on the
        // shipped settings.
        GroupingImpl.setFactory(new GroupingImpl.GroupingFactory());
        GensubIniPlatforms.setFilename("gensub.ini");
    }

    /** A chunk of the platform's host 10.1.2.3 with the sample log as its sublog, in UTC. */
    String chunk(String name, String platform) throws Exception {
        // Host, platform, start and end in milliseconds, and a file name under the temporary root;
        // the expected gem_chunk row shows the header's file name with a 0 appended.
        ChunkHeader chunk = new ChunkHeader("10.1.2.3", platform, new Date(1709287200000L), new Date(1709290800000L),
            new File(tmp.getRoot(), name).getPath());
        // All four timezone properties are UTC with zero offset, so event times are not shifted
        // and gem_timezone gets the single row 'UTC','UTC',0,0.
        chunk.setProperty("timezone", "UTC");
        chunk.setProperty("timezone_dst", "UTC");
        chunk.setProperty("timezone_offset", "0");
        chunk.setProperty("daylight_saving", "0");
        // The sublog is registered before the header is written and filled afterwards through its
        // own output stream.
        SubLog sublog = chunk.createSubLog("5.4.3.2.1.0.13.1");
        chunk.writeHeader();
        try (OutputStream out = sublog.openOutputStream()) {
            // unix.log is read from the working folder.
            out.write(Files.readAllBytes(new File("unix.log").toPath()));
        }
        // The header's own file name is what map passes to SubMapper.
        return chunk.getFileName();
    }

    /**
     * Maps the chunks into the GEM database GEM1 (a folder named as MainMapper names it, relative to
     * the working folder) and returns every bcp file's rows.
     */
    String map(String... chunks) throws Exception {
        File gemdb = tmp.newFolder("GEM1");
        // MainMapper names the database by a path relative to the working folder, so the absolute
        // temporary folder is relativized.
        String name = Paths.get("").toAbsolutePath().relativize(gemdb.toPath()).toString();
        StringLogger log = new StringLogger();
        // SubMapper gets a mutable copy of the chunk names.
        SubMapper mapper = new SubMapper(name, new ArrayList(Arrays.asList(chunks)), log, true);
        // GroupMapper must succeed before blow, which maps into the folder it prepared; the set id
        // passed here comes back as groupingAutoSet in gem_property.
        assertTrue(new GroupMapper(mapper.getDatabase(), name, GensubIniPlatforms.groupingNames(),
            tmp.newFile("GEM1.groups").getPath(), "20240301000000", "1", null, log).work());
        // blow maps the chunks and finish writes the bcp files, which are read only after both.
        mapper.blow();
        mapper.finish();
        TreeMap<String, String> tables = new TreeMap<String, String>();
        // Only files ending in .bcp.mapping are taken; the TreeMap sorts them by table name, so
        // the order does not depend on listFiles.
        for (File bcp : gemdb.listFiles((dir, file) -> file.endsWith(".bcp.mapping")))
            tables.put(bcp.getName().replace(".bcp.mapping", ""), new String(Files.readAllBytes(bcp.toPath()), "UTF-8"));
        StringBuilder rows = new StringBuilder();
        // Each table becomes a [name] line followed by its rows as written.
        for (String table : tables.keySet())
            rows.append("[").append(table).append("]\n").append(tables.get(table));
        return rows.toString();
    }

    @Test
    public void blowMapsAChunkOfTheSamplePlatformIntoEveryGemTable() throws Exception {
        // The mapper folder is given relative to the working folder.
        GensubIniPlatforms.setFiles(new File("gensub.ini"), new File("../config/mappers"));
        String rows = map(chunk("UNIXA", "unix"));
        // The trailing empty string makes the expected text end with a newline, as the last row of
        // gem_timezone does.
        assertEquals(String.join("\n",
            // bob's logon on 10.9.9.9, outside the servers, breaks the attention rule A1 and is alerted
            "[gem_attention]", "3,1,",
            "[gem_auditattention]", "1,0,0,0,0,1,0,0,5,'A1','Logon on a host outside the servers',0,",
            "[gem_auditpolicy]", "1,0,1,0,2,0,0,'Administrators log on to the servers',",
            "[gem_chunk]", "1,'" + tmp.getRoot() + "/UNIXA0','2024-3-1 10:0:0.000','2024-3-1 11:0:0.000',",
            // the three login lines; the fourth sshd line is dropped
            "[gem_chunkmember]", "1,1,1,1,", "2,1,1,2,", "3,1,1,3,",
            // root's logon on a server is allowed by the policy; bob's failure and logon are not
            "[gem_event]", "1,'2024-3-1 10:0:0.000',1,1,1,1,1,1,1,1,1,0,0,1,",
            "2,'2024-3-1 10:5:0.000',1,1,1,2,2,1,1,2,10,1,1,1,",
            "3,'2024-3-1 10:20:0.000',1,2,2,1,2,2,2,1,10,0,1,1,",
            "[gem_eventdetail]", "1,'from','10.1.2.9',", "2,'from','10.9.9.9',",
            "3,'sent-alert','SMTP:security@localhost; SMSWEB:+31600000001; SMS:+31600000001; SNMP:manager',",
            "[gem_eventdetailmember]", "1,1,", "2,2,", "3,3,", "3,1,",
            "[gem_eventtype]", "1,'Logon','Logon',1,", "2,'Logon failed','Logon',2,",
            "[gem_eventtypegroup]", "0,'_ANY_',10,", "1,'Logons',10,",
            "[gem_eventtypemember]", "1,1,", "2,1,",
            "[gem_object]", "1,1,'10.1.2.3','sshd',", "2,1,'10.9.9.9','sshd',",
            "[gem_objectgroup]", "0,'_ANY_',10,", "1,'Other Objects',10,",
            "[gem_objectmember]", "1,1,", "2,1,",
            "[gem_objecttype]", "1,'service',",
            "[gem_origin]", "1,'10.1.2.9',1,", "2,'10.9.9.9',1,",
            "[gem_origingroup]", "0,'_ANY_',10,", "1,'Servers',10,", "2,'Other Platforms',10,",
            "[gem_originmember]", "1,1,", "2,2,",
            "[gem_period]", "1,'2024-3-1 10:0:0.000',1,", "2,'2024-3-1 10:15:0.000',1,",
            "[gem_periodgroup]", "0,'_ANY_',10,", "1,'Other Periods',10,",
            "[gem_periodmember]", "1,1,", "2,1,",
            "[gem_platform]", "1,'10.1.2.3',1,", "2,'10.9.9.9',1,",
            "[gem_platformgroup]", "0,'_ANY_',10,", "1,'Other Platforms',10,", "2,'Servers',10,",
            "[gem_platformmember]", "1,2,", "2,1,",
            "[gem_platformtype]", "1,'unix',",
            "[gem_property]", "'section','1',", "'groupingAutoType','T',", "'groupingAutoSet','20240301000000',",
            "'groupingUserSection','matching',", "'groupingUserSet','../config/grouping/committed/20000101000000',",
            "[gem_source]", "1,'root','root',", "2,'bob','bob',",
            "[gem_sourcegroup]", "0,'_ANY_',10,", "1,'Administrators',10,", "2,'Other Sources',10,",
            "[gem_sourcemember]", "1,1,", "2,2,",
            "[gem_stream]", "1,'unix logins',1,",
            "[gem_successclass]", "1,'Success',", "2,'Failure',",
            "[gem_target]", "1,'10.1.2.3',1,", "2,'10.9.9.9',1,",
            "[gem_targetgroup]", "0,'_ANY_',10,", "1,'Servers',10,", "2,'Other Platforms',10,",
            "[gem_targetmember]", "1,1,", "2,2,",
            "[gem_timezone]", "1,'UTC','UTC',0,0,", ""), rows);
    }

    @Test
    public void aChunkWhoseGslOrGmlFailsBecomesAFailureEventAndTheRunGoesOn() throws Exception {
        File gml = tmp.newFile("broken.gml");
        // A one-state GML that the mapper rejects when parsing, as the expected message shows.
        Files.write(gml.toPath(), "initial state Login\n  x := GetEvent()\nendstate\n".getBytes());
        File ini = tmp.newFile("test.ini");
        // Two extra platforms on the unix grouping: nogsl names a GSL file that does not exist,
        // badgml uses the broken GML.
        Files.write(ini.toPath(), ("[platform: nogsl]\ngrouping = unix_group.cfg\ngml = unix.gml\n"
            + "logsource#1 = FileSource\nscanner#1 = RegexFile\ngsl#1 = nosuch.gsl\n"
            + "[platform: badgml]\ngrouping = unix_group.cfg\ngml = " + gml + "\n"
            + "logsource#1 = FileSource\nscanner#1 = RegexFile\ngsl#1 = unix.gsl\n").getBytes());
        // Both files are given, so the platforms of gensub.ini stay available next to test.ini.
        GensubIniPlatforms.setFiles(Arrays.asList(new File("gensub.ini"), ini));

        // mapped in event source order: badgml, nogsl, unix
        String rows = map(chunk("UNIXA", "unix"), chunk("NOGSL", "nogsl"), chunk("BADGM", "badgml"));
        // Both failed chunks share one failure event type, and the unix logon type gets the next
        // id.
        assertTrue(rows, rows.contains("[gem_eventtype]\n1,'failure','map',1,\n2,'Logon','Logon',2,"));
        // Each failed chunk becomes an object holding its platform/host and its chunk file name;
        // the unix service object comes third.
        assertTrue(rows, rows.contains("[gem_object]\n1,1,'badgml/10.1.2.3','" + tmp.getRoot() + "/BADGM0',\n"
            + "2,1,'nogsl/10.1.2.3','" + tmp.getRoot() + "/NOGSL0',\n3,2,'10.1.2.3','sshd',"));
        // Each failure records the exception message and its class, so the two chunks add four
        // details in the order they were mapped.
        assertTrue(rows, rows.contains("[gem_eventdetail]\n1,'message','GML Parsing " + gml + " failed:"));
        assertTrue(rows, rows.contains("\n2,'exceptiontype','java.lang.RuntimeException',\n"
            + "3,'message','no GSL file nosuch.gsl for nogsl#1',\n"
            + "4,'exceptiontype','nl.cyrofen.cea.gensub.scanning.ScanningInitialisationException',\n"));
        // Failure events belong to the platform ExtendIT, so the unix host becomes platform 2.
        assertTrue(rows, rows.contains("[gem_platform]\n1,'ExtendIT',1,\n2,'10.1.2.3',2,"));
        // two failure events, then the unix chunk's three logins
        String events = rows.substring(rows.indexOf("[gem_event]\n"), rows.indexOf("[gem_eventdetail]"));
        // (?s) lets . cross newlines; the failure rows' timestamps and the fields matched by \d+
        // are left open, while the unix events follow with their fixed times as ids 3 to 5.
        assertTrue(events, events.matches("(?s).*\n1,'[^']*',1,\\d+,1,1,1,1,1,1,\\d+,0,1,1,\n2,'[^']*',1,\\d+,2,1,1,1,1,1,\\d+,0,1,1,\n"
            + "3,'2024-3-1 10:0:0.000',.*\n4,'2024-3-1 10:5:0.000',.*\n5,'2024-3-1 10:20:0.000',.*"));
    }
}
