/*
 * Runs SqlGenerator on the sample shop.ini and on a small inline model, then checks fragments of
 * the scripts written to a temporary output folder for oracle, sybase and localdb2. Every test
 * uses SqlGeneratorTest's static helpers: generate passes an argument array to SqlGenerator and
 * returns its exit code, and read loads a file as UTF-8 text. Generator and ini state are static,
 * so setUp and tearDown clear them around each test and no DBMS or ini list carries into the next
 * one. The shop runs write scripts named shop_<kind>.sql, while the inline model's Output section
 * gives its scripts the t_ prefix.
 */
package nl.cyrofen.cea.gem;

import static nl.cyrofen.cea.gem.SqlGeneratorTest.generate;
import static nl.cyrofen.cea.gem.SqlGeneratorTest.read;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nl.cyrofen.cea.gem.postproc.PostProcessing;
import nl.cyrofen.util.IniProperties;

/** The mended slips of SqlGenerator and its visitors, and what each DBMS gets. */
public class SqlGeneratorRulesTest {

    /**
     * TemporaryFolder gives each test a fresh root and deletes it afterwards, so the names out,
     * model.ini and data.ini can be reused in every test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** a model with a stored function that has a local */
    private static final String MODEL =
        "[AllTables]\nprefixtype = gem\ntables = \"Customer=cust\"\n"
        + "[DataType]\nIX = number(10) not null\nNAME = varchar2(40) not null\nNUM = number\n"
        + "[Table.Customer]\ncolumns = \"CustIX=cix, Name=nam\"\nCustIX = IX\nName = NAME\nprimary = CustIX\n"
        + "[AllStored]\nobjects = CountCust\n"
        + "[Stored.CountCust]\ntype = function\nreturn = NUM\nparameter = \"pCust=Customer.CustIX\"\nlocal = \"n=NUM\"\n"
        + "body = \"select count(*) into n from gem_Customer where CustIX = pCust; return n;\"\n"
        + "[Output]\nFilePrefix = t_\n";

    /**
     * Output folder for every run in the test; shop passes it with -DIR and script reads from it,
     * so a later run of the same action overwrites the earlier script.
     */
    private File dir;

    @Before
    public void setUp() throws Exception {
        // resetStatics is an instance method of the other test class, so a throwaway instance runs
        // it; it clears the server types, the ini file list and loaded ini file, and the
        // standin.dbdir property before anything is generated.
        new SqlGeneratorTest().resetStatics();
        dir = tmp.newFolder("out");
    }

    @After
    public void tearDown() {
        // Clears the state again afterwards, such as the file list that theIniFileListIsRestored
        // assigns, so it cannot reach tests in other classes.
        new SqlGeneratorTest().resetStatics();
    }

    /**
     * A script that was not written makes read throw, so the test errors instead of failing an
     * assertion.
     */
    private String script(String name) throws Exception {
        return read(new File(dir, name));
    }

    /**
     * Builds the fixed arguments for shop.ini written as files into dir and appends the action
     * flags; shop("oracle", "-CLEAN") gives -DBS oracle -INI shop.ini -FILE -DIR <dir> -CLEAN, and
     * the returned exit code is 0 on success.
     */
    private int shop(String dbs, String... actions) {
        String[] args = {"-DBS", dbs, "-INI", "shop.ini", "-FILE", "-DIR", dir.getPath()};
        // copyOf pads the array with nulls up to the full length, and arraycopy then fills that
        // tail with the actions in their given order.
        String[] all = Arrays.copyOf(args, args.length + actions.length);
        System.arraycopy(actions, 0, all, args.length, actions.length);
        return generate(all);
    }

    /**
     * Writes MODEL as UTF-8 to model.ini in the temporary root and returns its path; a second call
     * in the same test would fail because newFile refuses an existing name.
     */
    private String model() throws Exception {
        File f = tmp.newFile("model.ini");
        Files.write(f.toPath(), MODEL.getBytes("UTF-8"));
        return f.getPath();
    }

    @Test
    public void eachActionWritesOnlyItsOwnStatements() throws Exception {
        // All three actions run together, yet the create script may hold no drop or truncate and
        // the drop script no create, only statements such as the qualified drop of gem_Orders.
        assertEquals(0, shop("oracle", "-CREATE", "-DROP", "-CLEAN"));
        assertFalse(script("shop_crttable.sql").contains("drop table"));
        assertFalse(script("shop_crttable.sql").contains("truncate"));
        assertFalse(script("shop_drptable.sql").contains("create table"));
        assertTrue(script("shop_drptable.sql").contains("drop table &&DATABASE..gem_Orders"));
    }

