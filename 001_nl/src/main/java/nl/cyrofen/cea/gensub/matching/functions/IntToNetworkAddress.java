/*
 * Formats a numeric address as IPX or IP text, selected by a type name. A static table maps each
 * name in NETWORKTYPENAMES to its array index, and run switches on that index. The address is
 * first turned into a byte array, then padded or cut to the width the chosen format needs.
 */
package nl.cyrofen.cea.gensub.matching.functions;

import java.math.BigInteger;
import java.util.Hashtable;

import nl.cyrofen.cea.gensub.matching.interpreter.Incarnation;
import nl.cyrofen.cea.gensub.matching.interpreter.Interpreter;
import nl.cyrofen.cea.gensub.matching.interpreter.InterpreterFunction;
import nl.cyrofen.cea.gensub.matching.syntax.SyntaxFunction;
import nl.cyrofen.util.ByteUtils;

/**
 * Return the (dotted) integer value of the first parameter.
 */
public class IntToNetworkAddress
  extends FunctionBase
  implements InterpreterFunction, SyntaxFunction {

    /**
     * Maps each type name to its position in NETWORKTYPENAMES, so the switch cases 0 and 1 depend
     * on the order of that array.
     */
    static Hashtable networktypes = new Hashtable();
    final static String NETWORKTYPENAMES[] = {
        "IPX", "IP"
    };

    static {
        for (int i = 0; i < NETWORKTYPENAMES.length; i++)
            networktypes.put(NETWORKTYPENAMES[i], new Integer(i));
    }

    public boolean checkParameterCount(int count) {
        return count == 2;
    }
    
    public Object run(Interpreter.Stack datastack, int parametercount,
						Incarnation incarnation, Interpreter visitor) {
        // The type name is on top of the stack and the address sits below it. The name is trimmed
        // before lookup, but the lookup stays case-sensitive.
        String networktypename = ((String)datastack.pop()).trim();
        Object addressobject = datastack.pop();
        // A String address is read as a decimal number through BigInteger, so "167837953" becomes
        // a number before it is turned into bytes.
        if (addressobject instanceof String)
            addressobject = new BigInteger((String)addressobject);
        byte[] address = ByteUtils.asByteArray(addressobject);
        String result = "";
        // Any other type name skips formatting and returns the name, a colon and the byte array
        // object.
        if (networktypes.containsKey(networktypename)) {
            switch (asInt(networktypes.get(networktypename))) {
                case 0 : { // IPX
                    int size = address.length;
                    // four network bytes, a colon, then six node bytes, all as hex
                    int k = 10 - size;
                    // k is the count of leading zero bytes, capped at 4 for the network part. A
                    // 6-byte address gives k=4, so the network part is "00000000" and the node
                    // part takes all six bytes.
                    if (k > 4)
                        k = 4;
                    int l = 0;
                    while (l < k) {
                        result = result+"00";
                        l++;
                    }
                    while (l < 4) {
                        result = result+ByteUtils.hexbyte(address[l-k]);
                        l++;
                    }
                    result = result+":";
                    // k is computed again without the cap, so an 8-byte address (k=2) gives "0000"
                    // plus bytes 0–1, then bytes 2–7 after the colon. With more than 10 bytes k is
                    // negative and only the last 10 bytes are used.
                    k = 10 - size;
                    while (l < k) {
                        result = result+"00";
                        l++;
                    }
                    while (l < 10) {
                        result = result+ByteUtils.hexbyte(address[l-k]);
                        l++;
                    }
                    break;
                }
                case 1 : { // IP
                    int size = address.length;
                    int k = 4 - size;
                    int l = 0;
                    while (l < k) {
                        result = result+"0";
                        if (l < 3)
                            result = result+".";
                        l++;
                    }
                    while (l < 4) {
                        // The mask turns a signed byte such as -1 into 255.
                        result = result+Integer.toString(address[l-k]&0xff);
                        if (l < 3)
                            result = result+".";
                        l++;
                    }
                    break;
                }
                default : {}
            }
            return result;
        } else {
            return networktypename+":"+address;
        }
    }

}
