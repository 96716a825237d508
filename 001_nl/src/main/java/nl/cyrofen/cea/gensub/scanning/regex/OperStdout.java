/*
 * GSL operator that prints each input to standard output and passes it on unchanged. setArguments
 * stores the one required label, which eval puts into every printed line. Each line starts with
 * the current byte index when the source is a BinarySource, and with -1 otherwise.
 */
package nl.cyrofen.cea.gensub.scanning.regex;

import java.util.List;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.scanning.BinarySource;
import nl.cyrofen.cea.gensub.scanning.ScanningInitialisationException;
import nl.cyrofen.cea.gensub.scanning.Source;

/**
 * Basic operator of Gensub Scripting Language (GSL) which outputs the event input
 *
 */
public class OperStdout implements GSL_Operator{
    String d_name;
    String d_lit;
    protected OperStdout(){}
    public void setArguments(String n, List args, GSL_Element element)
    throws ScanningInitialisationException
    {
        if (args.size() != 1)
            throw new ScanningInitialisationException("one argument required");
        try {
            d_name = n;
            // An argument that is not a String fails the cast, which is caught and reported as an
            // illegal literal.
            d_lit = args.size() > 0 ? (String)args.get(0) : "";
        } catch (Exception e) {
            throw new ScanningInitialisationException("illegal literal argument");
        }
    }
    public Object eval(Source log, Object line, PlatformEvent pe, Object input) {
        int index = -1;
        if(log instanceof BinarySource) {
            BinarySource bs = (BinarySource)log;
            index = bs.getFileByteIndex();
        }
        // Byte arrays are decoded with the platform default charset, so their text is printed
        // rather than the array's identity string.
        if (input instanceof byte[]) {
            byte[] b = (byte[]) input;
            // With index 12, label "x" and input "abc", this prints: 12 | x : "abc".
            System.out.println(index + " | " + d_lit + " : \"" + new String(b) + "\"");
        } else {
            System.out.println(index + " | " + d_lit + " : \"" + input + "\"");
        }
        return input;
    }
    public String toString() { return d_name+"+"+d_lit; }
}
