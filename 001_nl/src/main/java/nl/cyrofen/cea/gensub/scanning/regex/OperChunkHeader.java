/*
 * Operator that reads a field from the platform event's chunk header. Only "starttime" is
 * accepted, and it returns the header's start date.
 */
package nl.cyrofen.cea.gensub.scanning.regex;

import java.util.Date;
import java.util.List;

import nl.cyrofen.cea.chunk.ChunkHeader;
import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.scanning.ScanningException;
import nl.cyrofen.cea.gensub.scanning.ScanningInitialisationException;
import nl.cyrofen.cea.gensub.scanning.Source;

public class OperChunkHeader implements GSL_Operator
{
    String d_parameter;

    /** name of this operator */
    String d_name;

    private static final String STARTTIME = "starttime";
    
    /**
     * Exactly one argument is required, and it must equal "starttime" exactly, since switching on
     * a String compares case-sensitively.
     */
    public void setArguments(String name, List args, 
			     GSL_Element element)
            throws ScanningInitialisationException
    {
        d_name=name;

        if (args.size() == 1)
            {
                d_parameter = (String)args.get(0);
                switch(d_parameter)
                    {
                    case STARTTIME:
                        break;
                    default:
                            throw new ScanningInitialisationException("illegal reference argument: " + args);
                    }
            }
        else
            throw new ScanningInitialisationException("illegal reference argument: " + args);           
    }
    
    /**
     * The source, line and input are ignored. An event without a chunk header raises the unchecked
     * ScanningException instead of returning null.
     */
    public Object eval(Source log,Object line, PlatformEvent pe, Object input)
    {
        Date result = null;
        if (d_parameter.equals(STARTTIME))
        {
                ChunkHeader chunk = pe.getChunkHeader();
                if (chunk == null) throw new ScanningException("platformevent without a chunkheader: " + pe);
                result = chunk.getStartTime();
        }
        return result;
    }
    
}
