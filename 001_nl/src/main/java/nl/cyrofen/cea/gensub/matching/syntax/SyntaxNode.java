/*
 * Base of every syntax tree node, linking to at most one right node and one down node; subclasses
 * implement accept for visitor dispatch.
 */
package nl.cyrofen.cea.gensub.matching.syntax;

/**
 *
 * This class has a 'right' and 'down' reference to subnodes.
 */


public abstract class SyntaxNode {

    private SyntaxNode d_down = null;
    private SyntaxNode d_right = null;

    public abstract void accept( SyntaxVisitor visitor );

    /**
     * Overwrites any earlier down link, so a second call discards the first node; addRight behaves
     * the same.
     */
    public void addDown( final SyntaxNode node ) {
        d_down = node;
    }

    public void addRight( final SyntaxNode node ) {
        d_right = node;
    }

    public final SyntaxNode getRight() {
        return d_right;
    }

    public final SyntaxNode getDown() {
        return d_down;
    }
}
