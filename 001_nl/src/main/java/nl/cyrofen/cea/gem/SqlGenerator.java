/*
 * Command-line generator that turns a database model read from ini files into SQL scripts,
 * executed SQL or control files. commandLineParser turns the arguments into a map of flags and
 * checks their combinations, and generate then picks the database dialect and reads the model into
 * s_gemdb. generate then runs one visitor per requested action, and each visitor fills query
 * storages that are executed over a live connection, written to script files, or both. The static
 * fields s_dbs, s_gemdb, s_dir and s_strFilePrefix carry state from generate into execute and
 * write. Argument errors travel as a MainCallException that generate turns into a return code. The
 * three-argument generate overload writes control files for a model already in memory and restores
 * the IniProperties file list afterwards.
 */
package nl.cyrofen.cea.gem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import nl.cyrofen.rdbms.RdbmsException;
import nl.cyrofen.util.IniProperties;
import nl.cyrofen.util.MainCallException;

public class SqlGenerator
{
    /**
     * Option flags; the parser upper-cases each argument before comparing, so "-dbs" and "-DBS"
     * both match.
     */
    private static final String STR_RDBMS		= "-DBS";
    private static final String STR_INIFILE		= "-INI";
    private static final String STR_TYPEFILE		= "-TYPE";
    private static final String STR_CONNECT		= "-CON";
    private static final String STR_DIR		= "-DIR";
    private static final String STR_DATEMASK		= "-DATE";
    private static final String STR_CREATEFILE		= "-FILE";
    private static final String STR_CREATEDBO		= "-DBO";
    private static final String STR_CREATECTL		= "-CTL";
    private static final String STR_INSERT		= "-INSERT";
    private static final String STR_INSERT_UPDATE 	= "-INSERT_UPDATE";
    private static final String STR_CLEANSQL		= "-CLEAN";
    private static final String STR_CREATESQL		= "-CREATE";
    private static final String STR_DROPSQL		= "-DROP";
    private static final String STR_GRANTSQL		= "-GRANT";
    private static final String STR_PK_INLINE		= "-INLINE";
    private static final String STR_UPDATE		= "-UPDATE";

    /**
     * Set as the IniProperties file before the factory lookup of the database dialect in generate.
     */
    protected static final String STR_RDBMSINIFILE	= "./gensql.ini";

    /**
     * Output script names; write places each under s_dir with s_strFilePrefix in front, e.g.
     * prefix "x_" gives "x_crttable.sql".
     */
    public static final String STR_CRT_TABLE_SQL	= "crttable.sql";
    public static final String STR_CRT_INDEX_SQL	= "crtindex.sql";
    public static final String STR_CRT_CONSTR_SQL	= "crtcons.sql";
    public static final String STR_CRT_VIEW_SQL		= "crtview.sql";
    public static final String STR_CRT_PROC_SQL		= "crtproc.sql";
    public static final String STR_DRP_TABLE_SQL	= "drptable.sql";
    public static final String STR_DRP_INDEX_SQL	= "drpindex.sql";
    public static final String STR_DRP_CONSTR_SQL	= "drpcons.sql";
    public static final String STR_DRP_VIEW_SQL		= "drpview.sql";
    public static final String STR_DRP_PROC_SQL		= "drpproc.sql";
    public static final String STR_GRANT_TABLE_SQL	= "tblgrant.sql";
    public static final String STR_GRANT_VIEW_SQL	= "vwgrant.sql";
    public static final String STR_GRANT_PROC_SQL	= "procgrant.sql";
    public static final String STR_DB_CLEAN_SQL		= "dbclean.sql";
    public static final String STR_INSERT_SQL		= "insert.sql";

    /**
     * Resolved through classForName, so a failed lookup surfaces as a NoClassDefFoundError during
     * class initialisation; passed as the second argument to each IniProperties constructor.
     */
    protected static final String STR_CLASSNAME		= classForName( "nl.cyrofen.cea.gem.SqlGenerator" ).getName();

