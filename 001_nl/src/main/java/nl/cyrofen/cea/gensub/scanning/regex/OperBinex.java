/*
 * Operator that tests a byte array, or each byte array in a list, against a binary pattern and
 * returns one reference from the first hit. setArguments compiles the pattern and chooses the
 * reference index and an optional default. Before matching, eval lets a BinaryFile scanner
 * initialise the matcher from the parent element's state. Without a hit it returns the default, or
 * the input unchanged when no default was given.
 */
package nl.cyrofen.cea.gensub.scanning.regex;

import java.util.List;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.scanning.ScanningInitialisationException;
import nl.cyrofen.cea.gensub.scanning.Source;

/**
 * This class implements the GSL operator binex.
 */
public class OperBinex implements GSL_Operator
{
    /** The compiled binary pattern. */
    private BinaryMatcher d_matcher;
    /** Element whose state initialises the matcher. */
    private GSL_Element d_parent = null;
    /** Reference index. */
    private int d_index;
    /** Result value if bit pattern not found. */
    private String defaultValue = null;

    protected OperBinex() {}

    /**
     * Arguments are the pattern, then an optional index, then an optional default. Because case 3
     * falls through, a default can only follow an explicit index, and that index must lie between
     * 0 and the pattern's reference count.
     */
    public void setArguments(String opername, List arguments, GSL_Element parent)
            throws ScanningInitialisationException
    {
        if(arguments.size() < 1 || arguments.size() > 3)
            throw new ScanningInitialisationException(
                "Illegal arguments, syntax = " + opername + "+binex[+index[+default]], found " + arguments);

        d_parent = parent;
        d_matcher = new BinaryMatcher((String)arguments.get(0));
        d_matcher.setEndianness(2);
        
        switch(arguments.size())
            {
                case 3: // get the default value of the binary match
                    defaultValue = (String)arguments.get(2);
                    /* Fall through */
                case 2: // get the index argument of the operator
                    {
                        String arg = (String)arguments.get(1);
                        try
                            {
                                d_index = Integer.parseInt(arg);
                            }
                        catch(NumberFormatException e)
                            {
                                throw new ScanningInitialisationException(
                                    "expected an integer argument, found " + arg);
                            }
                        if(d_index < 0 || d_index > d_matcher.referenceCount())
                            throw new ScanningInitialisationException("argument '" + d_index + "' out of range");
                        break;
                    }
                // With only a pattern, the index is 1 when the pattern has references and 0
                // otherwise.
                case 1:
                    d_index = d_matcher.referenceCount() > 0? 1 : 0;
                    break;
                default:
                    throw new ScanningInitialisationException(
                        "expected 1 to 3 arguments, found " + arguments);
            }
    }
    
    /**
     * Initialisation happens on every call, and only when the source's scanner is a BinaryFile. A
     * null input skips matching and yields the default or null.
     */
    public Object eval(Source log, Object line, PlatformEvent pe, Object input)
    {
        /* Initialize the BinaryMatcher with defined regions in the log file*/
        if(log != null && log.getScanner() != null &&
           log.getScanner() instanceof BinaryFile)
            ((BinaryFile)log.getScanner()).initBinaryMatcher(d_parent.getState(), d_matcher);
        if (input!=null)
            {
                if (input instanceof byte[] && d_matcher.match((byte[])input))
                    return d_matcher.getReference(d_index);

                // Elements of a list input are cast to byte arrays, so every element must be one;
                // the first element that matches wins.
                if(input instanceof List)
                    {
                        List tokens = (List)input;
                        for (int i=0;i<tokens.size();i++)
                            {
                                if (d_matcher.match((byte[])tokens.get(i)))
                                    return d_matcher.getReference(d_index);
                            }
                    }

            }
        return defaultValue == null? input : defaultValue;
    }
}
