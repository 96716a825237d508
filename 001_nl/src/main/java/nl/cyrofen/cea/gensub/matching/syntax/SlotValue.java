/*
 * Refers to a named value within a slot; getName joins slot and value with a dot, so slot "s" and
 * value "v" give "s.v", and a null slot gives "null.v".
 */
package nl.cyrofen.cea.gensub.matching.syntax;

public class SlotValue extends SyntaxNode {

    private String d_valuename;
    private String d_slotname = null;

    public SlotValue(final String valuename, final String slotname) {
        d_valuename = valuename;
        d_slotname = slotname;
    }

    public final String getName() {
        return d_slotname + "." + d_valuename;
    }

    public final String getSlotName() {
        return d_slotname;
    }

    public final String getValueName() {
        return d_valuename;
    }

    /** inherited */

    public final void accept( final SyntaxVisitor visitor ) {
        visitor.visitNode( this );
    }
}
