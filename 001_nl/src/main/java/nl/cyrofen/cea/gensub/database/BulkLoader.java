/*
 * Moves per-table bulk-copy files through suffix stages in one directory and loads them on
 * background threads. A batch starts as files ending in .bcp.mapping. startLoad renames them to
 * .bcp.loading, and the loader thread started by the constructor renames those to .bcp once no
 * .bcp files remain. One thread per table then loads its own .bcp file through the subclass's
 * intoDatabase, once no table it depends on still has one. doBulkload instead clears the database
 * and renames .bcp.mapping straight to .bcp, and finish ends all threads.
 */
package nl.cyrofen.cea.gensub.database;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import nl.cyrofen.cea.gensub.generating.model.GemAspectMember;
import nl.cyrofen.cea.gensub.generating.model.GemGroup;
import nl.cyrofen.cea.gensub.generating.model.GemMember;
import nl.cyrofen.cea.gensub.generating.model.GemMeta;
import nl.cyrofen.cea.gensub.generating.model.GemTable;
import nl.cyrofen.cea.gensub.generating.model.Reference;
import nl.cyrofen.cea.logging.LogSink;
import nl.cyrofen.cea.logging.NullLogger;
import nl.cyrofen.util.MainCallException;

public abstract class BulkLoader
{
    static final String BL = "Bulk loader: " ;
    protected String d_server ;
    protected String d_eprise ;
    protected String d_gemdb ;
    protected String d_username ;
    protected String d_password ;
    /**
     * Volatile so the loader and table threads see a directory set later by localFilesystem.
     */
    protected volatile File d_bcp_directory ;
    private LogSink d_log = new NullLogger() ;
    /**
     * Lock held for each whole batch rename in atomicRename and by table threads while checking
     * for their own .bcp file, so such a check waits for a rename in progress to complete.
     */
    private static final Object RENAMING = "";

    public BulkLoader( String server
		     , String eprise
		     , String gemdb
		     , String username
		     , String password
		     , LogSink log
		     )
    {
	d_gemdb = gemdb ;
	d_server = server ;
	d_eprise = eprise ;
	d_username = username ;
	d_password = password ;
	d_log = log.getLocalLogSink(CrmCat.getProperties()) ;
	// Until localFilesystem is called, bcp files are looked for under a path equal to the gem
	// database name.
	d_bcp_directory = new File(d_gemdb) ;
	// The loader thread starts here, before builder calls such as loadInParallel or keepbcp, which
	// reach it only through the shared fields.
	d_loader_thread = new Thread(new Loader()) ;
	d_loader_thread.start() ;
    }

    private boolean d_load_in_parallel = false ;

    public BulkLoader loadInParallel(boolean load_in_parallel)
    {
	d_load_in_parallel = load_in_parallel ;
	return this ;
    }

    private String d_localfilesystem = "." ;

    /**
     * Logs only when the root changes and is an existing directory, but always repoints the bcp
     * directory: root r with database g gives r/g.
     */
    public BulkLoader localFilesystem(String root)
    {
	File fs = new File(root) ;
	if (!d_localfilesystem.equals(root) &&
	    fs.exists() &&
	    fs.isDirectory()
	    ) 
	{
	    d_log.message("BulkLoader: local filesystem configured at " + root) ;
	}
	d_localfilesystem = root ;
	d_bcp_directory = new File(root + "/" + d_gemdb) ;
	return this ;
    }

    public void deleteBcpFiles()
    {
	// A failed delete is only logged, and the remaining files are still tried.
	File[] bcpfiles = d_bcp_directory.listFiles(new BcpFilter().postfix(".bcp.mapping")) ;
	if (bcpfiles != null && bcpfiles.length > 0) {
	    d_log.message("BulkLoader: deleting " + bcpfiles.length + " old .bcp.mapping files") ;
	    for (int i = 0; i < bcpfiles.length; i++) {
		if (!bcpfiles[i].delete()) {
		    d_log.warning("Could not delete " + bcpfiles[i]) ;
		}
	    }
	}
    }

    public static class BcpFilter implements FilenameFilter
    {
	String d_postfix = ".bcp" ;

	public BcpFilter postfix(String postfix)
	{
	    d_postfix = postfix ;
	    return this ;
	}

	public boolean accept(File dir, String name) 
	{
	    return name.endsWith(d_postfix) ;
	}
    }

    /**
     * The global flag makes the loader and table loops exit after their current one-second sleep,
     * and the loader joins every table thread before it ends, so this join waits for all of them.
     */
    public void finish()
    {
	d_postprocessing_needed = false ;
	d_global_done = true ;
	try
	{
	    d_loader_thread.join() ;
	}
	catch (InterruptedException ie)
	{
	    log().warning(BL+"finish: interrupted while halting loader thread") ;
	}
    }

