/*
 * Compares two operand values for conditions in the syntax tree, with one nested subclass per
 * operator chosen by newNode from the operator text. Word operators (eq, ne, lt, le, gt, ge)
 * compare two Dates by time and anything else by its toString text, while symbol operators (=, <>,
 * <, <=, >, >=) convert both sides to doubles first. The base class's own compare returns false.
 */
package nl.cyrofen.cea.gensub.matching.syntax;

import java.util.Date;

public class CompareNode extends SyntaxNode {

    /**
     * String equality: two nulls are equal, one null is unequal, two Dates use equals, and
     * anything else compares toString text.
     */
    private static class SEQ extends CompareNode {
        public final boolean compare( final Object left, final Object right ) {
            if (right == null  ||  left == null) return (left == right);

            if (left instanceof Date  &&  right instanceof Date) {
                return left.equals(right);
            }

            return left.toString().equals(right.toString());
        }
    }

    /**
     * Exact negation of SEQ, including nulls: one null side gives true, two null sides give false.
     */
    private static class SNE extends CompareNode {
        public final boolean compare( final Object left, final Object right ) {
            if (right == null  || left == null) return (left != right);

            if (left instanceof Date  &&  right instanceof Date) {
                return ! left.equals(right);
            }

            return ! left.toString().equals(right.toString());
        }
    }

    /**
     * Ordering operators return false when either side is null; otherwise text is compared
     * lexically, so "10" lt "9" is true because '1' sorts before '9'.
     */
    private static class SLT extends CompareNode {
        public final boolean compare( final Object left, final Object right ) {
            if (right == null || left == null) return false;

            if (left instanceof Date  &&  right instanceof Date) {
                return ((Comparable)left).compareTo(right) < 0;
            }

            return left.toString().compareTo(right.toString()) < 0;
        }
    }

    private static class SLE extends CompareNode {
        public final boolean compare( final Object left, final Object right ) {
            if (right == null || left == null) return false;

            if (left instanceof Date  &&  right instanceof Date) {
                return ((Comparable)left).compareTo(right) <= 0;
            }

            return left.toString().compareTo(right.toString()) <= 0;
        }
    }

    private static class SGE extends CompareNode {
        public final boolean compare( final Object left, final Object right ) {
            if (right == null || left == null) return false;

            if (left instanceof Date  &&  right instanceof Date) {
                return ((Comparable)left).compareTo(right) >= 0;
            }

            return left.toString().compareTo(right.toString()) >= 0;
        }
    }

    private static class SGT extends CompareNode {
        public final boolean compare( final Object left, final Object right ) {
            if (right == null || left == null) return false;

            if (left instanceof Date  &&  right instanceof Date) {
                return ((Comparable)left).compareTo(right) > 0;
            }

            return left.toString().compareTo(right.toString()) > 0;
        }
    }

    /**
     * Numeric view of an operand: a Date becomes its epoch milliseconds, a Number its double
     * value, and anything else is parsed from its text. Unparsable text becomes 0, so "abc" = "0"
     * is true and "abc" < "1" is true.
     */
    private static double toDouble(final Object object) {
        if (object instanceof Date) {
            return ((Date)object).getTime();
        }

        if (object instanceof Number) {
            return ((Number)object).doubleValue();
        }

        try {
            return Double.parseDouble(String.valueOf(object));
        } catch (NumberFormatException x) {
            return 0;
        }
    }

    /**
     * Numeric equality with the same null handling as SEQ; "1.0" = "1" is true here, while "1.0"
     * eq "1" is false.
     */
    private static class NEQ extends CompareNode {
        public final boolean compare( final Object left, final Object right ) {
            if (right == null  || left == null) return (left == right);

            return toDouble(left) == toDouble(right);
        }
    }

    /**
     * Negation of NEQ, including the null cases.
     */
    private static class NNE extends CompareNode {
        public final boolean compare( final Object left, final Object right ) {
            if (right == null  || left == null) return (left != right);

            return toDouble(left) != toDouble(right);
        }
    }

    /**
     * Numeric ordering operators return false when either side is null, so a missing value
     * satisfies neither < nor >=.
     */
    private static class NLT extends CompareNode {
        public final boolean compare( final Object left, final Object right ) {
            if (right == null || left == null) return false;

            return toDouble(left) < toDouble(right);
        }
    }

    private static class NLE extends CompareNode {
        public final boolean compare( final Object left, final Object right ) {
            if (right == null || left == null) return false;

            return toDouble(left) <= toDouble(right);
        }
    }

    private static class NGT extends CompareNode {
        public final boolean compare( final Object left, final Object right ) {
            if (right == null || left == null) return false;

            return toDouble(left) > toDouble(right);
        }
    }

    private static class NGE extends CompareNode {
        public final boolean compare( final Object left, final Object right ) {
            if (right == null || left == null) return false;

            return toDouble(left) >= toDouble(right);
        }
    }

    /** inherited */

    public final void accept( final SyntaxVisitor visitor ) {
        visitor.visitNode( this );
    }

    /** intended for printing the tree... */

    public final String getType() {
        // Gives the runtime class name, for a nested operator class such as
        // nl.cyrofen.cea.gensub.matching.syntax.CompareNode$SLT, which PrintTree prints as the
        // operator.
        return getClass().getName();
    }

    /**
     * Every subclass that newNode creates overrides this.
     */
    public boolean compare( final Object left, final Object right ) {
        return false;
    }

    /**
     * Matches operator text exactly and case-sensitively; other text such as "EQ" or "==" returns
     * null, so callers must check the result, and a null type throws NullPointerException.
     */
    public static CompareNode newNode( final String type ) {
        if (type.equals("eq")) return new SEQ();
        if (type.equals("ne")) return new SNE();
        if (type.equals("lt")) return new SLT();
        if (type.equals("le")) return new SLE();
        if (type.equals("gt")) return new SGT();
        if (type.equals("ge")) return new SGE();
        if (type.equals("=")) return new NEQ();
        if (type.equals("<>")) return new NNE();
        if (type.equals("<")) return new NLT();
        if (type.equals("<=")) return new NLE();
        if (type.equals(">")) return new NGT();
        if (type.equals(">=")) return new NGE();
        return null;
    }
}
