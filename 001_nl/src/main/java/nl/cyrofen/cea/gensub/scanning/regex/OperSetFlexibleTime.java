/*
 * OperSetTime with a different date parser: every setArguments and eval step is inherited, and
 * only the parser built from a pattern becomes a CRMFlexibleDateParser.
 */
package nl.cyrofen.cea.gensub.scanning.regex;

import java.util.Locale;

import nl.cyrofen.util.CRMDateFormat;

public class OperSetFlexibleTime extends OperSetTime implements GSL_Operator
{
    /**
     * Constructor.
     */
    protected OperSetFlexibleTime()
    {
    }
    
    protected CRMDateFormat createCRMDateParser(String p_pattern)
    {
        return new CRMFlexibleDateParser(p_pattern, Locale.US);
    }
}