    boolean d_keepbcp = false ;

    public BulkLoader keepbcp(boolean keepbcp)
    {
	d_keepbcp = keepbcp ;
	return this ;
    }

    /**
     * Table t in directory d gives d/t.bcp; the file need not exist.
     */
    public File bcpFile(String tablename)
    {
 	return new File("" + d_bcp_directory + "/" + tablename + ".bcp") ;
    }

    private File[] listFiles(String postfix)
    {
	if (!d_bcp_directory.exists())
	{
	    return new File[0] ;
	}
	return d_bcp_directory.listFiles(new BcpFilter().postfix(postfix)) ;
    }

    public abstract int clearGemDb(boolean sliding) ;

    /**
     * Without parallel loading, synchronizing on this lets only one table thread at a time run
     * intoDatabase.
     */
    private int intoDatabase(File bcpfile, boolean load_in_parallel)
    {
	if (load_in_parallel) return intoDatabase(bcpfile) ;
	synchronized (this) { 
	    return intoDatabase(bcpfile) ;
	}
    }

    /**
     * Loads one .bcp file; 0 means success, and any other result is used as an error code in the
     * file's new name.
     */
    public abstract int intoDatabase(File bcpfile) ;

    private boolean d_bulkload_in_progress = false ;

    /**
     * First waits for any incremental batch in .bcp.loading or .bcp to drain. Unless recovering,
     * it then clears the database and releases the .bcp.mapping batch straight to .bcp. The
     * in-progress flag makes the loader skip postProcess meanwhile, and the result tells whether
     * any table thread has loaded a file.
     */
    public boolean doBulkload(boolean sliding, boolean recovering)
    {
	d_bulkload_in_progress = true ;

	log().message("STATUS: Bulk loading started for " + d_gemdb + ".") ;

	waitUntilGone(".bcp.loading") ;
	waitUntilGone(".bcp") ;

	// When recovering, nothing is cleared or released; only files already pending are waited out.
	if (!recovering)
	{
	    clearGemDb(sliding) ;
	    if (sliding) {
		log().message("STATUS: dropping indexes of "+d_gemdb) ;
	    } else {
		log().message("STATUS: clearing database "+d_gemdb) ;
	    }

	    atomicRename(".bcp.mapping", ".bcp", true) ;
	    waitUntilGone(".bcp") ;
	}

	log().message("STATUS: Bulk loading finished for " + d_gemdb + ".") ;

	d_bulkload_in_progress = false ;

	return d_postprocessing_needed ;
    }

    /**
     * Polls once a second for one table's .bcp file and loads it only when none of the tables it
     * depends on still has a .bcp file.
     */
    private class Table implements Runnable
    {
	GemTable d_gemtable ;
	GemTable[] d_depends_on ;
	boolean d_done = false ;

	Table(GemTable table)
	{
	    d_gemtable = table ;
	    d_depends_on = table.dependsOn() ;
	}

	public void run()
	{
	    d_done = false ;
	    while (!d_done && !d_global_done)
	    {
		File bcpfile = bcpFile(d_gemtable.getTableName()) ;
		boolean bcp_file_exists = false ;
		// Checked under the rename lock so a batch rename in progress completes before this thread
		// decides.
		synchronized (RENAMING) {
		    bcp_file_exists = bcpfile.exists() ;
		}
		if (bcp_file_exists)
		{
		    // if there are files for tables that we depend on is lying around then wait
		    //
		    boolean can_load = true ;
		    for (int index = 0 ; index < d_depends_on.length && can_load ; index++)
		    {
			GemTable predecessor = d_depends_on[index] ;
			File pending_bcpfile = bcpFile(predecessor.getTableName()) ;
			can_load = !pending_bcpfile.exists() ;
		    }
		    if (can_load)
		    {
			int error = intoDatabase(bcpfile, d_load_in_parallel) ;
			d_postprocessing_needed = true ;
			if (error != 0)
			{
			    // The new name appends the error code, or .kept, plus epoch seconds, e.g. t.bcp
			    // with code 2 becomes t.bcp.error.2.<seconds>. It no longer ends in .bcp, so it is
			    // not loaded again and no longer blocks dependants.
			    bcpfile.renameTo(new File("" + bcpfile + ".error." + error + "." + new Date().getTime()/1000)) ;
			}
			else if (d_keepbcp)
			{
			    bcpfile.renameTo(new File("" + bcpfile + ".kept." + new Date().getTime()/1000)) ;
			}
			else
			{
			    bcpfile.delete() ;
			}
		    }
		}
		try
		{
		    Thread.sleep(1000) ;
		}
		catch(InterruptedException ie)
		{
		    d_done = true ;
		}
	    }
	}    
    }

