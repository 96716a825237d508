/*
 * Builds a tree of matching elements from a GSL ini file and runs each input record through it,
 * counting dropped, filtered and bad records. setScanningType resolves the GSL file name for a
 * scanning type, opens it through FileUtils.FindFile and passes the parsed IniFile to fromIniFile.
 * fromIniFile creates the root, turns top-level sections into items, nodes or lookup tables, adds
 * dotted sections as children, and then reads the MatchingOptions table. When a collector is set,
 * it also checks that parents exist and that no section is repeated. Subclasses supply setup,
 * matching and operand resolution through the abstract hooks. Tables go into the global
 * TableManager under their name plus this scanner's hashCode, so each scanner instance has its own
 * copies.
 */
package nl.cyrofen.cea.gensub.scanning.regex;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;

import nl.cyrofen.cea.gensub.generating.model.CSPException;
import nl.cyrofen.cea.gensub.generating.model.GensubIniPlatforms;
import nl.cyrofen.cea.gensub.generating.model.GensubPlatformException;
import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.scanning.AbstractScanner;
import nl.cyrofen.cea.gensub.scanning.LogSource;
import nl.cyrofen.cea.gensub.scanning.ScanningInitialisationException;
import nl.cyrofen.cea.gensub.scanning.ScanningNoMatchFoundException;
import nl.cyrofen.cea.gensub.scanning.Source;
import nl.cyrofen.cea.logging.LogSink;
import nl.cyrofen.cea.logging.SimpleLogger;
import nl.cyrofen.util.FileUtils;
import nl.cyrofen.util.Table;
import nl.cyrofen.util.TableImpl;
import nl.cyrofen.util.TableManager;
import nl.cyrofen.util.inifile.IniException;
import nl.cyrofen.util.inifile.IniFile;
import nl.cyrofen.util.inifile.IniLine;
import nl.cyrofen.util.inifile.IniSection;

/**
 * this class takes a GSL file and matches lines against the element
 * tree built from it
 * <br>
 *
 */

public abstract class GSL_Scanner extends AbstractScanner
{
    /**
     * Null until fromIniFile runs, so matchLine and toString need setScanningType or fromIniFile
     * to be called first.
     */
    protected GSL_Node d_root   =null  ;
    /**
     * Elements receive whatever sink is current when the tree is built, so setLogSink must be
     * called before setScanningType for them to use it.
     */
    LogSink  d_log              = new SimpleLogger(System.out);

    public void setLogSink(LogSink log)
    {
	d_log =log.getLocalLogSink(CrmCat.getProperties());
    }

    /**
     * When null, collectSIException throws and the first initialisation error aborts loading. When
     * set, errors are gathered, loading continues, and fromIniFile also runs the checkIniFile
     * consistency checks.
     */
    protected ScanningInitializationExceptionCollector d_scanningInitializationExceptionCollector=null;
    
    public void setCollector(ScanningInitializationExceptionCollector collector)
    {
	d_scanningInitializationExceptionCollector=collector;
    }

    /**
     * Callers go on after this call (for example with continue), which only happens when a
     * collector is set; otherwise it throws here.
     */
    public void collectSIException(String message)
        {
            ScanningInitialisationException se = new ScanningInitialisationException(message);
            if (d_scanningInitializationExceptionCollector!=null)
                {
                    d_scanningInitializationExceptionCollector.collect(se);
                }
            else
                {
                    throw se;
                }
        }

    /**
     * Hooks a concrete scanner implements: setupElement initialises the root's state, setup builds
     * an element's state from its section arguments, and the others test a line, supply the next
     * line and resolve count and reference operators against a line and element state.
     */
    abstract void setupElement(GSL_Element element)                       throws ScanningInitialisationException;
    abstract void setup       (GSL_Element element, IniSection sec)      throws ScanningInitialisationException;
    abstract boolean match      (GSL_Element element, Object lineObject, PlatformEvent pe);
    abstract Object  getNextLine(GSL_Element element);
    abstract int     getDimension(OperCount count, Object line, Object state);
    abstract Object  getIndexedMatch(OperRef ref, Object line, Object state);

