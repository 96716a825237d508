/*
 * Syntax-tree leaf for a variable, keeping only its field name; accept hands the node to the
 * visitor's visitNode.
 */
package nl.cyrofen.cea.gensub.matching.syntax;

public class VariableNode extends SyntaxNode {
  private String d_fieldname;

  public VariableNode(String field) {
    d_fieldname = field;
  }

  public final String getName() {
    return d_fieldname;
  }
  public final void accept(SyntaxVisitor v) {
    v.visitNode(this);
  }
}
