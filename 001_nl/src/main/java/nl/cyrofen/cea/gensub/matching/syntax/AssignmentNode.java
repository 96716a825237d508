/*
 * Syntax node holding the name on the left of an assignment; PrintTree prints it followed by ':='
 * and then the node's right and down links.
 */
package nl.cyrofen.cea.gensub.matching.syntax;

public class AssignmentNode extends SyntaxNode {

    private String d_lefthandside;

    public AssignmentNode(final String lhs) {
        d_lefthandside = lhs;
    }

    /** intended for printing the tree... */

    public final String getLHS() {
        return d_lefthandside;
    }

    /** inherited */

    public final void accept( final SyntaxVisitor visitor ) {
        visitor.visitNode( this );
    }
}