    /**
     * Set only by setScanningType; while null, table error messages leave out the file name.
     */
    private String  d_gslfilename = null;
    /**
     * A GSL table section with this name supplies the options; like every table, it is registered
     * with hashCode appended.
     */
    protected static final String OPTIONS_TABLE_NAME =  "MatchingOptions";

    public String   getGSLFilename()
    {
	return d_gslfilename;
    }

    /**
     * Looks up the row whose "name" column is "summaryunmapped" and reads its "value" column,
     * compared case-insensitively; for example "Dropped" turns the dropped summary on and the
     * filtered one off. A missing table or row leaves both settings as they were, and an unknown
     * value throws directly, whether or not a collector is set.
     */
    protected void setupMatchingOptionsStat()
        throws ScanningInitialisationException
    {
	Table tblOptions=TableManager.getTableManager().getTable(OPTIONS_TABLE_NAME+hashCode());
	if (tblOptions!=null)
	    {
		Object val=tblOptions.lookup("name","summaryunmapped","value",null);
		if (val!=null)
		    {
			String  sVal=String.valueOf(val);
			if (sVal.equalsIgnoreCase("all"))
			    {
				setShowDroppedStat(true);
				setShowFilteredStat(true);
			    }
			else if (sVal.equalsIgnoreCase("dropped"))
			    {
				setShowDroppedStat(true);
				setShowFilteredStat(false);
			    }
			else if (sVal.equalsIgnoreCase("filtered"))
			    {
				setShowDroppedStat(false);
				setShowFilteredStat(true);
			    }
			else if (sVal.equalsIgnoreCase("none"))
			    {
				setShowDroppedStat(false);
				setShowFilteredStat(false);
			    }
			else
			    {
				throw new ScanningInitialisationException("Wrong value of 'summaryunmapped' option in table '"+OPTIONS_TABLE_NAME+"' - '"+val+"'. Possible values are: 'none', 'dropped',"+  " 'filtered' and 'all'");
			    }
		    }
	    }
    }
    /**
     * Same lookup as setupMatchingOptionsStat, but for the "logeachunmapped" row, which drives the
     * setShowEach flags; an unknown value also throws even with a collector.
     */
    protected void setupMatchingOptionsEach()
        throws ScanningInitialisationException
    {
	Table tblOptions=TableManager.getTableManager().getTable(OPTIONS_TABLE_NAME+hashCode());
	if (tblOptions!=null)
	    {
		Object val=tblOptions.lookup("name","logeachunmapped","value",null);
		if (val!=null)
		    {
                        String  sVal=String.valueOf(val);
			if (sVal.equalsIgnoreCase("all"))
			    {
				setShowEachDropped(true);
				setShowEachFiltered(true);
			    }
			else if (sVal.equalsIgnoreCase("dropped"))
			    {
				setShowEachDropped(true);
				setShowEachFiltered(false);
			    }
			else if (sVal.equalsIgnoreCase("filtered"))
			    {
				setShowEachDropped(false);
				setShowEachFiltered(true);
			    }
			else if (sVal.equalsIgnoreCase("none"))
			    {
				setShowEachDropped(false);
				setShowEachFiltered(false);
			    }
			else
			    {
				throw new ScanningInitialisationException("Wrong value of 'logeachunmapped' option in table '"+OPTIONS_TABLE_NAME+"' - '"+val+"'. Possible values are: 'none', 'dropped',"+  " 'filtered' and 'all'");
			    }
		    }
	    }
    }

