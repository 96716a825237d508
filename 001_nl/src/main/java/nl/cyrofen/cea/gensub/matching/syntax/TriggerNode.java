/*
 * Holds a trigger expression in its own field, apart from the right and down links; it is null
 * until set, and PrintTree does not print it.
 */
package nl.cyrofen.cea.gensub.matching.syntax;

public class TriggerNode extends SyntaxNode {

    SyntaxNode d_expression = null;

    /** intented for evaluation */

    public SyntaxNode getTriggerExpression() {
        return d_expression;
    }

    /** intented for initialization */

    public void setTriggerExpression( final SyntaxNode expression ) {
        d_expression = expression;
    }

    /** inherited */

    public final void accept( final SyntaxVisitor visitor ) {
        visitor.visitNode( this );
    }
}
