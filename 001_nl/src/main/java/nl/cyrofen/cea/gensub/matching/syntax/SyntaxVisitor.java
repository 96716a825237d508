/*
 * Visitor over the syntax tree with one overload per node class; each node's accept calls the
 * overload for its own type, so adding a node class needs a new method here and in every
 * implementing class such as PrintTree.
 */
package nl.cyrofen.cea.gensub.matching.syntax;

public interface SyntaxVisitor {

    public void visitNode( RootNode         node );

    public void visitNode( TriggerNode      node );

    public void visitNode( KeyNode       node );

    public void visitNode( KeyItemNode      node );

    public void visitNode( StateNode        node );

    public void visitNode( AssignmentNode   node );

    public void visitNode( LiteralNode      node );

    public void visitNode( VariableNode     node );

    public void visitNode( ValueNode        node );

    public void visitNode( TriggerValueNode node );

    public void visitNode( FunctionNode     node );


    public void visitNode( IfNode           node );

    public void visitNode( ThenNode         node );

    public void visitNode( ElseNode         node );

    public void visitNode( BooleanNode      node );

    public void visitNode( AndNode          node );

    public void visitNode( OrNode           node );

    public void visitNode( CompareNode      node );


    /**
     * PrintTree's versions of these three print only their own text and do not descend into child
     * links.
     */
    public void visitNode( CaseNode         node );

    public void visitNode( SlotNode         node );

    public void visitNode( SlotValue        node );

}