    /**
     * Maps GensubPlatformException and CSPException from the name lookup, and IniException and
     * IOException from reading, to ScanningInitialisationException. A
     * ScanningInitialisationException from fromIniFile passes through unchanged.
     */
    public void setScanningType(String scanningType, int lpiix) 
            throws ScanningInitialisationException
    {
        try
            {
                try
                    {
			d_gslfilename =GensubIniPlatforms.gsl(scanningType,lpiix);
			d_log.message("GSL Scanner: GSL file used for scanning: gsl#"+GensubIniPlatforms.sublogindex(scanningType)+"="+d_gslfilename);
                    }
                catch (GensubPlatformException e)
                    {
                        throw new ScanningInitialisationException("gensub.ini is corrupted, or no GSL file name is defined there for "+scanningType);
                    }
                catch (CSPException cspe)
                    {
                        throw new ScanningInitialisationException(cspe.getMessage());
                    }
                

                // A null URL means the file was not found for this class under "RegexDefinitions".
                URL iniurl = FileUtils.FindFile("RegexDefinitions", this.getClass(), d_gslfilename);

                if(iniurl == null)
                    {
                        throw new ScanningInitialisationException("no GSL file " + d_gslfilename + " for " + scanningType);
                    }

                InputStream in = iniurl.openStream();
                IniFile ini = new IniFile(in);
                // fromIniFile already sets d_root itself; this assignment stores the same node.
                d_root      =fromIniFile(ini);
                in.close();
            }
        catch(IniException ie)
            {
                throw new ScanningInitialisationException("failed read gsl file: " + ie);
            }
	catch(IOException ioe)
	    {
                throw new ScanningInitialisationException("io error: "+ioe);
	    }
    }
    public GSL_Element getRoot()
    {
	return d_root;
    }
    /**
     * Doubled each time it is reached, so with a start of 1 the record is logged at bad records 1,
     * 2, 4, 8 and so on.
     */
    private int d_badRecordThreshold =1; // 1 bad record
    private int d_badRecordCount   =0;
    /**
     * Result codes: 0 keeps the record, 1 counts as filtered, and 2 or -1 count as dropped (-1
     * also when the tree throws ScanningNoMatchFoundException). The log must be a LogSource
     * because of the cast.
     */
    public int matchLine(Source log, Object lineObject, PlatformEvent pe)
    {
        int res = -1;

        try
            {
                res = d_root.match((LogSource)log, lineObject, pe);
            }
        catch (ScanningNoMatchFoundException e)
            {
                res = -1;
            }

	if (res==2 || res==-1)
	    d_droppedRecordsCount++;
	else if (res==1)
	    d_filteredRecordsCount++;

        // A bad record is counted under its match result first and then forced to -1, so a bad
        // record that matched with 0 is counted as neither dropped nor filtered.
        if (pe.isBad())
	    {
		d_badRecordCount++;
		if (d_badRecordCount>=d_badRecordThreshold)
		    {
			d_log.message("GSL Scanner: bad record threshold ("+d_badRecordThreshold+") reached, record #"+pe.getLineCount()+ " contents: "+pe);
			d_badRecordThreshold=d_badRecordThreshold*2;
		    }
		res = -1;
	    }

        // Only a kept record leaves the event filled; every other result clears it so nothing
        // partial is passed on.
        if (res != 0)
            pe.clear();
        
        return res;
    }

    public String toString()
    {
	return d_root.toString();
    }

    /**
     * One-slot buffer: ListFile's getNextLine returns and clears it, so a line set with setLine is
     * handed out once.
     */
    private Object d_line;
    public void setLine(Object localLineObject)
    {
	d_line=localLineObject;
    }

    public Object getLine()
    {
	return d_line;
    }

    public void clearLine()
    {
	d_line=null;
    }

    /**
     * Each call replaces d_root with a fresh root, and setupElement runs on it before any child is
     * added. Sections without arguments are reported and skipped. Options are read after the loop,
     * so tables (including MatchingOptions) are already registered by then.
     */
    public GSL_Node fromIniFile(IniFile ini)
            throws ScanningInitialisationException
    {
	d_root=new GSL_Node("root");
	d_root.logSink(d_log);
	setupElement(d_root);
        Iterator sections = ini.iterator();
        while(sections.hasNext())
            {
                IniSection curSec = (IniSection) sections.next();
		if (curSec.sizeArgs()==0)
		    {
                        collectSIException("line "+curSec.lineno()+", "+curSec.ident()+": should have <name> ("+curSec.line()+")"); 
			continue;
		    }
                String secname = curSec.getArgName(0);
                // Undotted names such as "a" hang from the root; "a.b" is attached later by
                // childrenFromIniFile when node "a" is built.
                if(secname.indexOf(".") < 0)	// 'top-level' ones only
                    {
			GSL_Element child = elementFromIniFile(curSec, ini);
			if (child!=null)
			    d_root.addElement(child);
		    }
	    }
        setupMatchingOptionsEach();
	setupMatchingOptionsStat();

        if (d_scanningInitializationExceptionCollector!=null)
	    checkIniFile(ini);
        
	return d_root;
    }

