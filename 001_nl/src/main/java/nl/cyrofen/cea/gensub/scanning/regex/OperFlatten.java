/*
 * Turns a value of any shape into one line of text, joining parts with a configured string that
 * defaults to a space. Lists and items use their own toFlatString, and collections are joined
 * element by element. Byte arrays are decoded with the platform charset, and a string containing
 * the join text is quoted. Any line feed in the result becomes a space, and null input yields an
 * empty string.
 */
package nl.cyrofen.cea.gensub.scanning.regex;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import nl.cyrofen.cea.chunk.ObjValItem;
import nl.cyrofen.cea.chunk.ObjValList;
import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.scanning.ScanningInitialisationException;
import nl.cyrofen.cea.gensub.scanning.Source;

public class OperFlatten extends OperRef {
    /**
     * Placed between parts, and searched for in string input to decide on quoting.
     */
    private String join;

    protected OperFlatten() {
    }

    public void setArguments(String opername, List args, GSL_Element element) throws ScanningInitialisationException
    {
        if (args.size() == 1) {
            join = args.get(0).toString();
        } else if (args.size() != 0) {
            throw new ScanningInitialisationException("zero or one arguments expected with \"flatten\".");
        } else {
        	join = " ";
        }
    }

    public Object eval(Source log, Object line, PlatformEvent pe, Object input)
    {
        String result = "";
        if (input instanceof ObjValList) {
            ObjValList list = (ObjValList)input;
            result = list.toFlatString(join);
        } else if (input instanceof ObjValItem) {
            ObjValItem item = (ObjValItem)input;
            result = item.toFlatString(join);
        } else if (input instanceof String) {
        	String in = (String) input;
        	// With join " ", the string a b becomes "a b" in double quotes; a join containing a
        	// double quote switches to single quotes.
        	if (in.indexOf(join) > -1) {
            	if (join.indexOf("\"") >-1) {
            		result = "\'" + in + "\'";
            	} else {
            		result = "\"" + in + "\"";
            	}
        	} else {
                result = in;
        	}
        } else if (input instanceof Collection) {
            // Join goes only between elements, so [a, b, c] with "," gives "a,b,c".
            for (Iterator li=((Collection)input).iterator(); li.hasNext();) {
                Object obj = li.next();
                result += obj;
                if (li.hasNext())
                    result += join;
            }
        } else if (input instanceof byte[]) {
            // new String(byte[]) decodes with the platform default charset.
            result = new String((byte[])input);
        } else if (input!=null) {
            result = input.toString();
        }
        // Only line feeds are replaced; carriage returns are kept.
        return result.replace('\n',' ');
    }
}
