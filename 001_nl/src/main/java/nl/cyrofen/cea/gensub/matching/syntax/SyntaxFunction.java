/*
 * FunctionNode casts each reflectively created function object to this type.
 */
package nl.cyrofen.cea.gensub.matching.syntax;

public interface SyntaxFunction {

    /** intented for initialization */

    boolean checkParameterCount( int count );
}
