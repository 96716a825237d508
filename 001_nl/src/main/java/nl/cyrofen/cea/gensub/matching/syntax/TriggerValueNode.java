/*
 * Syntax-tree leaf holding a single field name; accept hands the node to the visitor's visitNode.
 */
package nl.cyrofen.cea.gensub.matching.syntax;

public class TriggerValueNode extends SyntaxNode {
  private String d_fieldname;

  public TriggerValueNode(String field) {
    d_fieldname = field;
  }

  public final String getName() {
    return d_fieldname;
  }
  public final void accept(SyntaxVisitor v) {
    v.visitNode(this);
  }
}