    /**
     * The section keyword picks the kind, case-insensitively, and a leading "*" marks the element
     * floating. A node runs setup, then builds its children, then adds its own properties. A table
     * adds nothing to the tree and returns null, as does an unknown keyword after the error is
     * reported.
     */
    GSL_Element elementFromIniFile(IniSection sec, IniFile ini)
            throws ScanningInitialisationException
    {
	String name = sec.getArgName(0);

	if (sec.name().equalsIgnoreCase("item") ||
	    sec.name().equalsIgnoreCase("*item"))
	    {
		GSL_Item item = new GSL_Item(name);
                if (sec.name().charAt(0) == '*')	// i.e. if it's '*item'
                    item.setFloating();

		setup(item, sec);	// the 'selection' part
		contentsFromIniFile(item, sec);
		return item.logSink(d_log);
	    }
	if (sec.name().equalsIgnoreCase("node") ||
	    sec.name().equalsIgnoreCase("*node"))
	    {
		GSL_Node node =new GSL_Node(name);
                if (sec.name().charAt(0) == '*')	// i.e. if it's '*node'
                    node.setFloating();

		setup(node, sec);	// the 'selection' part
		childrenFromIniFile(node, ini);
		contentsFromIniFile(node, sec);
                return node.logSink(d_log);
	    }
	// Argument 0 names the table. Argument 1 names the column that receives each line's name, and
	// arguments 2, 3 and so on name the columns for that line's successive values.
	if (sec.name().equalsIgnoreCase("table"))
	    {
		Table table = new TableImpl();
		Iterator i = sec.lines();
		int argindex;
		while (i.hasNext())
		    {
			// A fresh event per line serves only as the property map for one table row.
			PlatformEvent pe=new PlatformEvent(0);
                        IniLine line = (IniLine)i.next();
                        argindex=2;
                        // A RuntimeException while storing the key is reported, but the row is
                        // still built from its values.
                        try
                            {
                                pe.setProperty(sec.getArgName(1), line.name());
                            }
                        catch(RuntimeException e)
                            {
                                collectSIException("line "+line.lineno()+", "+
                                                   "error in table "+sec.getArgName(0)+": should have <key>"+
                                                   " ("+sec.line()+")");

                            }
                        Iterator v = line.values();
                        while (v.hasNext())
                            {
                                try
                                    {
                                        Object next = v.next();
                                        pe.setProperty(sec.getArgName(argindex), next);
                                    }
                                catch(RuntimeException e)
                                    {
                                        String errmess="line "+line.lineno()+", "+ "error in table "+sec.getArgName(0);
					if (d_gslfilename!=null)
					    errmess+=" in "+d_gslfilename;
					errmess+=": "+e+" ("+line+")";
                                        collectSIException(errmess);
                                    }
                                // The index advances even when a cell fails, so later values stay
                                // in their own columns.
                                argindex++;
                            }
			table.addMap(pe.getProperties());
		    }
		// Stored under name plus hashCode, the same key setupMatchingOptions* builds for
		// OPTIONS_TABLE_NAME.
		TableManager.getTableManager().putTable(sec.getArgName(0)+hashCode(),table);
		return null;
	    }
        collectSIException("line "+sec.lineno()+", "+sec.ident()+": name "+ "should be either node, *node, *item, item or table  ("+sec.line()+")");
        return null;
    }