    @Test
    public void insertTakesTheTypesFromTheModelTheDataFileNames() throws Exception {
        File data = tmp.newFile("data.ini");
        // The tables key of AllBlocks names the model file, so the columns of Customer come from
        // MODEL in its order, CustIX then Name, while the values 1 and 'Acme' come from the block.
        Files.write(data.toPath(), ("[AllBlocks]\ntables = \"" + model() + "\"\nblocks = Init\n"
            + "[Block.Init]\nrec1 = Customer, 1, 'Acme'\n[Output]\nFilePrefix = t_\n").getBytes("UTF-8"));
        assertEquals(0, generate("-DBS", "oracle", "-INI", data.getPath(), "-FILE", "-DIR", dir.getPath(), "-INSERT"));
        assertTrue(script("t_insert.sql").contains("insert into &&DATABASE..gem_Customer(CustIX,\nName) values (1,\n'Acme')"));
    }

    @Test
    public void wrongArgumentsReturnAnExitCode() {
        // Exit code 1 both when -DBS and -INI are missing and when they are given but no action
        // flag follows.
        assertEquals(1, generate("-FILE", "-CREATE"));
        assertEquals(1, generate("-DBS", "oracle", "-INI", "shop.ini", "-FILE"));
    }

    @Test
    public void theIniFileListIsRestored() throws Exception {
        List<File> files = Arrays.asList(new File("gensub.ini"), new File("gensql.ini"));
        GemDb gemdb = Reader.readGemDb("db2", "shop.ini");
        // The list is set after readGemDb so that the generator starts from exactly this list
        // object.
        IniProperties.setFilenames(files);

        // the control files of the mapper go to ./<db>/: here a temporary folder
        File ctl = tmp.newFolder("GEM1");
        // Control files go to a folder named by db relative to the working folder, so the absolute
        // temporary folder is turned into a path relative to the current directory.
        String db = Paths.get("").toAbsolutePath().relativize(ctl.toPath().toAbsolutePath()).toString();
        SqlGenerator.generate(gemdb, "LOCALDB2", db);
        assertTrue(new File(ctl, "gem_Orders.ctl").exists());
        // assertSame checks identity: after generating, IniProperties must hold the very list set
        // above, not an equal copy.
        assertSame(files, IniProperties.getFilenames());

        // An unknown server name makes getRdbms return null, and the file list must still be the
        // same object afterwards.
        assertNull(PostProcessing.getRdbms(tmp.newFile("gem2beat.ini").getPath(), "NOSUCHSERVER", "u", "p"));
        assertSame(files, IniProperties.getFilenames());
    }

    @Test
    public void cleanTruncatesEachTable() throws Exception {
        // Each run overwrites shop_dbclean.sql in the same folder, so each assertion reads the
        // script of the DBMS just run: Oracle truncates through execute immediate inside a test on
        // sliding, Sybase with a plain truncate ended by go, localdb2 through a
        // PUBLIC.truncate_noconst call ended by !.
        assertEquals(0, shop("oracle", "-CLEAN"));
        assertTrue(script("shop_dbclean.sql").contains(
            "  if (sliding = 0) then\n    execute immediate 'truncate table &&DATABASE..gem_Customer';\n"));
        assertEquals(0, shop("sybase", "-CLEAN"));
        assertTrue(script("shop_dbclean.sql").contains("\ntruncate table gem_Customer\ngo\n"));
        assertEquals(0, shop("localdb2", "-CLEAN"));
        assertTrue(script("shop_dbclean.sql").contains("CALL PUBLIC.truncate_noconst(\n'&&DATABASE.',\n'gem_Customer',\n&&1.)\n!\n"));
    }

    @Test
    public void storedObjectsDeclareTheirLocals() throws Exception {
        // Written once and reused for both DBMS runs; the second run overwrites t_crtproc.sql.
        String model = model();
        assertEquals(0, generate("-DBS", "sybase", "-INI", model, "-FILE", "-DIR", dir.getPath(), "-CREATE"));
        // Sybase declares the local n after as declare, with NUM as number; the script is passed
        // as the message so a failure prints it.
        assertTrue(script("t_crtproc.sql"), script("t_crtproc.sql").contains("pCust number)  as declare  n number,"));
        assertEquals(0, generate("-DBS", "oracle", "-INI", model, "-FILE", "-DIR", dir.getPath(), "-CREATE"));
        // Oracle puts the same declaration between the RETURN type's AS and BEGIN.
        assertTrue(script("t_crtproc.sql").contains("RETURN number AS  n number;  BEGIN select count(*)"));
    }

