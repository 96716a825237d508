/*
 * Converts a value between text, integer, hex, Base64 and raw byte forms through an intermediate
 * byte array. setArguments parses two specifiers such as "%4I" into an input letter, an output
 * letter and an optional byte width. eval then calls convertToBuffer to fill buffer from the
 * input, and convertFromBuffer to render that buffer in the output form. The buffer and the width
 * are instance fields shared by those two steps, and any failure makes eval return the input
 * unchanged.
 */
package nl.cyrofen.cea.gensub.scanning.regex;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.scanning.ScanningInitialisationException;
import nl.cyrofen.cea.gensub.scanning.Source;
import nl.cyrofen.util.Base64;

public class OperConvert implements GSL_Operator {
	
	private char outputFormat;
	private char inputFormat;
	private byte buffer[];
	
	private static final String STR_SPEC_SYMBOLS = "\r\n\0";
	private static final String STR_DEFAULT_ENCODING = "US-ASCII";
	private static final String STR_UTF_8_ENCODING = "UTF-8";
	
	/**
	 * Byte width for integer output. A digit count in a specifier sets it, and inputInt raises it
	 * when a number needs more bytes; the raised value stays for later evaluations.
	 */
	private int bytelen = 4;
	
	protected OperConvert() {
	}
	
	public void setArguments(String name, List args, GSL_Element element) throws ScanningInitialisationException {

        try {
        	if (args.size() < 2) throw new ScanningInitialisationException("illegal reference argument:" + args);
        	final String format = "AUIiEBLH";
        	inputFormat  = getFormatName((String) args.get(0));
        	// A digit count in the output specifier overrides one in the input specifier.
        	outputFormat = getFormatName((String) args.get(1));
        	// A specifier that does not match the pattern yields NUL, which is not in the list, so
        	// it is rejected here.
        	if (format.indexOf(inputFormat) == -1 ) throw new ScanningInitialisationException("Unknown input format - " + args.get(0));
        	if (format.indexOf(outputFormat) == -1 ) throw new ScanningInitialisationException("Unknown output format - " + args.get(1));
        } catch (ClassCastException cce) {
            throw new ScanningInitialisationException("illegal reference argument" + args);
        }
	}
	
	public Object eval(Source log, Object line, PlatformEvent pe, Object input) {

		try {
			if (input == null) return null;
			convertToBuffer(input);
			return convertFromBuffer();
		} catch (Exception e) {
			System.out.println(e);
			return input;
		}
	}
	
	private void convertToBuffer (Object input) throws Exception {
		 
		switch (inputFormat) {
			case 'A':
				inputString(input.toString(), STR_DEFAULT_ENCODING);
				break;
			case 'I':
			case 'i':
				inputInt(input.toString());
				break;
			case 'B':
				inputByteArray(input);
				break;
			case 'L':
				inputByteArray(input);
				// L bytes are reversed on the way in and again on the way out, so L and B differ
				// only in byte order.
				convertEndian();
				break;
			case 'U':
				inputString(input.toString(), STR_UTF_8_ENCODING);
				break;
			case 'H':
				inputHex(input.toString());
				break;
			case 'E':
				// ISO-8859-1 maps each character up to U+00FF to one byte of the same value.
				buffer = Base64.decode(input.toString()).getBytes("ISO-8859-1");
				break;
			default:
				buffer = null;
				System.out.println("Unknown input format - " + inputFormat);
		}
		if (null == buffer ) throw new Exception ("can't convert input to buffer");
	}
	
	private Object convertFromBuffer () throws Exception {

		switch (outputFormat) {
			case 'A':
				return outputString(STR_DEFAULT_ENCODING);
			case 'I':
				return outputInt();
			case 'i':							
				return outputUnsignedInt();
			case 'L':
				convertEndian();
				return buffer;
			case 'B':
				return buffer;
			case 'U':
				return outputString(STR_UTF_8_ENCODING);
			case 'H':
				return outputHex();
			case 'E':
				return Base64.encode(new String(buffer, "ISO-8859-1"));
			default:
				System.out.println("Unknown output format - " + outputFormat);
		}
		return "";
	}
	  
	private void convertEndian () {
			
		int len = buffer.length;
		byte btemp;
		
		// Swaps bytes from both ends inward, and an odd length leaves the middle byte in place, so
		// {1,2,3} becomes {3,2,1}.
		for (int i = 0; i < len/2; i++) {
			btemp = buffer[i];
			buffer[i] = buffer[len-i-1];
			buffer[len-i-1] = btemp;
		}
	}
	
	public char getFormatName (String strFormat) {
		
		try {
			// "%8i" sets bytelen to 8 and returns 'i'; a specifier without the percent sign does
			// not match.
			Pattern regexp = Pattern.compile("^%(\\d*)(\\w)");
			Matcher matchSpec = regexp.matcher(strFormat);
			String bytelenstring;
			if (! matchSpec.find()) return '\0';
			bytelenstring = matchSpec.group(1);
			if (! bytelenstring.equals("")) bytelen = Integer.parseInt(bytelenstring);
			return matchSpec.group(2).charAt(0);
			
		} catch (Exception e) {
			return '\0';
		}
	}
	
