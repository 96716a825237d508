/*
 * Token kinds and display images for the contract parser. Each int constant is the index of its
 * token's image in tokenImage, so tokenImage[STARTTIME] is the quoted "starttime". Indices 1 to 3
 * have no named constant and hold the blank, tab and carriage-return images.
 */
package nl.cyrofen.cea.mainmapper;

public interface ContractParserConstants {

  int EOF = 0;
  int TIME_LITERAL = 4;
  int YEAR = 5;
  int MONTH = 6;
  int DAY = 7;
  int HOUR = 8;
  int MINUTES = 9;
  int SECONDS = 10;
  int TIME_OFFSET = 11;
  int YEAR2 = 12;
  int MONTH2 = 13;
  int DAY2 = 14;
  int HOUR2 = 15;
  int MINUTES2 = 16;
  int SECONDS2 = 17;
  int COLON = 18;
  int STARTTIME = 19;
  int ENDTIME = 20;
  int LOADTIME = 21;
  int PLUSDIR = 22;
  int MINDIR = 23;
  int NEVER = 24;
  int NOW = 25;
  int IDENTIFIER = 26;
  int PATH_LITERAL = 27;
  int NEW_LINE = 28;

  /**
   * DEFAULT stands apart from the token kinds above and shares the value 0 with EOF.
   */
  int DEFAULT = 0;

  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\r\"",
    "<TIME_LITERAL>",
    "<YEAR>",
    "<MONTH>",
    "<DAY>",
    "<HOUR>",
    "<MINUTES>",
    "<SECONDS>",
    "<TIME_OFFSET>",
    "<YEAR2>",
    "<MONTH2>",
    "<DAY2>",
    "<HOUR2>",
    "<MINUTES2>",
    "<SECONDS2>",
    "\":\"",
    "\"starttime\"",
    "\"endtime\"",
    "\"loadtime\"",
    "\"+directory\"",
    "\"-directory\"",
    "\"never\"",
    "\"now\"",
    "<IDENTIFIER>",
    "<PATH_LITERAL>",
    "\"\\n\"",
  };

}
