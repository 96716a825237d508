package fi.elvimex.sms;

/**
 * Stand-in for fi.elvimex.sms.SmsMsgOutgoing (the GSM modem library): an outgoing message, whose
 * toString() is its SMS-SUBMIT TPDU in hex (GSM 03.40, without the SMSC part that the caller puts
 * in front): first octet 01 (SMS-SUBMIT, no validity period), message reference 00, the
 * destination as an international number (type 91, digits as swapped semi-octets), protocol 00,
 * coding 00 (GSM 7-bit default alphabet), the length in septets and the packed text. A character
 * outside the GSM alphabet is sent as '?'.
 */
public class SmsMsgOutgoing {
    /** the GSM 03.38 default alphabet, in code order */
    private static final String GSM = "@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\n\u00d8\u00f8\r\u00c5\u00e5"
            + "\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u001b\u00c6\u00e6\u00df\u00c9"
            + " !\"#\u00a4%&'()*+,-./0123456789:;<=>?"
            + "\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7"
            + "\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0";

    private final String d_number;
    private final String d_text;

    public SmsMsgOutgoing(String number, String text) {
        d_number = number;
        d_text = text;
    }

    public String toString() {
        StringBuffer pdu = new StringBuffer("0100");
        hex(pdu, d_number.length());
        pdu.append("91");
        String digits = d_number.length() % 2 == 0 ? d_number : d_number + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.append(digits.charAt(i + 1)).append(digits.charAt(i));
        }
        pdu.append("0000");
        hex(pdu, d_text.length());
        int bits = 0;
        int acc = 0;
        for (int i = 0; i < d_text.length(); i++) {
            int septet = GSM.indexOf(d_text.charAt(i));
            acc |= (septet < 0 ? '?' : septet) << bits;
            bits += 7;
            while (bits >= 8) {
                hex(pdu, acc & 0xFF);
                acc >>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) {
            hex(pdu, acc);
        }
        return pdu.toString();
    }

    private static void hex(StringBuffer sb, int octet) {
        sb.append(Character.forDigit(octet >> 4, 16)).append(Character.forDigit(octet & 0xF, 16));
    }
}