    /**
     * generate normalises this to end in a separator, because write joins it directly to the
     * script name.
     */
    private static String s_dir			= "./";
    private static String s_strFilePrefix		= "";

    /**
     * Set by generate before any visitor runs; execute and write read it instead of taking it as a
     * parameter, so they depend on generate having run first.
     */
    private static ExtRdbms s_dbs			= null;
    private static GemDb s_gemdb			= null;

    private static final String TYPE_INI		= "datatype.ini";
    private static final String STR_UPD_TABLE_SQL	= "updtable.sql";

    /**
     * Prints usage only; every caller follows it with exit, which does the actual abort.
     */
    private static void argumentMessage()
    {
	System.out.println( "Error found in arguments" );
	System.out.println( "" );
	System.out.println( "Valid arguments are:" );
	System.out.println( "-DBS <rdbms>                : specify database system. Mandatory!" );
	System.out.println( "-INI <inifile>              : Inifile with the database definition. Mandatory! " );
	System.out.println( "-CON <user/password/schema> : specify database system and schema to execute the SQL statements in" );
	System.out.println( "-DIR <directory>            : specify output directory (directory must exist)" );
	System.out.println( " " );
	System.out.println( "Target Ouput" );
	System.out.println( "============" );
	System.out.println( "NB: You must always specifiy at least one output source." );
	System.out.println( "-FILE                     : create SQL-scripts to create the objects " );
	System.out.println( "-DBO                      : create the objects with a database ( needs -CON )" );
	System.out.println( "-CTL <schema>             : create ctl-files " );
	System.out.println( "-INSERT                          : use ini-file to create insert statements");
        System.out.println( "-INSERT_UPDATE                          : use ini-file to create insert/update statements");
	System.out.println( " " );
	System.out.println( "Action" );
	System.out.println( "======" );
	System.out.println( "NB: You must always specify at least one action to perform." );
	System.out.println( "-CREATE                   : generate SQL-creation commands" );
	System.out.println( "-DROP                     : generate SQL-drop commands" );
	System.out.println( "-CLEAN                    : gernerate SQL 'cleaning' commands" );
	System.out.println( "-GRANT                    : generate SQL granting commands" );
	System.out.println( " " );
	System.out.println( "Options" );
	System.out.println( "========" );
	System.out.println( "-DATE <datemask>          : set datemask. Only valid with -CTL" );
	System.out.println( "-INLINE                   : Incorporate the primary key creation inline with the table creation script. Only valid with -CREATE" );
	System.out.println( " " );
	System.out.println( "Examples" );
	System.out.println( "========" );
	System.out.println( "  go.bat -DBS oracle -INI ./mydb.ini -FILE -CREATE" );
	System.out.println( "  go.bat -DBS sybase -DBO -CON sa/''/GEM1 -INI gem_tng.ini" );
	System.out.println( " " );
    }

    /**
     * Does not stop the JVM: it throws a MainCallException with the code, which generate catches
     * and returns, so nothing after an exit call runs.
     */
    public static void exit( int retcode )
    {
	throw new MainCallException( "Wrong arguments", retcode );
    }

