/*
 * Operator that passes its input through unchanged but throws an Error on every Nth call. N is 100
 * unless setArguments receives exactly one argument.
 */
package nl.cyrofen.cea.gensub.scanning.regex;

import java.util.List;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.scanning.ScanningInitialisationException;
import nl.cyrofen.cea.gensub.scanning.Source;

/**
 * GSL operator that crashes after a predefined number of calls
 *
 */
class OperTimeBomb
        implements GSL_Operator
{

    int callsUntilexplosion = 100;
    int called = 0;

    /**
     * Constructor.
     */
    protected OperTimeBomb()
    {
    }

    public void setArguments(String n, java.util.List args, GSL_Element element)
            throws ScanningInitialisationException
    {
        if (args.size() == 1)
        {
            // A non-integer argument throws NumberFormatException here. Any other argument count
            // keeps the default of 100.
            callsUntilexplosion = Integer.parseInt((String)args.get(0));
        }
    }

    public Object eval(Source log, Object line, PlatformEvent pe, Object input)
    {
        called++;
        // With N=3, calls 3, 6 and 9 throw. The counter is never reset, so the Error recurs rather
        // than firing once.
        if (called % (callsUntilexplosion) == 0)
        {
            throw new Error("timebomb exploded");
        }
        return input;
    }
}
