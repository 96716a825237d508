/*
 * Marks a then branch; CaseNode creates one for each group of case keys.
 */
package nl.cyrofen.cea.gensub.matching.syntax;

public class ThenNode
    extends SyntaxNode
{
    /** inherited */

    public final void accept( final SyntaxVisitor visitor ) {
        visitor.visitNode( this );
    }
}