    /**
     * Returns a map keyed by the flag constants; flags without a value map to null, so callers
     * must test containsKey, not get. For example, "-dbs Oracle -ini a.ini -file -create" gives
     * {-DBS:"oracle", -INI:"a.ini", -FILE:null, -CREATE:null}. A repeated flag overwrites its
     * earlier value.
     */
    public static Map commandLineParser( String[] args )
    {
	// HashMap is needed here because it allows the null values that value-less flags store.
	Map	hArgs = new HashMap(args.length);

	try
	{
	    for( int i = 0; i < args.length; i++ )
	    {
		if( args[i].toUpperCase().equals( STR_RDBMS ) )
		{
		    // Flags that take a value advance i to consume the next argument; if there is none,
		    // the array access throws and the catch below reports it.
		    i++;
		    hArgs.put( STR_RDBMS, args[i].toLowerCase() );
		}
		else if( args[i].toUpperCase().equals( STR_CONNECT ) )
		{
		    i++;
		    // The tokenizer itself is stored, and generate later reads user, password and schema
		    // from it in that order. StringTokenizer skips empty fields, so "sa//GEM1" yields two
		    // tokens and is rejected here.
		    StringTokenizer st = new StringTokenizer( args[i], "/" );

		    if( st.countTokens() != 3 )
		    {
			System.out.println( "Incorrect connectstring. Use " + STR_CONNECT + " <user/<password>/<schema>" );
			SqlGenerator.argumentMessage();
                        SqlGenerator.exit( 1 );
		    }

		    hArgs.put( STR_CONNECT, st );
		}
		else if( args[i].toUpperCase().equals( STR_INIFILE ) )
		{
		    i++;

		    // Existence is checked only at parse time; the file is opened later in generate.
		    File fIniFile = new File( args[i] );

		    if( !fIniFile.exists() )
		    {
			System.out.println( "Inifile " + args[i] + " does not exist." );
			SqlGenerator.argumentMessage();
                        SqlGenerator.exit( 1 );
		    }

		    hArgs.put( STR_INIFILE, args[i] );
		}
		else if( args[i].toUpperCase().equals( STR_TYPEFILE ) )
		{
		    i++;

		    File typeIni = new File( args[i] );

		    if( !typeIni.exists() )
		    {
			System.out.println( "Type file " + args[i] + " does not exist." );
			SqlGenerator.argumentMessage();
                        SqlGenerator.exit( 1 );
		    }

		    hArgs.put( STR_TYPEFILE, args[i] );
		}
		else if( args[i].toUpperCase().equals( STR_DIR ) )
		{
		    i++;

		    File fDir = new File( args[i] );

		    // The directory is stored without checking that it exists.
		    hArgs.put( STR_DIR, args[i] );
		}
		else if( args[i].toUpperCase().equals( STR_CREATEFILE ) )
		    hArgs.put( STR_CREATEFILE, null );
		else if( args[i].toUpperCase().equals( STR_CREATEDBO ) )
		    hArgs.put( STR_CREATEDBO, null );
		else if( args[i].toUpperCase().equals( STR_CREATECTL ) )
		{
		    i++;

		    // The -CTL value is the schema handed to ControlFileVisitor.
		    hArgs.put( STR_CREATECTL, args[i] );
		}
	        else if( args[i].toUpperCase().equals( STR_INSERT ) )
	    	    hArgs.put( STR_INSERT, null );
	        else if( args[i].toUpperCase().equals( STR_INSERT_UPDATE ) )
	    	    hArgs.put( STR_INSERT_UPDATE, null );
		else if( args[i].toUpperCase().equals( STR_CLEANSQL ) )
		    hArgs.put( STR_CLEANSQL, null );
		else if( args[i].toUpperCase().equals( STR_CREATESQL ) )
		    hArgs.put( STR_CREATESQL, null );
		else if( args[i].toUpperCase().equals( STR_DROPSQL ) )
		    hArgs.put( STR_DROPSQL, null );
		else if( args[i].toUpperCase().equals( STR_GRANTSQL ) )
		    hArgs.put( STR_GRANTSQL, null );
		else if( args[i].toUpperCase().equals( STR_UPDATE ) )
		    hArgs.put( STR_UPDATE, null );
		else if( args[i].toUpperCase().equals( STR_DATEMASK ) )
		{
		    i++;
		    hArgs.put( STR_DATEMASK, args[i] );
		}
		else if( args[i].toUpperCase().equals( STR_PK_INLINE ) )
		    hArgs.put( STR_PK_INLINE, null );
		else
		{
		    // Any argument that is not a known flag aborts the whole run.
		    System.out.println( " " );
		    System.out.println( "INVALID ARGUMENT : " + args[i] );
		    System.out.println( " " );
		    SqlGenerator.argumentMessage();
                    SqlGenerator.exit( 1 );
		}
	    }
	}
	catch( ArrayIndexOutOfBoundsException e )
	{
	    // Reached when a value-taking flag is the last argument; every argument is echoed before
	    // the usage text.
	    for( int i = 0; i < args.length; i++ )
	    {
		System.out.println( "args[i] = " + args[i] );
	    }

	    SqlGenerator.argumentMessage();
            SqlGenerator.exit( 1 );
	}


	// No arguments at all gives usage and return code 1.
	if( hArgs.isEmpty() )
	{
	    SqlGenerator.argumentMessage();
            SqlGenerator.exit( 1 );
	}

	//--------------------------------------------------------------------
	//	Check mandatory arguments and combinations
	//--------------------------------------------------------------------

	if( !hArgs.containsKey( STR_RDBMS ) || !hArgs.containsKey( STR_INIFILE ) )
	{
	    // -DBS and -INI are both required for every mode.
	    System.out.println( "You must ALWAYS specify '" + STR_RDBMS + "' and '" + STR_INIFILE + "' when using this tool" );
	    SqlGenerator.exit( 1 );
	}

	if( !hArgs.containsKey( STR_CREATEFILE ) && !hArgs.containsKey( STR_CREATEDBO ) && !hArgs.containsKey( STR_CREATECTL ) )
	{
	    // At least one output target is required.
	    String strArgs = STR_CREATEFILE + ", " + STR_CREATEDBO + ", " + STR_CREATECTL;

	    System.out.println( "You must specify at least one of the following: " + strArgs );
            SqlGenerator.exit( 1 );
	}

	// File and database output need an action; -CTL alone needs none because generate gives it a
	// separate branch.
	if(	(
		hArgs.containsKey( STR_CREATEFILE ) ||
		hArgs.containsKey( STR_CREATEDBO )
		) &&
		!hArgs.containsKey( STR_CREATESQL ) &&
		!hArgs.containsKey( STR_DROPSQL ) &&
		!hArgs.containsKey( STR_CLEANSQL ) &&
		!hArgs.containsKey( STR_GRANTSQL ) &&
		!hArgs.containsKey( STR_INSERT ) &&
		!hArgs.containsKey( STR_INSERT_UPDATE) &&
		!hArgs.containsKey( STR_UPDATE )
	)
	{
	    String strArgs = STR_CREATESQL + ", " + STR_DROPSQL +
			     ", " + STR_CLEANSQL + ", " + STR_GRANTSQL +
			     ", " + STR_UPDATE + ", " + STR_INSERT + ", "+STR_INSERT_UPDATE;

	    System.out.println( "You must specify at least one of the following: " + strArgs + " when using " + STR_CREATEFILE + " or " + STR_CREATEDBO );
            SqlGenerator.exit( 1 );
	}

	if( hArgs.containsKey( STR_DATEMASK ) && !hArgs.containsKey( STR_CREATECTL ) )
	{
	    // The date mask is used only by ControlFileVisitor.
	    System.out.println( "You can only specify '" + STR_DATEMASK + "' when using " + STR_CREATECTL );
            SqlGenerator.exit( 1 );
	}

	if( hArgs.containsKey( STR_PK_INLINE ) && !hArgs.containsKey( STR_CREATESQL ) )
	{
	    // -INLINE is only allowed together with -CREATE.
	    System.out.println( "You can only specify '" + STR_PK_INLINE + "' when using " + STR_CREATESQL );
            SqlGenerator.exit( 1 );
	}

	// -DBO and -CON must appear together: either both or neither.
	if(	hArgs.containsKey( STR_CREATEDBO ) && !hArgs.containsKey( STR_CONNECT ) ||
		!hArgs.containsKey( STR_CREATEDBO ) && hArgs.containsKey( STR_CONNECT ) )
	{
	    System.out.println( "You must specify '" + STR_CONNECT + "' when using " + STR_CREATEDBO + " and vice versa" );
            SqlGenerator.exit( 1 );
	}

	if( hArgs.containsKey( STR_DIR ) && !hArgs.containsKey( STR_CREATEFILE ) )
	{
	    // -DIR is only allowed together with -FILE.
	    System.out.println( "You must specify '" + STR_CREATEFILE + "' when using " + STR_DIR + "." );
            SqlGenerator.exit( 1 );
	}

    return hArgs;
    }

