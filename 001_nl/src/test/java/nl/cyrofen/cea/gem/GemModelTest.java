/*
 * Creates schema GEM1 with SqlGenerator from ../config/gem/gem.ini for server type LOCALDB2, with
 * the system property standin.dbdir pointing at the temporary folder, and opens a JDBC connection
 * on it. One test walks every GemTable item the loader starts from, plus all tables they depend
 * on. It checks that each table's columns have the kinds of the fields the item writes, in the
 * same order. The other test fills a few rows by hand and checks what the PostProcessing steps
 * count and delete. reset puts back the static settings the tests change, so later tests do not
 * inherit them.
 */
package nl.cyrofen.cea.gem;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nl.cyrofen.cea.gem.postproc.PostProcessing;
import nl.cyrofen.cea.gensub.database.AbstractDatabase;
import nl.cyrofen.cea.gensub.generating.model.GemAspectMember;
import nl.cyrofen.cea.gensub.generating.model.GemField;
import nl.cyrofen.cea.gensub.generating.model.GemGroup;
import nl.cyrofen.cea.gensub.generating.model.GemMember;
import nl.cyrofen.cea.gensub.generating.model.GemMeta;
import nl.cyrofen.cea.gensub.generating.model.GemTable;
import nl.cyrofen.cea.gensub.generating.model.Reference;
import nl.cyrofen.rdbms.Rdbms;
import nl.cyrofen.util.IniProperties;

/**
 * The GEM model Server/config/gem/gem.ini, created by SqlGenerator on the DB2 stand-in as README does it:
 * every table the loader loads has the columns the GEM items write, in their order, and the
 * post-processing runs its procedures on it.
 */