	public void inputString(String input, String charsetName) {
		
		try {
			String codedInput = "";
			// Using the special symbols as delimiters and joining the tokens removes them, so
			// "ab\r\ncd" becomes "abcd".
			StringTokenizer strtok = new StringTokenizer(input, STR_SPEC_SYMBOLS);
			while (strtok.hasMoreTokens()) {
				codedInput += strtok.nextToken();
			}			
			buffer = codedInput.getBytes(charsetName);
			
		} catch (UnsupportedEncodingException e) {
			buffer = null;
		}
	}
	
	public String outputString(String charsetName) {
		
		String input = "";
		
		try {
			String output = "";
			input = new String(buffer, charsetName);
			int iStart = 0;
			int i;
			// Text between symbols is appended and each symbol is skipped; a NUL also stops the
			// scan, so "ab\ncd\0ef" yields "abcd".
			for (i = 0; i < input.length(); i++) {
				if (STR_SPEC_SYMBOLS.indexOf(input.charAt(i)) != -1) {
					if (iStart != i ) {
						output += (new String(input.substring(iStart, i)));
					}
					iStart = i +1;
					if (input.charAt(i) == 0) break;
				}
			}
			if (iStart < i) {
				output += (new String(input.substring(iStart, i)));
			}
			return output;
			
		} catch (UnsupportedEncodingException e) {
			return "";
		}		
	}
	
	public void inputInt(String input) {
		
		try {
			// toByteArray gives the minimal big-endian two's complement form, so 4294967295
			// becomes 00 FF FF FF FF.
			buffer = new BigInteger(input).toByteArray();
			if ((buffer.length - 1) > bytelen) bytelen = (buffer.length - 1);
		} catch (NumberFormatException e) {
			buffer = null;
		}
	}
	
	public void inputByteArray(Object input) {
		
		try {
			byte tmpbuffer[];
			tmpbuffer = (byte[]) input;
			// Cloning keeps the in-place reversal done for L input off the caller's array.
			buffer = tmpbuffer.clone();
		} catch (ClassCastException cce) {
			buffer = null;
		}
	}

	public String outputInt() {
			
		byte tmp[];

		// A leading zero byte is dropped and the rest is right-aligned in at least bytelen bytes,
		// so the value is reread as signed. With bytelen 4, 00 FF FF FF FF gives FF FF FF FF,
		// which is -1.
		if (buffer[0] == 0) {
			tmp = new byte[(buffer.length > bytelen) ? (buffer.length - 1) : bytelen];
			System.arraycopy(buffer, 1, tmp, tmp.length - (buffer.length - 1), buffer.length - 1);
		}
		else
			tmp = buffer;
		// Leading zero bytes are turned into 0xFF, sign-extending a negative value.
		for (int i = 0; i < tmp.length && buffer[0] < 0; i++) {
			if (tmp[i] != 0) break;
			tmp[i] = (byte)255;
		}
				
		return new BigInteger(tmp).toString();
	}
	
	
	public String outputUnsignedInt() {
		
		byte tmp[];

		if (buffer[0] != 0) {
			// A set first byte gets a zero byte in front, padded to at least bytelen + 1 bytes. So
			// "-1" (FF) becomes 00 00 00 00 FF, and the loop below fills it to 00 FF FF FF FF,
			// which is 4294967295.
			tmp = new byte[(buffer.length > bytelen) ? (buffer.length + 1) : bytelen + 1];
			System.arraycopy(buffer, 0, tmp, tmp.length - buffer.length, buffer.length);
		}
		else
			tmp = buffer;
		// Index 0 is skipped so the sign byte stays clear; only a negative value is sign-extended.
		for (int i = 1; i < tmp.length && buffer[0] < 0; i++) {
			if (tmp[i] != 0) break;
			tmp[i] = (byte)255;
		}
		
		return new BigInteger(tmp).toString();
	}
	
	public void inputHex(String input) {
		
		final int inputLength = input.length();
		
		buffer = new byte[inputLength/2];
		// Each digit pair becomes one byte, so "0aFF" gives 0A FF; an odd last digit is ignored,
		// and a non-hex pair throws.
		for (int i = 0; i < inputLength-1; i = i + 2) {
			buffer[i/2] = (byte) Integer.parseInt(input.substring(i,i+2), 16);
		}		
	}
	
	public String outputHex() {
		
		String strResult = "";
		final int bufferSize = buffer.length; 
		
		for (int i = 0;  i < bufferSize; i++) {
			// two hex digits per byte
			strResult += Integer.toHexString((buffer[i] & 0xFF) | 0x100).substring(1).toUpperCase();
		}
		return strResult;
	}
	
}