    /**
     * Runs each storage against s_dbs in list order, so the order generate builds matters. An
     * RdbmsException leaves the loop and skips the remaining storages.
     */
    private static void execute( List vQsAll )
	throws RdbmsException
    {
	for( int i = 0; i < vQsAll.size(); i++ )
	    ((QueryStorage)vQsAll.get( i )).execute( s_dbs );
    }

    /**
     * Pairs storage i with script name i, so the two lists must be parallel; each file is created
     * afresh and ends statements with the dialect's terminator.
     */
    private static void write( List vQsAll, String dir, List vScripts )
	throws GemException, IOException
    {
	if( vQsAll.size() != vScripts.size() )
	    throw new GemException( "incorrect number of outputscripts specified" );

	for( int i = 0; i < vQsAll.size(); i++ )
	{
	    // dir must already end with a separator, as generate ensures.
	    PrintWriter pw = new PrintWriter( new FileWriter( dir + (String)vScripts.get( i ) ) );

	    ((QueryStorage)vQsAll.get( i )).write( pw, s_dbs.getTerminator() );

	    pw.close();
	}
    }

    /**
     * Returns 0 on success, the MainCallException code for argument errors, and 1 after printing
     * the stack trace for any other Throwable.
     */
    public static final int generate( String[] args )
    {
        // Cleared so a model from an earlier call in the same JVM is not reused.
        s_gemdb		= null;

        System.out.println( "GEM the Next Generation" );

	try
	{
	    Map hArgs = SqlGenerator.commandLineParser( args );

	    //--------------------------------------------------------------------
	    //	Set generator to be Used
	    //--------------------------------------------------------------------

	    if( hArgs.containsKey( STR_RDBMS ) )
            {
	        System.out.println( "Getting Rdbms : " + (String)hArgs.get( STR_RDBMS ) );

                IniProperties.setFilename( STR_RDBMSINIFILE );
                // The dialect name was lower-cased by the parser before this lookup.
                s_dbs = (ExtRdbms)ExtRdbmsFactory.getRdbms( (String)hArgs.get( STR_RDBMS ) );
            }

	    if( hArgs.containsKey( STR_DIR ) )
	    {
		System.out.println( "Setting output directory : " + (String)hArgs.get( STR_DIR ) );

		s_dir = (String)hArgs.get( STR_DIR );

		// Appends '/' unless the value already ends in '/' or '\'. "out" becomes "out/" and "out\"
		// stays. For "" both lastIndexOf calls return -1, which equals length-1, so nothing is
		// appended and files land in the working directory.
		if( s_dir.lastIndexOf( '/' ) != s_dir.length() - 1 && s_dir.lastIndexOf( '\\' ) != s_dir.length() - 1 )
		    s_dir += "/";
	    }

	    //--------------------------------------------------------------------
	    //	Always read generator Data
	    //--------------------------------------------------------------------

	    if( hArgs.containsKey( STR_INIFILE ) )
	    {
		String strIniFile = (String)hArgs.get( STR_INIFILE );

		System.out.println( "Reading inifile : " + strIniFile );

                // Without -TYPE the data types are read from the model file itself (in insert mode
                // the tables file that the data file names), so the TYPE_INI default is always replaced.
                String typeIni = TYPE_INI;
                if( hArgs.containsKey( STR_TYPEFILE ) )
                {
                    typeIni = (String)hArgs.get( STR_TYPEFILE );
                }
                else
                {
                    typeIni = strIniFile;
                }

	        // In insert modes the -INI file is a data file: its AllBlocks section names the
	        // table-definition file under "tables" and optional extra data files under "include".
	        if( hArgs.containsKey( STR_INSERT ) || hArgs.containsKey( STR_INSERT_UPDATE ))
                {
		    // Points IniProperties at the data file before the AllBlocks section is read from it.
		    IniProperties.resetIniFile();
		    IniProperties.setFilename( strIniFile );

		    IniProperties ip = new IniProperties( "AllBlocks", STR_CLASSNAME );

		    // read table definitions
		    String strTableIniFile = ip.getProperty( "tables" );

                    // Types come from -TYPE if given, otherwise from the table-definition file
                    // itself.
                    s_gemdb = Reader.readGemDb( s_dbs.getServerType(), strTableIniFile, hArgs.containsKey( STR_TYPEFILE ) ? typeIni : strTableIniFile );

		    // read main data input file
		    Reader.readData( s_gemdb, s_dbs.getServerType(), strIniFile );

		    String strInclude = ip.getProperty( "include" );

		    // read additional data input files
		    if( strInclude != null )
		    {
			// The include value is enumerated with ',' as the separator, and each file is read
			// into the same model after the main file.
			Enumeration eInclude = new PropsEnum( strInclude, "," );

			while( eInclude.hasMoreElements() )
			{
			    String strFile = (String)eInclude.nextElement();

			    // Only a missing include file is tolerated, with a warning; any other failure
			    // reaches the outer catch and returns 1.
			    try
			    {
			        Reader.readData( s_gemdb, s_dbs.getServerType(), strFile );
			    }
			    catch( FileNotFoundException fnfe )
			    {
				System.out.println( "WARNING: " + fnfe.getMessage() );
			    }
			}
		    }
		}
                else
                {
		    // Outside insert modes the -INI file is the model, with types from -TYPE or from the
		    // same file.
		    s_gemdb = Reader.readGemDb( s_dbs.getServerType(), strIniFile, typeIni );
                }
	    }

	    IniProperties ipDbDef = new IniProperties( "Output", STR_CLASSNAME );

	    String STR_FILEPREFIX = "FilePrefix";
	    // A FilePrefix in the Output section replaces the default empty prefix for every script
	    // name.
	    String strFilePrefix = ipDbDef.getProperty( STR_FILEPREFIX );
	    if( strFilePrefix != null )
	    {
		s_strFilePrefix = strFilePrefix;
	    }
	    strFilePrefix = (String)hArgs.get( STR_FILEPREFIX );
	    if( strFilePrefix != null )
	    {
		s_strFilePrefix = strFilePrefix;
	    }


	    if( hArgs.containsKey( STR_CREATEDBO ) )
	    {
	        System.out.print( "Creating database objects" );
		// The parser guarantees exactly three tokens, consumed here as user, password and schema.
		StringTokenizer st = (StringTokenizer)hArgs.get( STR_CONNECT );

		String strUser = st.nextToken();
		String strPwd = st.nextToken();
		String strDbase = st.nextToken();

		System.out.println( " using User=" + strUser + ", Schema=" + strDbase );

		// The connection is opened before the visitors run; execute later uses it through s_dbs.
		s_dbs.openConnection( strUser, strPwd );
		s_dbs.changeDatabase( strDbase );
	    }

	    // With -CTL only control files are produced; the else branch holding every SQL action is
	    // skipped, even if -FILE or an action flag was given.
	    if( hArgs.containsKey( STR_CREATECTL ) )
	    {
	        System.out.println( "Creating *.ctl files for " + hArgs.get( STR_CREATECTL ) );

		s_gemdb.accept( new ControlFileVisitor( s_dbs, (String) hArgs.get( STR_CREATECTL ), (String) hArgs.get( STR_DATEMASK ) ) );
	    }

	    else
	    {
		boolean bPkInline	= hArgs.containsKey( STR_PK_INLINE);

		// Each of the clean, create, update, drop and grant actions fills its own storages.
		QueryStorage qsTable, qsIndex, qsConstr, qsView, qsProc;

		// Parallel lists: every storage added to vQsAll gets a script name at the same index in
		// vScripts, which write relies on.
		List vQsAll	= new Vector();
		List vScripts	= new Vector();

		if( hArgs.containsKey( STR_INSERT ) )
	        {
	    	    System.out.println("Creating *.sql files for database inserts");

		    QueryStorage qsInsert	= new QueryStorage();

		    // InsertVisitor fills a single storage, written to insert.sql.
		    s_gemdb.accept( new InsertVisitor( s_dbs, qsInsert ) );

		    vQsAll.add( qsInsert );
		    vScripts.add( s_strFilePrefix+STR_INSERT_SQL);
    	        }
    	        if( hArgs.containsKey( STR_INSERT_UPDATE ) )
	        {
	    	    System.out.println("Creating *.sql files for database inserts and updates");

		    // Uses the same script name as -INSERT.
		    QueryStorage qsInsert	= new QueryStorage();

		    s_gemdb.accept( new InsertUpdateVisitor( s_dbs, qsInsert ) );

		    vQsAll.add( qsInsert );
		    vScripts.add( s_strFilePrefix+STR_INSERT_SQL);
	        }

		if( hArgs.containsKey( STR_CLEANSQL ) )
	        {
	    	    System.out.println("Creating *.sql files for database clean");
		    qsTable	= new QueryStorage();
		    qsIndex	= new QueryStorage();
		    qsConstr	= new QueryStorage();
		    qsView	= new QueryStorage();
		    qsProc	= new QueryStorage();
		    s_gemdb.accept( new CleanVisitor( s_dbs, qsTable, qsIndex, qsConstr, qsView, qsProc ) );

		    // The visitor fills five storages, but only constraints, indexes and tables are
		    // merged, in that order, into one clean script.
		    QueryStorage qsAll = new QueryStorage();

		    qsConstr.moveTo( qsAll );
		    qsIndex.moveTo( qsAll );
		    qsTable.moveTo( qsAll );

		    vQsAll.add( qsAll );
		    vScripts.add( s_strFilePrefix+STR_DB_CLEAN_SQL );
    	        }

		if( hArgs.containsKey( STR_CREATESQL ) )
	        {
	    	    System.out.println("Creating *.sql files for table creation");
		    qsTable	= new QueryStorage();
		    qsIndex	= new QueryStorage();
		    qsConstr	= new QueryStorage();
		    qsView	= new QueryStorage();
		    qsProc	= new QueryStorage();
		    s_gemdb.accept( new CreationVisitor( s_dbs, bPkInline, qsTable, qsIndex, qsConstr, qsView, qsProc ) );

		    // Create order is tables, indexes, constraints, views, procedures; execute runs them
		    // in this sequence.
		    vQsAll.add( qsTable );
		    vQsAll.add( qsIndex );
		    vQsAll.add( qsConstr );
		    vQsAll.add( qsView );
		    vQsAll.add( qsProc );

		    vScripts.add( s_strFilePrefix+STR_CRT_TABLE_SQL );
		    vScripts.add( s_strFilePrefix+STR_CRT_INDEX_SQL );
		    vScripts.add( s_strFilePrefix+STR_CRT_CONSTR_SQL );
		    vScripts.add( s_strFilePrefix+STR_CRT_VIEW_SQL );
		    vScripts.add( s_strFilePrefix+STR_CRT_PROC_SQL );
    	        }

		if( hArgs.containsKey( STR_UPDATE ) )
	        {
		    qsTable	= new QueryStorage();
		    qsIndex	= new QueryStorage();
		    qsConstr	= new QueryStorage();
		    qsView	= new QueryStorage();
		    qsProc	= new QueryStorage();
		    s_gemdb.accept( new UpdateVisitor( s_dbs, qsTable, qsIndex, qsConstr, qsView, qsProc ) );

		    // Only the table storage of the update visitor is output, to updtable.sql.
		    vQsAll.add( qsTable );

		    vScripts.add( s_strFilePrefix+STR_UPD_TABLE_SQL );
    	        }
		if( hArgs.containsKey( STR_DROPSQL ) )
	    	{
		    System.out.println("Creating *.sql files for object drop");
		    qsTable	= new QueryStorage();
		    qsIndex	= new QueryStorage();
		    qsConstr	= new QueryStorage();
		    qsView	= new QueryStorage();
		    qsProc	= new QueryStorage();

		    s_gemdb.accept( new DropVisitor( s_dbs, bPkInline, qsTable, qsIndex, qsConstr, qsView, qsProc ) );

		    // Drop order is the reverse of create order: procedures, views, constraints, indexes,
		    // tables.
		    vQsAll.add( qsProc );
		    vQsAll.add( qsView );
		    vQsAll.add( qsConstr );
		    vQsAll.add( qsIndex );
		    vQsAll.add( qsTable );

		    vScripts.add( s_strFilePrefix+STR_DRP_PROC_SQL );
		    vScripts.add( s_strFilePrefix+STR_DRP_VIEW_SQL );
		    vScripts.add( s_strFilePrefix+STR_DRP_CONSTR_SQL );
		    vScripts.add( s_strFilePrefix+STR_DRP_INDEX_SQL );
		    vScripts.add( s_strFilePrefix+STR_DRP_TABLE_SQL );
    	        }

		if( hArgs.containsKey( STR_GRANTSQL ) )
        	{
        	    System.out.println("Creating *.sql files for grants");
		    qsTable	= new QueryStorage();
		    qsIndex	= new QueryStorage();
		    qsConstr	= new QueryStorage();
		    qsView	= new QueryStorage();
		    qsProc	= new QueryStorage();

            	    // GrantVisitor receives only the table, view and procedure storages.
            	    s_gemdb.accept( new GrantVisitor( s_dbs, qsTable, qsView, qsProc ) );

            	    vQsAll.add( qsTable );
           	    vQsAll.add( qsView );
                    vQsAll.add( qsProc );

            	    vScripts.add( s_strFilePrefix+STR_GRANT_TABLE_SQL );
            	    vScripts.add( s_strFilePrefix+STR_GRANT_VIEW_SQL );
                    vScripts.add( s_strFilePrefix+STR_GRANT_PROC_SQL );
        	}

		// Execution happens before writing, so a database error means no script files are written.
		if( hArgs.containsKey( STR_CREATEDBO ) )
		{
		    execute( vQsAll );
		}

		if( hArgs.containsKey( STR_CREATEFILE ) )
		{
		    write( vQsAll, s_dir, vScripts );
		}
	    }
    	}
	catch( MainCallException mce )
	{
	    // Argument errors return the code given to exit.
	    return mce.code();
	}
	catch( Throwable th )
	{
	    th.printStackTrace();

	    return 1;
	}

    return 0;
    }
    
