/*
 * Marks the start of a conditional; accept routes visitors to visitNode(IfNode).
 */
package nl.cyrofen.cea.gensub.matching.syntax;

public class IfNode extends SyntaxNode {
    /** inherited */

    public final void accept(final SyntaxVisitor visitor) {
        visitor.visitNode(this);
    }
}
