/*
 * Syntax-tree leaf naming a field within a state. It carries a local flag and a state index that
 * later processing can set, and accept hands the node to the visitor's visitNode.
 */
package nl.cyrofen.cea.gensub.matching.syntax;

public class ValueNode extends SyntaxNode {
  private String d_fieldname;
  private String d_statename = null;
  private boolean d_local = false;

  public ValueNode(String field, String state, boolean local) {
    d_fieldname = field;
    d_statename = state;
    d_local = local;
  }
  public final boolean isLocal() {
    return d_local;
  }
  public final void setLocal() {
    d_local = true;
  }
  /**
   * Stays -1 until setStateIndex is called.
   */
  int d_index = -1;

  public final void setStateIndex(int index) {
    d_index = index;
  }

  public final int getStateIndex() {
    return d_index;
  }
  
  /**
   * Joins state and field with a dot, so state "s" and field "f" give "s.f".
   */
  public final String getName() {
    return d_statename+"."+d_fieldname;
  }

  public final String getField() {
    return d_fieldname;
  }

  public final String getState() {
    return d_statename;
  }

  public final void accept(SyntaxVisitor v) {
    v.visitNode(this);
  }
}