    /**
     * Sleeps in one-second steps until no file ends in postfix, the stop flag is set or the thread
     * is interrupted; returns whether it slept at all.
     */
    private boolean waitUntilGone(String postfix)
    {
	boolean waited = false ;
	log().message(BulkLoader.BL + d_bcp_directory + ":" + "Waiting until files ending in " + postfix + " have been processed.") ;
	boolean done = false ;
	while (listFiles(postfix).length != 0 && !done && !d_global_done)
	{
	    waited = true ;
	    try
	    {
		Thread.sleep(1000) ;
	    }
	    catch(InterruptedException ie)
	    {
		log().warning(BulkLoader.BL + "waitUntilGone was interrupted: " + postfix) ;
		done = true ;
	    }
	}
	return waited ;
    }

    private boolean d_global_done = false ;
    private Thread d_loader_thread = null ;
    protected boolean d_postprocessing_needed = false ;

    /**
     * Commits one batch at a time: only when no .bcp file remains and some .bcp.loading files
     * exist are they renamed to .bcp. It then waits for the table threads to drain them and runs
     * postProcess if a table loaded anything and no full load is running.
     */
    private class Loader implements Runnable
    {
	boolean d_done = false ;

	public void run()
	{
	    boolean committed = false ;
	    createThreads() ;
	    startThreads() ;
	    while(!d_done && !d_global_done)
	    {
		try
		{
		    if (listFiles(".bcp").length == 0 && listFiles(".bcp.loading").length != 0)
		    {
			committed = commitToBcp() ;
		    }
		    else
		    {
			Thread.sleep(1000) ;
		    }

		    if (committed)
		    {
			waitUntilGone(".bcp") ;

			// Errors from postProcess are logged and the loop goes on; a MainCallException's
			// message is logged on its own.
			if (!d_bulkload_in_progress && d_postprocessing_needed) 
			{
			    try
			    {
				postProcess(false, 0) ;
			    }
			    catch (MainCallException mce)
			    {
				// a proper explanation has been issued already
				//
				log().message(mce.getMessage()) ;
			    }
			    catch(Throwable e)
			    {
				log().printStackTrace(e) ;
			    }
			}
			committed = false ;
		    }
		}
		catch(InterruptedException ie)
		{
		    log().warning("Loader thread was interrupted") ;
		    d_done = true ;
		}
	    }
	    stopThreads() ;
	    d_threads = null ;
	}

	public boolean commitToBcp()
	{
	    log().message(BulkLoader.BL + "Loader thread starting intermediate load") ;
	    return atomicRename(".bcp.loading", ".bcp", true) ; 
	}
    }

    /**
     * Depth-first walk that adds one named thread per table, then per table it depends on; tables
     * already in done are skipped. E.g. roots A and C, where both A and C depend on B, give
     * threads for A, B, C in that order.
     */
    private void createThreads(GemTable[] gem_tables, Set done, List threads)
    {
	for (int index = 0 ; index < gem_tables.length ; index++)
	{
	    GemTable table = gem_tables[index] ;
	    
	    if (!done.contains(table))
	    {
		log().message(BulkLoader.BL +"Creating a thread to load " + table.getTableName()) ;
		threads.add(new Thread(new Table(table), table.getTableName())) ;

		done.add(table) ;
		createThreads(table.dependsOn(), done, threads) ;
	    }
	}
    }

    private List createThreads()
    {
	// Roots of the walk; these instances are used only for their table names and dependsOn lists.
	GemTable[] independent = { new GemMeta.AttentionCase(new Reference(0), new Reference(0))
				 , new GemMeta.PolicyRule("id", "description", false, new GemGroup[0])
				 , new GemMeta.Property("name", "value")
				 , new GemMember.EventType(new Reference(0),new Reference(0))
				 , new GemMember.Period(new Reference(0),new Reference(0))
				 , new GemMember.Source(new Reference(0),new Reference(0))
				 , new GemMember.Object(new Reference(0),new Reference(0))
				 , new GemMember.Platform(new Reference(0),new Reference(0))
				 , new GemMember.Origin(new Reference(0),new Reference(0))
				 , new GemMember.Target(new Reference(0),new Reference(0))
				 , new GemTable.ChunkMember(new Reference(0),new Reference(0),0,0)
				 , new GemTable.EventDetailMember(new Reference(0),new Reference(0))
				 , new GemTable.TimeDetailMember(new Reference(0),new Reference(0))
				 , new GemAspectMember.EventType(new Reference(0),new Reference(0))
				 , new GemAspectMember.Period(new Reference(0),new Reference(0))
				 , new GemAspectMember.Source(new Reference(0),new Reference(0))
				 , new GemAspectMember.Object(new Reference(0),new Reference(0))
				 , new GemAspectMember.Platform(new Reference(0),new Reference(0))
				 , new GemAspectMember.Origin(new Reference(0),new Reference(0))
				 , new GemAspectMember.Target(new Reference(0),new Reference(0))
				 } ;
 				 
	List threads = new ArrayList() ;

	Set tables = new LinkedHashSet() ;

	createThreads(independent, tables, threads) ;
	log().message(BL+"Created threads to process '.bcp' files") ;

	return threads ;
    }

