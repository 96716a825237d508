/*
 * Prints a syntax tree to standard output as a visitor. Most visitNode methods print a label for
 * their node and then call visitNextNodes, which descends first into the right link and then into
 * the down link, prefixing each with '>' marks for the depth. The indentation counter is the only
 * state and is restored after each right descent, so an instance can be reused once a print
 * completes.
 */
package nl.cyrofen.cea.gensub.matching.syntax;

public class PrintTree implements SyntaxVisitor {

    /**
     * Right links print one level deeper than the current node, down links at the current level.
     */
    private int indentlevel = 0;

    private void visitNextNodes( final SyntaxNode node ) {
        {
            // At level 0 the right child gets one '>' prefix, and a newline follows even when
            // there is no right child.
            SyntaxNode next = node.getRight();

            indentlevel += 1;

            for ( int index = 0; index < indentlevel; index++ ) {
                System.out.print( ">" );
            }
            if (next != null) {
                next.accept( this );
            }
            System.out.println();

            indentlevel -= 1;
        }

        {
            // The down link reuses the current level without incrementing, so at level 0 it gets
            // no '>' prefix; a newline is printed here too even when down is null.
            SyntaxNode next = node.getDown();

            for ( int index = 0; index < indentlevel; index++ ) {
                System.out.print( ">" );
            }
            if (next != null) {
                next.accept( this );
            }
            System.out.println();
        }
    }

    public void visitNode( final RootNode node ) {
        System.out.print( "root: " + node.getName() );
        visitNextNodes( node );
    }

    public void visitNode( final TriggerNode node ) {
        System.out.print( "trigger( " );
        // The closing parenthesis comes after both subtrees, so the whole linked chain appears
        // inside the parentheses.
        visitNextNodes( node );
        System.out.print( ")" );
    }

    public void visitNode(final KeyNode node) {
        System.out.print( "KEY " + node.getName() );
        visitNextNodes( node );
    }

    public void visitNode( final KeyItemNode node ) {
        System.out.print( node.getName() );
        visitNextNodes( node );
    }

    public void visitNode( final StateNode node ) {

        if (node.isInitial()) {
            System.out.print( "INITIAL " );
        }

        if (node.isFinal()) {
            System.out.print( "FINAL " );
        }

        System.out.print( "STATE " + node.getName() );

        if (node.hasTrigger()) {
            // When the trigger flag is set, the state name is printed a second time after the
            // marker.
            System.out.print( "(TRIGGERED)" + node.getName() );
        }

        // A StateNode keeps a null trigger until setTriggers is called, and accept on null throws
        // NullPointerException, so every state printed here needs a TriggerNode.
        final TriggerNode trigger = node.getTriggers();
        trigger.accept( this );

        visitNextNodes( node );
    }

    public void visitNode( final AssignmentNode node ) {
        System.out.print( node.getLHS() + ":=" );
        visitNextNodes( node );
    }

    public void visitNode( final LiteralNode node ) {
        System.out.print( "\"" + node.getValue() + "\"" );
        visitNextNodes( node );
    }

    public void visitNode( final VariableNode node ) {
        System.out.print( node.getName() );
        visitNextNodes( node );
    }

    public void visitNode( final ValueNode node ) {
        System.out.print( node.getName() );
        visitNextNodes( node );
    }

    public void visitNode( final TriggerValueNode node ) {
        System.out.print( node.getName() );
        visitNextNodes( node );
    }

    public void visitNode( final FunctionNode node ) {
        System.out.print( node.getName() );
        visitNextNodes( node );
    }

    public void visitNode( final IfNode node ) {
        System.out.print( "IF " );
        visitNextNodes( node );
    }

    public void visitNode( final ThenNode node ) {
        System.out.print( "THEN " );
        visitNextNodes( node );
    }

    public void visitNode( final ElseNode node ) {
        System.out.print( "ELSE " );
        visitNextNodes( node );
    }

    public void visitNode( final BooleanNode node ) {
        if (node.isNegated()) {
            System.out.print( " NOT " );
        }
        System.out.print( "()" );
        visitNextNodes( node );
    }

    public void visitNode( final AndNode node ) {
        System.out.print( " AND " );
        visitNextNodes( node );
    }

    public void visitNode( final OrNode node ) {
        System.out.print( " OR " );
        visitNextNodes( node );
    }

    public void visitNode( final CompareNode node ) {
        System.out.print( " " + node.getType() + " " );
        visitNextNodes( node );
    }

    public void visitNode( final CaseNode node ) {
        System.out.print( "Printing Case Statement not implemented..." );
    }

    public void visitNode( final SlotNode node ) {
        // Slot nodes and slot values print only their own text and follow neither right or down
        // links nor the slot expression.
        System.out.print( node.getSlotName() + ":" );
    }

    public void visitNode( final SlotValue node ) {
        System.out.print( node.getSlotName() + ":" + node.getValueName() );
    }
}
