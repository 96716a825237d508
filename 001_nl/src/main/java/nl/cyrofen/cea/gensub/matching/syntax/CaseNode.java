/*
 * Maps case keys to branch nodes for a case statement. addKey puts each key under the current
 * ThenNode, so consecutive keys added before colonFound share one branch object; colonFound clears
 * it so the next key starts a fresh ThenNode.
 */
package nl.cyrofen.cea.gensub.matching.syntax;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CaseNode extends SyntaxNode {
    private Map d_casenodes = new HashMap();

    /* intended for initialization */

    public Iterator iterator() {
        return d_casenodes.entrySet().iterator();
    }

    private SyntaxNode d_currentnode = null;

    /* intended for evaluation */
    public SyntaxNode getBranch(final String key) {
        return (SyntaxNode)d_casenodes.get(key);
    }

    /* intended for initialization */

    public SyntaxNode addKey( final String key ) {
        if (d_currentnode == null) {
            d_currentnode = new ThenNode();
        }
        // A repeated key replaces its earlier branch in the HashMap.
        d_casenodes.put( key, d_currentnode );
        return d_currentnode;
    }

    public void colonFound() {
        d_currentnode = null;
    }

    public final void accept(final SyntaxVisitor visitor) {
        visitor.visitNode( this );
    }
}