    /**
     * Writes control files for an in-memory model into "./dbName/" using gensub.ini. It saves the
     * current IniProperties file list first and restores it at the end, even after a caught
     * failure. Errors are printed, not rethrown. An empty or null prefix type defaults to "gem".
     */
    public static void generate(GemDb gemdb, String server, String dbName){

        List iniFilesPrevious = IniProperties.getFilenames();
        IniProperties.setFilename("gensub.ini");
        
        try {
            // Server types are reset before and after the factory lookup.
            ExtRdbmsFactory.resetServerTypes();
            ExtRdbms rdbms = (ExtRdbms)ExtRdbmsFactory.getRdbms(server);
            ExtRdbmsFactory.resetServerTypes();
            if(gemdb.prefixType() == null || gemdb.prefixType().length() == 0){
                gemdb.setPrefixType("gem");
            }
            gemdb.accept(
                new ControlFileVisitor(
                    rdbms,
                    dbName,
                    ControlFileVisitor.d_datemask_gem,
                    "."+File.separator+dbName+File.separator
                )
            );
        } catch(Throwable t) {
            t.printStackTrace();
        }
        IniProperties.setFilenames(iniFilesPrevious);
        IniProperties.resetIniFile();
    }
    
    public static void main( String[] args )
    {
	// Passes generate's return code to the process exit status.
	System.exit( generate( args ) );
    }
    
    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError so this can
     * run in a static initialiser.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
