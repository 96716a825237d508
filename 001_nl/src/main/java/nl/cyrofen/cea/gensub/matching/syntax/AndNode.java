/*
 * Logical AND node; accept routes visitors to their AndNode overload.
 */
package nl.cyrofen.cea.gensub.matching.syntax;

public class AndNode extends SyntaxNode {

    /** inherited */

    public final void accept( final SyntaxVisitor visitor ) {
        visitor.visitNode( this );
    }
}
