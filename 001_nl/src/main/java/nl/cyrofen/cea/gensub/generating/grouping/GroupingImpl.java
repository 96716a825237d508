package nl.cyrofen.cea.gensub.generating.grouping;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

import nl.cyrofen.cea.gensub.generating.model.GemDimension;
import nl.cyrofen.cea.gensub.generating.model.GemItem;
import nl.cyrofen.cea.gensub.generating.model.GemTable;
import nl.cyrofen.cea.gensub.generating.model.GensubIniPlatforms;
import nl.cyrofen.cea.gensub.generating.model.GensubPlatformException;
import nl.cyrofen.cea.gensub.generating.model.Reference;
import nl.cyrofen.cea.logging.LogSink;
import nl.cyrofen.cea.logging.MainLogger;
import nl.cyrofen.cea.logging.SimpleLogger;
import nl.cyrofen.util.IniProperties;

public class GroupingImpl
extends GroupingNode 
implements GroupingService
{
	public void accept(GroupingVisitor v)
	{
		v.visit(this);
	}

	private static final class SectionComparator implements Comparator
	{
		private static final String[] SECTIONNAMES = {
			"Epriseuser",
			"TimeGroup",
			"EventGroup",
			"SourceGroup",
			"EvpliGroup",
			"ObjectGroup"
		};

		static final List S_SECTIONORDER = Arrays.asList(SECTIONNAMES);

		/**
		*
		* Compare two sections, based on their names, which implicitly result in
		* the correct 'mapping order'.  Sections not in the list are placed first.
		*/
		public int compare(Object o1, Object o2)
		{
			// Equal sections compare as 0; any other pair is never 0, so TreeSet keeps distinct
			// sections even when both share an index.
			if ( o1.equals(o2) )
				return 0;

			int index1 = S_SECTIONORDER.indexOf(((Section)o1).name());
			int index2 = S_SECTIONORDER.indexOf(((Section)o2).name());

			// indexOf gives -1 for names not in the list, so unknown sections sort before
			// "Epriseuser". Two unknown sections, or two with the same name, are ordered by
			// argument order.
			if ( index1 < index2 )
				return -1;

			return 1;
		}
	}

	/**
	 * Shadows java.lang.RuntimeException inside this class, so every "throw new RuntimeException"
	 * here throws this nested type.
	 */
	public static final class RuntimeException extends java.lang.RuntimeException
	{
		public RuntimeException(String message)
		{
			super(message);
		}
	}
	IniProperties d_properties = null;
	/** all sections by name */
	Map d_sections;
	/** all group sections, sorted in section order */
	Collection d_grpsections;
	Map d_functions;
	/** identifies the grouping file */
	String d_grouping;
	String d_groupingname;
	/** the grouping file */
	File d_groupingfile;
	LogSink d_log = new SimpleLogger(System.out, true);
	/** to be able to sort the resulting sections*/
	Comparator d_sectionComparator = new SectionComparator();

	public GroupingImpl()
	{
		d_functions = new HashMap();
	}

	public void setGroupingFile(String grouping)
	{
		d_grouping = grouping;
		d_groupingname = grouping;
		d_groupingfile = new File(grouping);
	}

	public void setGroupingFile(File groupingfile)
	{
		d_grouping = groupingfile.getAbsolutePath();
		d_groupingname = groupingfile.getName();
		d_groupingfile = groupingfile;
	}

	public void setGroupingFile(File groupingfile, String name)
	{
		d_grouping = groupingfile.getAbsolutePath();
		d_groupingname = name;
		d_groupingfile = groupingfile;
	}

	public File getGroupingFile()
	{
		return d_groupingfile;
	}


	private InputStream d_groupingstream = null;
	
	/**
	 * The stream is read once by init; a second init on the same object reads from the already
	 * consumed stream.
	 */
	public void setGroupingFile(InputStream is, String name)
	{
		d_grouping = name;
		d_groupingname = name;
		d_groupingfile = new File(name);
		d_groupingstream = is;
	}

	Section d_platformsection = null;
	Section d_platformaspectsection = null;
	Section d_periodsection = null;
	Section d_eventsection = null;
	Section d_objectsection = null;
	Section d_sourcesection = null;
	Section d_sourceaspectsection = null;

	public void setLogSink(LogSink log)
	{
		// We want to know which log messages come from which process, so
        // declare the hierarchical LogSink	
        d_log = log.getLocalLogSink(CrmCat.getProperties());
	}
	private String d_encoding = null;
	/** you can call this before init to overrule iniproperties encoding parameter*/
	public void setEncoding(String encoding)
	{
		d_encoding = encoding;
	}
	public void init()
	{
		init(false);	
	}
	void fillFields()
	{
		// Sections missing from the file leave these fields null; the handle methods skip matching
		// for a null section.
		d_platformsection = getSection("EvpliGroup");
		d_periodsection = getSection("TimeGroup");
		d_eventsection = getSection("EventGroup");
		d_objectsection = getSection("ObjectGroup");
		d_sourcesection = getSection("SourceGroup");
		d_sourceaspectsection = getSection("SourceAspects");
		d_platformaspectsection = getSection("PlatformAspects");
	}
	/* called after merging of groupings
	 * so that cross child references will also work
	 * 	
	 */
	public void normalize()
	{
		// Dependencies must be tracked before sorting, because GroupSorter takes the tracker as
		// input.
		TrackDependencies tracker = new TrackDependencies();
		this.accept(tracker);
		GroupSorter sorter = new GroupSorter(tracker);
		this.accept(sorter);
		
		String error = sorter.getError();
		if (error != null)
		{
			throw new RuntimeException("Grouper Parsing "+d_grouping+" failed:"+error);
		}
		
		// The info table is a shared singleton and is not cleared here, so the count logged
		// includes entries from every grouping normalized so far.
		GroupingInfoTable git = GroupingInfoTable.getInstance();
		this.accept(git);
		d_log.message("id information of "+ git.count()+" users after "+d_groupingname);

		// Runs again after sorting so the fields point at sections that are present after a merge.
		fillFields();	
	}
	
	/** parses the grouping file into sections;
	 * normalizes the result unless merging
	 */
	public void init(boolean merging)
	{
		// A new sorted set is made on every call, but d_children is not cleared, so calling init
		// twice adds the sections twice.
		d_grpsections = new TreeSet(d_sectionComparator);
		try
		{
			d_properties = new IniProperties("GroupingReader","nl.cyrofen.cea.gensub.generating.grouping");
			
			// An encoding set through setEncoding wins; otherwise the ini value is used, and
			// ISO-8859-1 is the last default.
			if (d_encoding == null)
				d_encoding = d_properties.getProperty("encoding");
			if (d_encoding == null)
				d_encoding = "ISO-8859-1";
			
			if (d_groupingstream == null)
			{
				
				d_groupingstream = new java.io.FileInputStream(d_grouping);
			}
			
			GroupParser parser = new GroupParser(new BufferedReader(new InputStreamReader(d_groupingstream, d_encoding)));
			d_sections = parser.groupFile();
			d_grpsections.addAll(d_sections.values());
			d_children.addAll(d_grpsections);
			fillFields();
			
			// When merging, normalize must be called by the caller once all groupings are added.
			if (!merging)
				normalize();
		}
		catch (IOException e)
		{
			d_log.error("error loading Group State:" + d_grouping);
			d_log.printStackTrace(e);
			throw new RuntimeException(e.getMessage());
		}
		catch(TokenMgrError e)
		{
			throw new RuntimeException("Grouper Parsing "+d_grouping+" failed:"+e);
		}
		catch(ParseException pe)
		{
			throw new RuntimeException("Grouper Parsing "+d_grouping+" failed:"+pe);			
		}
	}

	public static class GroupingFactory
	{
		protected LogSink d_log = new SimpleLogger(System.out);
		public GroupingFactory logSink(LogSink log)
		{
			this.d_log = log.getLocalLogSink(log);
			return this;
		}
		public GroupingImpl newGrouper(String platform, String filename, File directory)
		{
			// The directory is tried first, then the bare filename relative to the working
			// directory.
			File groupingfile = new File(
				directory + "/" + filename
			);
			if (!groupingfile.exists())
				groupingfile = new File(filename);
			
			if (!groupingfile.exists())
			{
				// now the file is not anywhere, throw exception
				throw new RuntimeException("[Grouping] Parsing "+groupingfile+" failed: files "
				+ groupingfile.getAbsolutePath()
				+ " and "
				+ directory
				+ "\\"
				+ filename
				+ " do not exist"
				);
			}
			GroupingImpl result = new GroupingImpl();
			result.setGroupingFile(groupingfile);
			result.init();
			return result;
		}
	}
	private static GroupingFactory factory = new GroupingFactory();
	public static void setFactory(GroupingFactory aFactory)
	{
		factory = aFactory;
	}
	public static GroupingImpl newGrouper(String platformtype)
	{
		// "." means the directory is resolved against the working directory.
		return newGrouper(platformtype, ".");
	}
	public static GroupingImpl newGrouper(String platformtype, String directory)
	{
		String name;
		String filename;
		try
		{
			name = GensubIniPlatforms.groupingName(platformtype);
			filename = GensubIniPlatforms.groupingfile(platformtype); 
		}
		catch (GensubPlatformException e)
		{
			MainLogger.printStackTrace(e);
			throw new RuntimeException("gensub.ini corrupt or no grouping file defined for '" + platformtype + "'");
		}
		return factory.newGrouper(name, filename, new File(directory));
	}

	/** scratch list to find the sorted position of a newly added section */
	private static final List TEMPLIST = new Vector();
	public void add(GroupingNode n)
	{
		// TreeSet.contains uses the comparator, which returns 0 only for equal sections.
		if (!d_grpsections.contains(n))
		{
			d_grpsections.add(n);
			d_sections.put(((Section) n).name(), n);
			// The TreeSet gives the sorted position, and indexOf on a copy finds where n belongs
			// among the children. The shared static list is not thread safe.
			TEMPLIST.clear();
			TEMPLIST.addAll(d_grpsections);
			super.add(TEMPLIST.indexOf(n), n);
		}
	}
	public Map getSections()
	{
		return d_sections;
	}
	public Collection getGroupSections()
	{
		return d_grpsections;
	}
	public Section getSection(String name)
	{
		return (Section)d_sections.get(name);
	}

	//--- Grouping interface

	public void loadState(String state)
	{
		// nothing to do here
	}

	public void storeState(String state)
	{
		// nothing to do here
	}

	/** the groups matching with an item */
	List d_groups = null;
	public Collection group(GemItem item)
	{
		// A new list per item; the handle methods called by accept append their matches to it.
		d_groups = new ArrayList();
		item.accept(this);
		return d_groups;
	}
	public void handle(GemDimension.Platform platform)
	{
		if (d_platformaspectsection != null)
		{
			d_platformaspectsection.match(platform, d_groups);
		}
		if (d_platformsection != null)
		{
			d_platformsection.match(platform, d_groups);
		}
	}
	public void handle(GemDimension.Object object)
	{
		if (d_objectsection != null)
		{
			d_objectsection.match(object, d_groups);
		}
	}
	private String fixValue(Object value, String defaultValue)
	{
		if (value == null)
			return defaultValue;
		return value.toString();
	}
	public void handle(GemDimension.Source source)
	{
		Map userprops = findEpriseUser(source);
		if (userprops != null)
		{
			// Throws NullPointerException if the user has no fname, lname or empno property.
			source.setPerson(new GemTable.Person(
					new Reference(source),
					userprops.get("fname").toString(),
					userprops.get("lname").toString(),
					userprops.get("empno").toString()
			));
		}
		if (d_sourceaspectsection != null)
		{
			d_sourceaspectsection.match(source, d_groups); // user properties as aspects
			// A person is built from the full_name aspect only when no Epriseuser matched; it is
			// used for both the first and last name, with "0" as employee number.
			if ( userprops == null ) { // no eprise user info found
				//  recreate a "person" in case FULL_NAME is available in event
				if ( source.getAspects().containsKey("full_name") ) {
					Map aspects = source.getAspects();
					source.setPerson(new GemTable.Person(
							new Reference(source),
							aspects.get("full_name").toString(),
							aspects.get("full_name").toString(),
	                        "0"
	                ));
				}
			}
		}
		if (d_sourcesection != null)
		{
			d_sourcesection.match(source, d_groups);
		}
	}

	/**
	 * Starts at 1 ms after the epoch, so the first period normally misses the cache.
	 */
	private Date d_previoustime = new java.util.Date(1);
	private final List d_previouslist = new Vector();

	private HashMap d_eventgroups = new HashMap();

	public void handle(GemDimension.Period period)
	{
		if (d_periodsection != null)
		{
			// we do (in this case) not depend on association between groups and periods
			// so we can reuse the previous list on the next timestamp
			if (period.timestamp().equals(d_previoustime))
			{
				// d_previouslist holds everything d_groups held after the period match, including
				// groups from dimensions handled earlier for that item.
				d_groups.addAll(d_previouslist);
			}
			else
			{
				try
				{
					d_periodsection.match(period, d_groups);
				}
				catch(nl.cyrofen.cea.gensub.generating.grouping.GroupDate.GroupDateFormatException gdfe)
				{
					d_log.fatal("fatal error in grouping file \""+d_groupingname+"\"");
					throw gdfe;
				}
				d_previoustime = period.timestamp();
				d_previouslist.clear();
				d_previouslist.addAll(d_groups);
			}
		}
	}
	public void handle(GemDimension.EventType event)
	{
		if (d_eventsection != null)
		{
			// matching can be expensive per event,
			// so the matched groups are cached
			// create a key for the cache
			StringBuffer groupkey = new StringBuffer(40);
			// Key example: "a:b:c" for eventclass a, mainclass b and successclass c. The cache
			// never evicts and is never cleared.
			groupkey.append(event.eventclass());
			groupkey.append(":");
			groupkey.append(event.mainclass());
			groupkey.append(":");
			groupkey.append(event.successclass());
			String key = groupkey.toString();
			// if groups are found in the cache for this key
			List groups = (List) d_eventgroups.get(key);
			if (groups == null)
			{
				groups = new ArrayList();
				d_eventsection.match(event, groups);
				d_eventgroups.put(key, groups);
			}
			// OK we can add the list of groups to the current group list
			d_groups.addAll(groups);
		}
	}

	/** returns the properties of the first Epriseuser matching the source,
	 * or null if the user is not found
	 */
	private Map findEpriseUser(GemDimension.Source source)
	{
		Section section = (Section) d_sections.get("Epriseuser");
		if ( section != null ) {
			List  matches = new ArrayList(1);
			section.find(matches, source);
			if ( matches.size() > 0 ) {
				// Only the first match is used. The cast fails if the section yields a
				// non-Epriseuser.
				Target target = (Epriseuser) matches.get(0);
				return target.getProperties();
			}
		}
		return null;
	}
	/** a grouping visitor that prints out all rulesets of all
	 * groups in the tree
	 */
	static class GroupDumper
	extends GroupingVisitor.Abstract
	{
		public void visit(Section section)
		{
			System.out.println("Printing Sorted groups of " + section);
			super.visit(section);
		}
		
		public void visit(Group group)
		{
			System.out.println(group.name());
			super.visit(group);
		}
		
		public void visit(RuleSet rs)
		{
			System.out.println(rs.toString());
		}	
	}
}
