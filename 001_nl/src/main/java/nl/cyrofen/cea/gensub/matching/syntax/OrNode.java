/*
 * Logical OR node; accept routes visitors to their OrNode overload.
 */
package nl.cyrofen.cea.gensub.matching.syntax;

public class OrNode extends SyntaxNode {

    /** inherited */

    public final void accept( final SyntaxVisitor visitor ) {
        visitor.visitNode( this );
    }
}
