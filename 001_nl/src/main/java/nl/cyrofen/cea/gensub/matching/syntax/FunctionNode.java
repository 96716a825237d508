/*
 * Names a function call in the syntax tree and resolves it at construction, loading the class of
 * that name from the functions package by reflection and creating it through its no-argument
 * constructor. Any failure is printed and leaves the function null, so code using getFunction must
 * check for null.
 */
package nl.cyrofen.cea.gensub.matching.syntax;

import java.lang.reflect.Constructor;

public class FunctionNode extends SyntaxNode {

    private String     d_name;
    private int        d_count = 0;

    private SyntaxFunction d_function;

    public FunctionNode( final String functionname ) {
        d_name = functionname;
        try {
            // The name must be an exact, case-sensitive simple class name: a name X resolves
            // nl.cyrofen.cea.gensub.matching.functions.X.
            final Class functionClass = Class.forName("nl.cyrofen.cea.gensub.matching.functions." + d_name);
            final Class []        parameterdescriptions = new Class[0];
            final Object []          parameters = new Object[0];
            final Constructor constructor = functionClass.getDeclaredConstructor(parameterdescriptions);
            // A class that does not implement SyntaxFunction fails this cast with
            // ClassCastException, which the catch below also absorbs.
            d_function = (SyntaxFunction)constructor.newInstance(parameters);
        } catch (Exception e) {
            System.out.println("Error creating function object " + functionname + ":\n" + e);
            d_function = null;
        }
    }

    /** intended for evaluation */

    public String getName() {
        return d_name;
    }

    /** intended for evaluation */

    public SyntaxFunction getFunction() {
        return d_function;
    }

    /** intended for initialization */

    public void setParameterCount( final int count ) {
        d_count = count;
    }

    /** intended for initialization */

    public int getParameterCount() {
        return d_count;
    }

    /** inherited */

    public final void accept( final SyntaxVisitor visitor ) {
        visitor.visitNode( this );
    }
}