    /**
     * Each line of the section becomes one GSL_Property of the element, which is given the
     * collector to report its own errors.
     */
    void contentsFromIniFile(GSL_Element element, IniSection sec)
            throws ScanningInitialisationException
    {
	Iterator i = sec.lines();
	while (i.hasNext())
	    {
		IniLine line=(IniLine)i.next();
		element.addProperty(new GSL_Property(line,element, d_scanningInitializationExceptionCollector));
	    }
    }

    /**
     * Scans the whole file for direct children only. For node "a", "a.b" qualifies, but "a.b.c"
     * does not (it is picked up when "a.b" is built) and neither does "ab". Recursion happens
     * through elementFromIniFile building child nodes.
     */
    void childrenFromIniFile(GSL_Node node,IniFile ini)
            throws ScanningInitialisationException
    {
	String start=node.getName()+".";
	Iterator sections = ini.iterator();
	while(sections.hasNext())
	    {
		IniSection secstart = (IniSection) sections.next();
                if (secstart.sizeArgs()==0) continue;	// reported by fromIniFile
                String secname = secstart.getArgName(0);
		if (secname.startsWith(start) && 
		    secname.indexOf(".",start.length()) < 0)
		    {
			GSL_Element child = elementFromIniFile(secstart,ini);
			if (child!=null)
			    node.addElement(child);
                    }
	    }
    }

    /**
     * Runs only when a collector is set. It checks the parent of each dotted section and checks
     * each section for an earlier duplicate.
     */
    void checkIniFile(IniFile ini)
    {
	Iterator sections = ini.iterator();
	while(sections.hasNext())
	    {
		IniSection curSec = (IniSection) sections.next();
                if (curSec.sizeArgs()==0) continue;
                String secname = curSec.getArgName(0);
		if (secname.indexOf(".") != -1)	
		    checkParentFromIniFile(curSec,ini);
                checkSameNodes(curSec,ini);
	    }
    }

    /**
     * The parent is the name up to the last dot, for example "a.b" for "a.b.c". The first section
     * with that name decides: a node or *node is accepted, any other kind is reported, and no
     * match at all is reported as a missing parent.
     */
    void checkParentFromIniFile(IniSection sec,IniFile ini)
    {
        String child =sec.getArgName(0);
        String parent=child.substring(0,child.lastIndexOf("."));       
	Iterator sections = ini.iterator();

	while(sections.hasNext())
	    {
		IniSection curSec = (IniSection) sections.next();
                if (curSec.sizeArgs()==0) continue;
                String secname = curSec.getArgName(0);

                if (secname.equals(parent))
                    {
                        if (curSec.name().equalsIgnoreCase("node")  ||
                            curSec.name().equalsIgnoreCase("*node"))
                            {
                                return;
                            }
                        else
                            {
                                collectSIException("line "+sec.lineno()+", "+curSec.ident()+" "+secname+" cannot have any descendants  ("+sec.line()+")");
                                return;
                            }
                    }
            }
	collectSIException("line "+sec.lineno()+", the parent node "+ parent+ " is not found ("+sec.line()+")");
    }

    /**
     * Only sections on earlier lines are compared, so each duplicate pair is reported once, at the
     * later section, and the scan stops at the first duplicate. The keyword is not compared, so an
     * item and a node with equal arguments also count as duplicates.
     */
    void checkSameNodes(IniSection sec,IniFile ini)
    {
	Iterator sections = ini.iterator();
	while(sections.hasNext())
	    {
		IniSection curSec = (IniSection) sections.next();
                if (sec.lineno()<=curSec.lineno())
                    continue;
                Iterator curargs = curSec.arguments();
                Iterator secargs = sec.arguments();
                // Sections with different argument counts differ; otherwise the arguments are
                // compared pairwise.
                boolean isEqual = curSec.sizeArgs()==sec.sizeArgs();
                while (isEqual && curargs.hasNext())
                    if (!curargs.next().equals(secargs.next()))
                        {
                            isEqual = false;
                            break;
                        }
                if (isEqual)
                    {
                        collectSIException("line "+sec.lineno()+", there is already " +curSec.ident()+" in line "+curSec.lineno()+
                                  " with the same name "+
				  "and the same match condition ("+
                                           sec.line()+")");
                        break;
                    }
            }
    }
}
