/*
 * Visitor that gives each grouping section a catch-all group. For every section whose aliased name
 * contains "Group", it collects the names of the section's other groups and finds or creates the
 * group named "Other <type>s". It then adds to that group one rule set with an "out" rule per
 * collected group, on the aspect mapped from the type. visit(Group) relies on visit(Section)
 * setting d_othergroupname and d_outlist before the children are visited.
 */
package nl.cyrofen.cea.groupmapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.cyrofen.cea.gensub.generating.grouping.Aspect;
import nl.cyrofen.cea.gensub.generating.grouping.Group;
import nl.cyrofen.cea.gensub.generating.grouping.GroupParser;
import nl.cyrofen.cea.gensub.generating.grouping.GroupingImpl;
import nl.cyrofen.cea.gensub.generating.grouping.GroupingVisitor;
import nl.cyrofen.cea.gensub.generating.grouping.Rule;
import nl.cyrofen.cea.gensub.generating.grouping.RuleSet;
import nl.cyrofen.cea.gensub.generating.grouping.Section;

public class AddOtherGroups extends GroupingVisitor.Null implements GroupingVisitor {
	public void visit(Group group) {
		if (!group.name().equals(d_othergroupname)) {
			d_outlist.add(group.name());
			}
		else {
			d_othergroup = group;
			}
		}

	Group d_othergroup = null;
	String d_othergroupname;
	private List d_outlist;

	public AddOtherGroups() {
		}

	/**
	 * Maps the section type prefix to the aspect field used in the out rules; types not listed
	 * here give a null field name.
	 */
	static Map s_fieldmap = new HashMap();
	static {
		s_fieldmap.put("Event", "event_group");
		s_fieldmap.put("Time", "period_group");
		s_fieldmap.put("Period", "period_group");
		s_fieldmap.put("Platform", "platform_group");
		s_fieldmap.put("Evpli", "platform_group");
		s_fieldmap.put("Object", "obj_group");
		s_fieldmap.put("Source", "src_group");
		}

	public void visit(Section section) {
		String sectionname = GroupParser.alias(section.name());
		int typeindex = sectionname.indexOf("Group");
		if (typeindex != -1) {
			// For example, "PeriodGroups" gives type "Period", other-group name "Other Periods"
			// and field "period_group".
			String sectiontype = sectionname.substring(0,typeindex);
			d_othergroupname = "Other "+sectiontype+"s";
			String fieldname = (String)s_fieldmap.get(sectiontype);
			d_othergroup = null;
			d_outlist = new ArrayList();
			section.visitChildren(this);
			if (d_othergroup == null) {
				d_othergroup = new Group(d_othergroupname, new ArrayList());
				d_othergroup.getRuleSets().clear();
				section.add(d_othergroup);
				}
			List rulesets = new ArrayList();
			RuleSet rs = new RuleSet();
			rulesets.add(rs);
			for (int j=0; j<d_outlist.size(); j++) {
				String groupname = (String)d_outlist.get(j);
				rs.addRule(new Rule("out",Aspect.newAspect(fieldname),groupname));
				}
			d_othergroup.addRuleSets(rulesets);
			}
		}

	public void visit(GroupingImpl grouping) {
		grouping.visitChildren(this);
		}
	}
