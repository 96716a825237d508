/*
 * Turns a user value into a quoted SQL literal, either as an equality or, when the user typed * or
 * ? wildcards, as a like pattern with an explicit escape character. The user escape character
 * comes from the "wildcards" properties, and each database subclass passes its own quote,
 * comparison, wildcard and escape text. getString swaps matches for numbered placeholder tokens
 * and only later for their final text, so that one replacement's output is never matched by a
 * later rule.
 */
package nl.cyrofen.rdbms;

import nl.cyrofen.util.IniProperties;

class WildString {

	static final String getMagic(int iMagic) {
	    // The number sits between control characters, so each index gives a distinct token that
	    // ordinary input text is unlikely to contain.
	    return new StringBuffer("\001\002").append(iMagic).append("\002\001").toString();
    }

    String d_strDelim = "'";
	String d_strDelEsc = "''";
	String d_strEqual = " = ";	// equality
	String d_strWild = " like ";
	String d_strWildMulti = "%";
	String d_strWildSingle = "_";
	String d_strSqlEscape = "^";
	String d_strUsrEscape = "\\";

	/**
	 * Every other constructor calls this first, so the configured escape character applies to all
	 * subclasses before their syntax fields are set.
	 */
	WildString() {
		IniProperties pWild = new IniProperties("wildcards", this.getClass());
        setUserEscapeCharacter(pWild.getProperty("escape_char"));
	}

	WildString(String strDelim, String strDelimEsc, String strEquality,
			String strWildcards, String strWildMulti, String strWildSingle,
			String strSqlEscape) {
		this();
		d_strDelim = strDelim;
		d_strDelEsc = strDelimEsc;
		d_strEqual = strEquality;
		d_strWild = strWildcards;
		d_strWildMulti = strWildMulti;
		d_strWildSingle = strWildSingle;
	    d_strSqlEscape = strSqlEscape;
	}
    
    void setUserEscapeCharacter(String strUsrEscape) {
        // A missing property keeps the default backslash.
        if(null != strUsrEscape) {
            d_strUsrEscape = strUsrEscape;
        }
    }

    public String getUserEscapeCharacter() {
        return d_strUsrEscape;
    }

    private boolean isMagic(String strValue, String[][] strarrMagic, int iCol) {
		for (int i = 0; i < strarrMagic.length; i++) {
			if(0 <= strValue.indexOf(strarrMagic[i][iCol])) {
				// the string contains a magic string
				return true;
			}
		}
		return false;
	}

	String getString(boolean bFunc, String strIn) {
		String strResult = strIn;
		if (strResult == null) {
            throw new NullPointerException("invalid string literal: " + strIn);
        }
		int iMC = 0; 
		// Each row holds the source text, a unique placeholder and the final SQL text; iMC rises
		// across all three tables, so no two placeholders are equal.
		String[][] strarrLit = new String[][] { // convert to magic strings
                new String[] { d_strUsrEscape + "*",            getMagic(++iMC), "*" },
                new String[] { d_strUsrEscape + "?",            getMagic(++iMC), "?" },
                new String[] { d_strUsrEscape + d_strUsrEscape, getMagic(++iMC), d_strUsrEscape },
                new String[] { d_strDelim,                      getMagic(++iMC), d_strDelEsc } };
        String[][] strarrEsc = new String[][] { // convert to magic strings
                new String[] { d_strSqlEscape, getMagic(++iMC), d_strSqlEscape + d_strSqlEscape },
                new String[] { d_strWildMulti, getMagic(++iMC), d_strSqlEscape + d_strWildMulti },
                new String[] { d_strWildSingle, getMagic(++iMC), d_strSqlEscape + d_strWildSingle } };
        String[][] strarrWild = new String[][] { // convert to magic strings
                new String[] { "*", getMagic(++iMC), d_strWildMulti },
                new String[] { "?", getMagic(++iMC), d_strWildSingle } };
		// User-escaped * and ? become placeholders before wildcard conversion, so "\*" stays a
		// literal star; the SQL pattern characters %, _ and ^ are then hidden so they will be
		// escaped.
		strResult = doMagic(strResult, strarrLit, 0, 1);  // 0-->1
        strResult = doMagic(strResult, strarrEsc, 0, 1);  // 0-->1
        if (bFunc) {
            // only add user wildcard conversion if wildcards are allowed
            strResult = doMagic(strResult, strarrWild, 0, 1);  // 0-->1
        }
        // A like is used only when a * or ? placeholder survived, e.g. "a*b" gives " like 'a%b'
        // escape '^'".
        if (isMagic(strResult, strarrWild, 1) && bFunc) {  // use like with wildcards
            strResult = doMagic(strResult, strarrLit, 1, 2);   // 1-->2
            strResult = doMagic(strResult, strarrEsc, 1, 2);   // 1-->2
            strResult = doMagic(strResult, strarrWild, 1, 2);  // 1-->2
            return ""
                        + d_strWild + d_strDelim
                        + strResult + d_strDelim
                        + " escape " + d_strDelim + d_strSqlEscape + d_strDelim;
        }
        // default: no wildcards found, handle as equality
		strResult = strIn;
		strResult = doMagic(strResult, strarrLit, 0, 1);  // 0-->1 
        strResult = doMagic(strResult, strarrLit, 1, 2);  // 1-->2
        return ""
                    + (bFunc ? d_strEqual : "") + d_strDelim
                    + strResult + d_strDelim;
    }

	private String doMagic(String strIn, String[][] strarrMagic, int iCol1,
			int iCol2) {
		String strOut = strIn;
		for (int i = 0; i < strarrMagic.length; i++) {
			strOut = replaceString(strOut, strarrMagic[i][iCol1],
					strarrMagic[i][iCol2]);
		}
	    return strOut;
    }

	static String replaceString(String strIn, String strOrg, String strNew) {
	
		String strResult = strIn;
		int iFirst = 0;
	
		// Each pass rescans from the start of the whole string after a replacement, until the
		// search text is gone.
		while (iFirst >= 0) {
			iFirst = strResult.indexOf(strOrg);
			if (iFirst >= 0) {
				// found string to be replaced
				String strBefore = strResult.substring(0, iFirst);
				String strAfter = strResult.substring(iFirst + strOrg.length(),
					strResult.length());
				strResult = strBefore + strNew + strAfter;
			}
		}
		return strResult;
	
	}
    
    static class Oracle extends WildString {
		Oracle() {
			super("'", "''", " = ", " like ", "%", "_", "^");
        }
    }
    
    static class Db2 extends WildString {
		Db2() {
			super("'", "''", " = ", " like ", "%", "_", "^");
        }
    }

	static class Sybase extends WildString {
			Sybase() {
				super("'", "''", " = ", " like ", "%", "_", "^");
	    }
	}

}
