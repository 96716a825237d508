/*
 * Syntax node for a named key item with an optional default value; a null default leaves the
 * stored value null.
 */
package nl.cyrofen.cea.gensub.matching.syntax;

public class KeyItemNode extends SyntaxNode {

    private String d_name;
    private String d_value = null;

    public KeyItemNode(final String itemname, final String defaultvalue) {
        d_name = itemname;

        int length = 0;
        if (defaultvalue != null) {
            length = defaultvalue.length();
            d_value = defaultvalue;
        }
    }

    /** intended for evaluation and printing the tree */

    public String getName() {
        // PrintTree prints only this name, so the default value never appears in the printed tree.
        return d_name;
    }

    /** intended for evaluation */

    public String getValue() {
        return d_value;
    }

    /** inherited */

    public final void accept( final SyntaxVisitor visitor ) {
        visitor.visitNode( this );
    }
}