    /**
     * Runs during instance initialization, before the constructor body, so the unstarted table
     * threads exist when the loader starts them; its log messages go to the initial NullLogger.
     */
    private List d_threads = createThreads() ;

    public void startThreads()
    {
	for (int index = 0 ; index < d_threads.size() ; index++)
	{
	    Thread thread = (Thread)d_threads.get(index) ;
	    thread.start() ;
	}
    }

    /**
     * Sets the stop flag checked by every table loop, then joins each thread in turn; an
     * interrupted join is logged and the next thread is still joined.
     */
    public void stopThreads()
    {
	for (int index = 0 ; index < d_threads.size() ; index++)
	{
	    Thread thread = (Thread)d_threads.get(index) ;
	    d_global_done = true ;
	    try
	    {
		thread.join() ;
	    }
	    catch (InterruptedException ie)
	    {
		log().warning(BL+"stopThreads interruption while joining with thread "+thread.getName()) ;
	    }
	}
    }

    /**
     * Strict, so nothing is released while an earlier batch still sits in .bcp.loading or when no
     * .bcp.mapping file exists.
     */
    public boolean startLoad()
    {
	log().message(BulkLoader.BL+"Starting intermediate bulk load") ;
	return atomicRename(".bcp.mapping",".bcp.loading", true) ;
    }


    /**
     * Renames every file ending in from so that it ends in to. In strict mode it refuses if any
     * file already ends in to or none ends in from. A failed rename stops the batch, and the files
     * ending in to are renamed back non-strictly.
     */
    boolean atomicRename(String from, String to, boolean strict)
    {
	boolean success = true ;
	
	synchronized (RENAMING) {
	    log().message(BulkLoader.BL+"renaming files ending in '"+from+"' to files ending in '"+to+"'.") ;

	    // do some sanity checking
	    //
	    success = d_bcp_directory.exists() ;
	    if (!success)
	    {
		log().warning(BulkLoader.BL+"BCP directory "+d_bcp_directory+" does not exist") ;
	    }

	    // if we are the master then we need to check out whether the coast is clear
	    //
	    if (success && strict)
	    {
		File[] targets = listFiles(to) ;
		success = targets.length == 0 ;
		if (!success)
		{
		    log().warning(BulkLoader.BL+"BCP directory "+d_bcp_directory+" already contains files ending in '"+to+"'. Rename is aborted") ;
		}
	    }

	    if (success && strict)
	    {
		File[] originals = listFiles(from) ;
		success = originals.length != 0 ;
		if (!success)
		{
		    log().warning(BulkLoader.BL+"BCP directory "+d_bcp_directory+" does not contain files starting with '"+from+"'. There is nothing to do") ;
		}
	    }

	    if (success)
	    {
		int index = 0 ;
		File[] renamees = listFiles(from) ;
		for ( ; index < renamees.length && success ; index++)
		{
		    File bcp_file = renamees[index] ;
		    String bcp_file_name = bcp_file.toString() ;
		    // Only a trailing from is replaced: a.bcp.mapping, with from .bcp.mapping and to .bcp,
		    // becomes a.bcp.
		    success = bcp_file.renameTo(new File(bcp_file_name.replaceFirst(from+"$", to))) ;
		}
		if (!success)
		{
		    log().error(BulkLoader.BL+"Rename failed for "+renamees[index-1]) ;
		    log().message(BulkLoader.BL+"Files will be renamed to their original names ");
		    success = atomicRename(to,from,false) ;
		}
	    }
	}
	return success ;
    }

    protected synchronized LogSink log()
    {
	return d_log ;
    }

    public abstract String logname(File file) ;
    public abstract int aggregate() ;
    public abstract int postProcess(boolean recovering, int stepno) ;
}
