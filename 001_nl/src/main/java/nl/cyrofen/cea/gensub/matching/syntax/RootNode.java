/*
 * Root of a syntax tree built from a path: the constructor splits the text at the last platform
 * file separator into a name and a directory path.
 */
package nl.cyrofen.cea.gensub.matching.syntax;

public class RootNode extends SyntaxNode {

    private String d_name;
    private String d_path = "";

    public RootNode(final String name) {
        final String separator = System.getProperty("file.separator");
        // With separator '/', "dir/sub/x" gives name "x" and path "dir/sub"; text without a
        // separator keeps the whole text as name and an empty path.
        final int    index = name.lastIndexOf(separator);
        if (index >= 0) {
            d_name = name.substring(index + 1);
            d_path = name.substring(0, index);
        } else {
            d_name = name;
        }
    }

    /** intended for evaluation and printing the tree */

    public String getName() {
        return d_name;
    }

    /** intended for evaluation and printing the tree */

    public String getPath() {
        return d_path;
    }

    /** inherited */

    public final void accept( final SyntaxVisitor visitor ) {
        visitor.visitNode( this );
    }
}
