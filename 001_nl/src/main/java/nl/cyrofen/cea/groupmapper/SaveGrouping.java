/*
 * Writes a grouping as text by visiting it: each section becomes a bracketed header line followed
 * by its targets, groups, users and aspect targets, with each rule set enclosed in brace lines and
 * each rule on its own indented line. visitChildren and the target iterator drive the descent, and
 * every piece goes straight to the shared writer.
 */
package nl.cyrofen.cea.groupmapper;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import nl.cyrofen.cea.gensub.generating.grouping.AspectTarget;
import nl.cyrofen.cea.gensub.generating.grouping.Epriseuser;
import nl.cyrofen.cea.gensub.generating.grouping.Group;
import nl.cyrofen.cea.gensub.generating.grouping.GroupParser;
import nl.cyrofen.cea.gensub.generating.grouping.GroupingImpl;
import nl.cyrofen.cea.gensub.generating.grouping.GroupingVisitor;
import nl.cyrofen.cea.gensub.generating.grouping.Rule;
import nl.cyrofen.cea.gensub.generating.grouping.RuleSet;
import nl.cyrofen.cea.gensub.generating.grouping.Section;
import nl.cyrofen.cea.gensub.generating.grouping.Target;

/**
 * Save Grouper.
 * 
 */
public class SaveGrouping extends GroupingVisitor.Null implements
    GroupingVisitor {

  /**
   * Lines end in CR LF when os.name starts with Windows, and also when the property is missing,
   * since Windows is the default used.
   */
  private boolean d_crlf = System.getProperty("os.name", "Windows").startsWith(
      "Windows");

  /**
   * The output stream for the generated configuration file.
   */
  protected PrintWriter d_out = null;

  /**
   * Constructs a visitor writing the grouping to out.
   */
  public SaveGrouping(PrintWriter out) {
    d_out = out;
  }

  /**
   * Flushing after every fragment leaves all output written so far on the writer even if a later
   * visit fails.
   */
  protected void write(String element) {
    d_out.print(element);
    d_out.flush();
  }

  public void setWriter(PrintWriter writer) {
    d_out = writer;
  }

  public PrintWriter getWriter() {
    return d_out;
  }

  private void writeln(String line) {
    write(line);
    if (d_crlf) {
      write("\r");
    }
    write("\n");
  }

  private void writeAliased(String element) {
    write(GroupParser.alias(element));
  }

  private void writeName(String name) {
    write(GroupParser.stringify(name));
  }

  public void visit(Rule rule) {
    // A rule with function f is written as two spaces, f, the aliased field and the stringified
    // value, separated by single spaces.
    write("  ");
    write(rule.getFunction());
    write(" ");
    writeAliased(String.valueOf(rule.getField()));
    write(" ");
    write(GroupParser.stringify(rule.getValue()));
    writeln("");
  }

  public void visit(RuleSet ruleset) {
    writeln("{");
    ruleset.visitChildren(this);
    writeln("}");
  }

  public void visit(Target target) {
    writeName(target.name());
    writeln("");

    for (Iterator rulesets = target.iterator(); rulesets.hasNext();) {
      RuleSet ruleset = (RuleSet) rulesets.next();
      ruleset.accept(this);
    } // for
  }

  /**
   * @see GroupingVisitor#visit(Group)
   */
  public void visit(Group group) {
    writeName(group.name());
    writeln("");
    group.visitChildren(this);
  }

  /**
   * @see GroupingVisitor#visit(Epriseuser)
   */
  public void visit(Epriseuser user) {
    // A user line holds the first name, last name and empno, each stringified and space-separated,
    // before the user's children.
    writeName(user.getFirstname());
    write(" ");
    writeName(user.getLastname());
    write(" ");
    writeName(user.getEmpno());
    writeln("");
    user.visitChildren(this);
  }

  /**
   * @see GroupingVisitor#visit(AspectTarget)
   */
  public void visit(AspectTarget target) {
    // Copying into a TreeMap sorts the properties by key, so they come out in the same order on
    // every save; keys are written raw and values stringified.
    Map sorted = new TreeMap(target.getProperties());
    for (Iterator properties = sorted.entrySet().iterator(); properties
        .hasNext();) {
      Map.Entry me = (Map.Entry) properties.next();
      write(String.valueOf(me.getKey()));
      write(" = ");
      writeName(String.valueOf(me.getValue()));
      writeln("");
    } // for
    target.visitChildren(this);
  }

  /**
   * @see GroupingVisitor#visit(Section)
   */
  public void visit(Section section) {
    write("[");
    writeAliased(section.name());
    writeln("]");
    section.visitChildren(this);
  }

  /**
   * Writes all children of the grouping.
   */
  public void visit(GroupingImpl grouping) {
    // The grouping itself writes nothing; only its children produce output.
    grouping.visitChildren(this);
  }

}
