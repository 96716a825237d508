/*
 * Syntax node for a named slot with an expression and a limit; a limit of -1 is stored as
 * Integer.MAX_VALUE, so getLimit never returns -1.
 */
package nl.cyrofen.cea.gensub.matching.syntax;

public class SlotNode extends SyntaxNode {

    private final String     d_slotname;
    /**
     * Null until setSlotExpression is called after construction.
     */
    private SyntaxNode       d_slotexpression;
    private final int        d_limit;

    public SlotNode(final String slotname, final int limit) {
        d_slotname = slotname;
        // -1 means no limit
        if (limit != -1) {
            d_limit = limit;
        } else {
            d_limit = Integer.MAX_VALUE;
        }
    }

    public final String getSlotName() {
        return d_slotname;
    }

    public final void setSlotExpression(final SyntaxNode slotexpression) {
        d_slotexpression = slotexpression;
    }

    public final SyntaxNode getSlotExpression() {
        return d_slotexpression;
    }

    public final int getLimit() {
        return d_limit;
    }

    /** inherited */

    public final void accept( final SyntaxVisitor visitor ) {
        visitor.visitNode( this );
    }
}
