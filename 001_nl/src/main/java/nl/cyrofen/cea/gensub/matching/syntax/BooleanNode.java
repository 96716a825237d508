/*
 * Boolean term node whose only state is a negation flag fixed at construction; PrintTree prints
 * NOT before it when set.
 */
package nl.cyrofen.cea.gensub.matching.syntax;

public class BooleanNode extends SyntaxNode {

    boolean d_not = false;

    public BooleanNode(final boolean not) {
        d_not = not;
    }

    public boolean isNegated() {
        return d_not;
    }

    public final void accept( final SyntaxVisitor visitor ) {
        visitor.visitNode( this );
    }
}
