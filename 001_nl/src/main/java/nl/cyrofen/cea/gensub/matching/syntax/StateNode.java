package nl.cyrofen.cea.gensub.matching.syntax;

/**
 * State in the matching definition, with flags for initial, final and whether it has a trigger.
 */
public class StateNode extends SyntaxNode {

    private String  d_name;
    private boolean d_isinitial;
    private boolean d_isfinal;
    private boolean d_hastrigger;

    public StateNode(final String name, final boolean isinitial, final boolean isfinal) {
        d_name = name;
        d_isinitial = isinitial;
        d_isfinal = isfinal;
        d_hastrigger = false;
    }

    /** intended for evaluation and printing the tree */

    public String getName() {
        return d_name;
    }

    /** intended for printing the tree only ! */

    public boolean hasTrigger() {
        return d_hastrigger;
    }

    /** intended for evaluation */

    public boolean isInitial() {
        return d_isinitial;
    }

    /**
     * Set by setOnce; only then do isFirst and isLast answer true.
     */
    boolean d_once = false;

    /** intended for initialization */

    public void setOnce() {
        d_once = true;
    }

    /** intended for optimization */

    public boolean isFirst() {
        // True only for a state marked once that is also initial.
        return d_once  &&  d_isinitial;
    }

    /** intended for optimization */

    public boolean isLast() {
        // True only for a state marked once that is also final.
        return d_once  &&  d_isfinal;
    }

    /** intended for evaluation */

    public boolean isFinal() {
        return d_isfinal;
    }

    /** intended for initialization and printing the tree */

    public void setHasTrigger( final boolean b ) {
        d_hastrigger = b;
    }

    /**
     * Stays null until setTriggers is called.
     */
    private TriggerNode d_trigger = null;

    /** intented for evaluation */

    public TriggerNode getTriggers() {
        return d_trigger;
    }

    /** intented for initialization */

    public void setTriggers( final TriggerNode trigger ) {
        d_trigger = trigger;
    }

    /** inherited */

    public final void accept( final SyntaxVisitor visitor ) {
        visitor.visitNode( this );
    }
}