    @Test
    public void inlineKeysAreDroppedAsPrimaryKeys() throws Exception {
        // With -INLINE the primary key is a named constraint inside create table, so the Oracle
        // drop script must look it up in the constraints with type P.
        assertEquals(0, shop("oracle", "-CREATE", "-DROP", "-INLINE"));
        String drop = script("shop_drpindex.sql");
        assertTrue(drop, drop.contains("where constraint_name=upper('&&DATABASE._gem_Pcustcix')\n and constraint_type='P';"));
        assertTrue(script("shop_crttable.sql").contains("constraint &&DATABASE._gem_Pcustcix primary key (CustIX) USING INDEX)"));
        assertEquals(0, shop("sybase", "-CREATE", "-DROP", "-INLINE"));
        // Sybase checks sysindexes for the constraint name and then drops it with alter table.
        assertTrue(script("shop_drpindex.sql").contains("select * from sysindexes where name='gem_Pcustcix')\nalter table gem_Customer drop constraint"));
    }

    /**
     * The replacement text trunc(sysdate) contains the search text sysdate; the timeout ends the
     * test as a failure rather than letting it run on if replacing kept finding its own output.
     */
    @Test(timeout = 10000)
    public void aReplacementMayContainItsOwnSearchText() throws Exception {
        File f = tmp.newFile("view.ini");
        // The view and an oracle replacement rule are appended to MODEL as extra sections.
        Files.write(f.toPath(), (MODEL + "[AllViews]\nviews = vwNow\n[View.vwNow]\nbody = \"select sysdate d from dual\"\n"
            + "[Replace.oracle]\nsysdate = trunc(sysdate)\n").getBytes("UTF-8"));
        // The replacement is applied while reading for oracle, so getBody already returns the
        // replaced text, with sysdate wrapped exactly once.
        assertEquals("select trunc(sysdate) d from dual", Reader.readGemDb("oracle", f.getPath()).getView("vwNow").getBody());
    }

    @Test
    public void eachDbmsGetsItsOwnDdl() throws Exception {
        // Oracle qualifies names with &&DATABASE.., checks all_constraints before adding a foreign
        // key, and creates views with CREATE OR REPLACE FORCE ended by a slash line.
        assertEquals(0, shop("oracle", "-CREATE"));
        assertTrue(script("shop_crttable.sql").startsWith("create table &&DATABASE..gem_Customer (\nCustIX number(10) not null,"));
        assertTrue(script("shop_crtcons.sql").contains(" from all_constraints \n where constraint_name=upper('&&DATABASE._gem_Fordcixcustcix')\n"
            + " and constraint_type='R';\n if ( icount = 0) then\nexecute immediate 'alter table &&DATABASE..gem_Orders add constraint"));
        assertTrue(script("shop_crtview.sql").startsWith("CREATE OR REPLACE FORCE view &&DATABASE..vwCustOrders as select"));
        assertTrue(script("shop_crtview.sql").endsWith("\n/\n"));

        // Sybase uses unqualified names and numeric for number, guards index creation with if not
        // exists on sysindexes, and ends the view script with go.
        assertEquals(0, shop("sybase", "-CREATE"));
        assertTrue(script("shop_crttable.sql").startsWith("create table gem_Customer (\nCustIX numeric(10) not null,"));
        assertTrue(script("shop_crtindex.sql").contains("if not exists (\nselect * from sysindexes where name='gem_I_ByCust')\ncreate  index gem_I_ByCust on gem_Orders"));
        assertTrue(script("shop_crtview.sql").endsWith("\ngo\n"));

        // localdb2 puts tables in the &&DATABASE._TBS tablespace, ends statements with !, creates
        // indexes through EXECUTE_SQL_IGNORE_ERR while passing SQL code 605, and drops a view
        // before creating it.
        assertEquals(0, shop("localdb2", "-CREATE"));
        assertTrue(script("shop_crttable.sql").contains("Country char(2)) IN &&DATABASE._TBS\n!\n"));
        assertTrue(script("shop_crtindex.sql").contains("    CALL &&CEAROOT..EXECUTE_SQL_IGNORE_ERR(execStr, lSQLCode);\n"));
        assertTrue(script("shop_crtindex.sql").contains("lSQLCode != 605) THEN\n"));
        assertTrue(script("shop_crtview.sql").contains("(\n'DROP VIEW &&DATABASE..vwCustOrders',\nlSQLCode);\nEND\n!\n\nCREATE view &&DATABASE..vwCustOrders"));
    }
}
