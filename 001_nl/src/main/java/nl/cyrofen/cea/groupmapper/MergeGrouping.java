/*
 * Merges a second grouping, given at construction, into whichever grouping this visitor visits.
 * visit(GroupingImpl) walks the other grouping's sections in sorted order, finds or creates the
 * section of the same name, and hands it to visit(Section). That method looks up each other target
 * by name, adding it when absent or merging into the existing one, where visit(Target) appends
 * each other rule set that has no equivalent. The d_other* fields carry the element being merged
 * in down this chain, so each level sets them before descending.
 */
package nl.cyrofen.cea.groupmapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

import nl.cyrofen.cea.gensub.generating.grouping.Epriseuser;
import nl.cyrofen.cea.gensub.generating.grouping.Group;
import nl.cyrofen.cea.gensub.generating.grouping.GroupingImpl;
import nl.cyrofen.cea.gensub.generating.grouping.GroupingVisitor;
import nl.cyrofen.cea.gensub.generating.grouping.Rule;
import nl.cyrofen.cea.gensub.generating.grouping.RuleSet;
import nl.cyrofen.cea.gensub.generating.grouping.Section;
import nl.cyrofen.cea.gensub.generating.grouping.Target;
import nl.cyrofen.cea.logging.LogSink;
import nl.cyrofen.cea.logging.SimpleLogger;

/**
 * Applies a given grouping element on an existing grouping.
 * 
 */
public class MergeGrouping extends GroupingVisitor.Null implements
    GroupingVisitor {

  /**
   * Fields without the other prefix hold the element of the visited grouping now being processed
   * and are reset to null when its visit returns.
   */
  protected Rule d_rule = null;

  protected RuleSet d_ruleset = null;

  protected Target d_target = null;

  protected Group d_group = null;

  protected Epriseuser d_user = null;

  protected Section d_section = null;

  protected GroupingImpl d_grouper = null;

  protected Rule d_otherrule = null;

  protected RuleSet d_otherruleset = null;

  protected Target d_othertarget = null;

  protected Group d_othergroup = null;

  protected Epriseuser d_otheruser = null;

  protected Section d_othersection = null;

  protected GroupingImpl d_othergrouper = null;

  /**
   * @param grouper the grouping element to be merged onto the active one
   */
  public MergeGrouping(GroupingImpl grouper) {
    d_othergrouper = grouper;
  }

  /**
   * @param grouper the grouping to be merged onto the active grouping
   * @param one not used
   * @param other not used
   */
  public MergeGrouping(GroupingImpl grouper, File one, File other) {
    this(grouper);
  }

  private LogSink d_log = new SimpleLogger(System.out);

  /**
   * Sets the logsink to be used.
   * 
   * @param log the logsink to be used for logging.
   * @return this
   */
  public MergeGrouping logSink(LogSink log) {
    d_log = log.getLocalLogSink(log);
    return this;
  }

  /**
   * @see GroupingVisitor#visit(Rule)
   */
  public void visit(Rule rule) {
  }

  /**
   * @see GroupingVisitor#visit(RuleSet)
   */
  public void visit(RuleSet ruleset) {
  }

  /**
   * Checks if the target contains a rule with out statement.
   * 
   * @param target to be checked
   */
  protected boolean targetContainsOutRule(Target target) {
    // Local visitor whose flag is raised by any rule reached through target.accept with the
    // function "out"; the flag is never cleared, so one such rule decides the result.
    class OutScanner extends GroupingVisitor.Abstract {

      boolean d_isoutgroup = false;

      public void visit(Rule rule) {
        if (rule.getFunction().equals("out")) {
          d_isoutgroup = true;
        }
      }
    }

    OutScanner scanner = new OutScanner();
    target.accept(scanner);

    return scanner.d_isoutgroup;
  }

  protected boolean targetContains(Target target, RuleSet otherruleset) {
    for (Iterator rulesets = target.getRuleSets().iterator(); rulesets
        .hasNext();) {
      RuleSet ruleset = (RuleSet) rulesets.next();
      // Duplicates are judged by RuleSet.equivalent, so an equivalent but distinct rule set is not
      // added again.
      if (ruleset.equivalent(otherruleset)) {
        return true;
      } // if
    } // for

    return false;
  }

  public void visit(Target target) {
    d_target = target;

    // Without a current other target, as when this is called outside a section merge, the target
    // is left unchanged.
    if (d_othertarget != null) {
      for (Iterator otherrulesets = d_othertarget.iterator(); otherrulesets
          .hasNext();) {
        d_otherruleset = (RuleSet) otherrulesets.next();
        if (!targetContains(d_target, d_otherruleset)) {
          d_target.add(d_otherruleset);
        } // if
      } // for
    } // if
    d_target = null;
  }

  public void visit(Group group) {
    d_group = group;
    // The cast selects the visit(Target) overload; without it this call would resolve back to
    // visit(Group) and recurse forever.
    visit((Target) group);
    d_group = null;
  }

  public void visit(Epriseuser user) {
    d_user = user;
    visit((Target) user);
    d_user = null;
  }

  public void visit(Section section) {
    d_section = section;

    if (d_othersection != null) {
      for (Iterator othertargets = d_othersection.getTargets().iterator(); othertargets
          .hasNext();) {
        d_othertarget = (Target) othertargets.next();

        String othertargetname = d_othertarget.name();
        d_target = d_section.getTarget(othertargetname);

        // Example: the other section holds targets A and B, this one only A; A is merged rule set
        // by rule set, while B is added as the other grouping's own target object.
        if (d_target == null) {
          // new
          d_target = d_othertarget;
          d_section.add(d_target);
        } else {
          // merge
          d_target.accept(this);
        } // else

        d_target = null;
      } // for
    } // if

    d_section = null;
  }

  public void visit(GroupingImpl grouping) {
    d_grouper = grouping;

    if (d_othergrouper != null) {
      // Copying into a TreeSet fixes the merge order by the sections' natural ordering; sections
      // that compare equal are visited only once.
      for (Iterator othersections = new TreeSet(
          d_othergrouper.getSections().values()).iterator(); othersections
          .hasNext();) {
        d_othersection = (Section) othersections.next();

        String othersectionname = d_othersection.name();
        d_section = grouping.getSection(othersectionname);

        if (d_section == null) {
          // A missing section is created empty and added first, so the visit below finds none of
          // the other targets in it and adds each of them.
          d_section = new Section(othersectionname, new ArrayList());

          grouping.add(d_section);
        } // if

        d_section.accept(this);
      } // for
    } // if

    d_grouper = null;
  }

}
