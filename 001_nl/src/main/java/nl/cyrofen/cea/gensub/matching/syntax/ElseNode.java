/*
 * Marks an else branch; accept routes visitors to visitNode(ElseNode).
 */
package nl.cyrofen.cea.gensub.matching.syntax;

public class ElseNode extends SyntaxNode {

    /** inherited */

    public final void accept( final SyntaxVisitor visitor ) {
        visitor.visitNode( this );
    }
}