public class GemModelTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Connection d_db;
    private Statement d_st;

    @Before
    public void createGem1() throws Exception {
        // Set before generate and before the connection, so that both see the temporary folder;
        // reset clears it again.
        System.setProperty("standin.dbdir", tmp.getRoot().getPath());
        // generate returns 0 on success; -CREATE, with -CON giving user, password and GEM1,
        // creates the schema.
        assertEquals(0, SqlGenerator.generate(new String[] {"-DBS", "LOCALDB2", "-INI", "../config/gem/gem.ini", "-DBO",
                                                            "-CON", "DB2ADMIN/db2admin/GEM1", "-CREATE"}));
        d_db = DriverManager.getConnection("jdbc:db2://localhost:50000/SECURITY", "DB2ADMIN", "db2admin");
        d_st = d_db.createStatement();
        // Unqualified table names in the queries below then resolve within GEM1.
        d_st.execute("SET SCHEMA=GEM1");
    }

    @After
    public void reset() throws Exception {
        if (d_db != null)
            d_db.close();
        // The string fixer is static and the first test replaces it, so it is put back to one that
        // returns the value unchanged.
        GemField.setStringFixer((value, nonull, def, table, column) -> value);
        ExtRdbmsFactory.resetServerTypes();
        IniProperties.setFilenames(null);
        IniProperties.resetIniFile();
        System.clearProperty("standin.dbdir");
    }

    /** The kinds of the fields an item writes: N number, T text, D date. */
    static class Fields extends AbstractDatabase {
        final StringBuilder d_kinds = new StringBuilder();
        public void textField(Object text) { d_kinds.append('T'); }
        public void numericField(Object number) { d_kinds.append('N'); }
        public void dateField(Date date) { d_kinds.append('D'); }
        public void noMoreFields() { }
        public String formatDate(Date date) { return ""; }
    }

    @Test
    public void everyTableTheLoaderLoadsHasTheColumnsOfItsItems() throws Exception {
        List<String> textColumns = new ArrayList<>();
        // Records table.column for every text field written and leaves the value unchanged, so the
        // second loop can check each of those columns.
        GemField.setStringFixer((value, nonull, def, table, column) -> {
            textColumns.add(table + "." + column);
            return value;
        });
        // One Reference with value 0 fills every reference argument; only field kinds are
        // compared, not values.
        Reference x = new Reference(0);
        GemGroup[] groups = {GemGroup.EVENTTYPE, GemGroup.PERIOD, GemGroup.SOURCE, GemGroup.OBJECT,
                             GemGroup.PLATFORM, GemGroup.ORIGIN, GemGroup.TARGET};
        // the items BulkLoader starts from, and what they depend on
        Map<String, GemTable> tables = new LinkedHashMap<>();
        add(tables, new GemMeta.AttentionCase(x, x), new GemMeta.PolicyRule("id", "description", false, groups),
            new GemMeta.Property("name", "value"), new GemMember.EventType(x, x), new GemMember.Period(x, x),
            new GemMember.Source(x, x), new GemMember.Object(x, x), new GemMember.Platform(x, x),
            new GemMember.Origin(x, x), new GemMember.Target(x, x), new GemTable.ChunkMember(x, x, 0, 0),
            new GemTable.EventDetailMember(x, x), new GemTable.TimeDetailMember(x, x),
            new GemAspectMember.EventType(x, x), new GemAspectMember.Period(x, x), new GemAspectMember.Source(x, x),
            new GemAspectMember.Object(x, x), new GemAspectMember.Platform(x, x), new GemAspectMember.Origin(x, x),
            new GemAspectMember.Target(x, x));
        // 45 distinct tables, counting the items given and everything they depend on; if the count
        // differs, the message lists the table names.
        assertEquals(tables.keySet().toString(), 45, tables.size());

        for (GemTable table : tables.values()) {
            Fields fields = new Fields();
            table.accept(fields);
            table.getValueFields();
            StringBuilder columns = new StringBuilder();
            // "where 1=2" returns no rows, but the metadata still lists every column of the table
            // in order.
            try (ResultSet rs = d_st.executeQuery("select * from " + table.getTableName() + " where 1=2")) {
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++)
                    columns.append(md.getColumnTypeName(i).charAt(0) == 'I' ? 'N' : md.getColumnTypeName(i).charAt(0) == 'V' ? 'T' : 'D');
            }
            assertEquals(table.getTableName(), fields.d_kinds.toString(), columns.toString());
        }
        // the string fixer finds the size of each text field in the column its field names
        for (String column : textColumns) {
            // The dot is escaped because split takes a regular expression.
            String[] tc = column.split("\\.");
            try (ResultSet rs = d_st.executeQuery("select " + tc[1] + " from " + tc[0] + " where 1=2")) {
                assertEquals(column, "VARCHAR", rs.getMetaData().getColumnTypeName(1));
            }
        }
    }

    /**
     * A table already in the map is skipped. A table reached through several items is therefore
     * checked once, with the first item that reached it, and the recursion over dependsOn stops
     * there.
     */
    private static void add(Map<String, GemTable> tables, GemTable... items) {
        for (GemTable item : items) {
            if (!tables.containsKey(item.getTableName())) {
                tables.put(item.getTableName(), item);
                add(tables, item.dependsOn());
            }
        }
    }

    @Test
    public void postProcessingFillsTheMetaTables() throws Exception {
        // A minimal set of rows: one platform type, one platform, one time zone and one period,
        // plus two chunks of one hour each.
        d_st.execute("insert into gem_platformtype values (1, 'unix')");
        d_st.execute("insert into gem_platform values (1, 'host1', 1)");
        d_st.execute("insert into gem_timezone values (1, 'GMT', 'GMT', 0, 0)");
        d_st.execute("insert into gem_period values (1, '2024-01-05 00:00:00', 1)");
        d_st.execute("insert into gem_chunk values (1, 'c1', '2024-01-05 00:00:00', '2024-01-05 01:00:00'), "
                     + "(2, 'c2', '2024-01-05 01:00:00', '2024-01-05 02:00:00')");
        // Events 1 to 3 fall at 00:01, 00:02 and 00:03; only event 3 is a failure.
        for (int ix = 1; ix <= 3; ix++)
            event(ix, "'2024-01-05 00:0" + ix + ":00'", ix == 3 ? 1 : 0);
        d_st.execute("insert into gem_chunkmember values (1, 1, 1, 1), (2, 1, 1, 2), (3, 2, 1, 1)");
        d_st.execute("insert into gem_attention values (2, 1)");

        Rdbms rdbms = PostProcessing.getRdbms("LOCALDB2", "DB2ADMIN", "db2admin");
        // Each post-processing step returns true on success.
        assertTrue(PostProcessing.synchScopingAssets(rdbms, "GEM1"));
        assertTrue(PostProcessing.fillOwnerTables(rdbms, "GEM1"));
        assertTrue(PostProcessing.calcTableStatistics(rdbms, "GEM1"));
        assertTrue(PostProcessing.fillMetaTables(rdbms, "GEM1", false));
        assertTrue(PostProcessing.createSummarizedTables(rdbms, "GEM1"));
        // The pairs match a count of events and the sum of their last column, which event sets to
        // ix. All three events give 3 and 1+2+3=6, the failing event 3 gives 1 and 3, and the one
        // attention row gives 1 and 2.
        assertEquals("att 1 2, event 3 6, excp 0 0, fail 1 3", rows("select type, eventnr, eventsum from gem_metatablecounts order by type"));
        // LAST_EVENTIX holds the highest event index filled so far, which is 3.
        assertEquals("3", rows("select value from gem_metapostproc where key = 'LAST_EVENTIX'"));
        assertEquals("c1 2 3, c2 1 3", rows("select c.chunkname, m.entrycount, m.eventsum from gem_metachunk m, gem_chunk c "
                                            + "where m.timestampstart = c.chunkstart order by 1"));
        assertEquals("3 6", rows("select sum(eventnr), sum(eventsum) from gem_metasummevents"));
        assertEquals("1 3", rows("select eventnr, eventsum from gem_metasummfail"));

        // the next fill adds the new events only; the sliding window then drops the old ones
        event(4, "current timestamp", 0);
        assertTrue(PostProcessing.fillMetaTables(rdbms, "GEM1", false));
        // With event 4 added, the totals become 4 and 1+2+3+4=10.
        assertEquals("event 4 10", rows("select type, eventnr, eventsum from gem_metatablecounts where type = 'event'"));
        // Event 4 has the current time, so it stays; the 2024 events go, and their chunk member
        // and attention rows go with them.
        assertTrue(PostProcessing.deleteEvents(rdbms, "GEM1", 1));
        assertEquals("4", rows("select eventix from gem_event"));
        // sysibm.sysdummy1 has exactly one row, so the two counts come back together as one row.
        assertEquals("0 0", rows("select (select count(*) from gem_chunkmember), (select count(*) from gem_attention) from sysibm.sysdummy1"));
        rdbms.closeConnection();
    }

    private void event(int ix, String time, int failure) throws Exception {
        // After the time come the fixed values 1 and 10, then the failure flag, then 0, and ix as
        // the last column.
        d_st.execute("insert into gem_event values (" + ix + ", " + time + ", 1, 1, 1, 1, 1, 1, 1, 1, 10, " + failure + ", 0, " + ix + ")");
    }

    /**
     * Joins the columns of a row with spaces and the rows with ", ", giving for example "c1 2 3,
     * c2 1 3".
     */
    private String rows(String query) throws Exception {
        List<String> rows = new ArrayList<>();
        try (ResultSet rs = d_st.executeQuery(query)) {
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                    row.append(i > 1 ? " " : "").append(rs.getString(i));
                rows.add(row.toString());
            }
        }
        return String.join(", ", rows);
    }
}
