package nl.cyrofen.cea.gensub.matching.syntax;

/**
 * Holds the name of a key; its items hang off the links.
 */
public class KeyNode extends SyntaxNode {

    private String d_name;

    public KeyNode(final String name) {
        d_name = name;
    }

    /** intended for evaluation and printing the tree */

    public String getName() {
        return d_name;
    }

    /** inherited */

    public final void accept( final SyntaxVisitor visitor ) {
        visitor.visitNode( this );
    }
}
