/*
 * Syntax node carrying a literal string stored as given; PrintTree prints it wrapped in double
 * quotes, so a null value shows as "null".
 */
package nl.cyrofen.cea.gensub.matching.syntax;

public class LiteralNode extends SyntaxNode {

    private String d_value;

    public LiteralNode(final String value) {
        d_value = value;
    }

    /** intended for evaluation and printing the tree */

    public String getValue() {
        return d_value;
    }

    /** inherited */

    public final void accept( final SyntaxVisitor visitor ) {
        visitor.visitNode( this );
    }
}
