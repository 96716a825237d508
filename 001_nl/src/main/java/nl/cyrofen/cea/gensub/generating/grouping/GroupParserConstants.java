/*
 * Token kinds for the group file grammar, together with their display forms. tokenImage is indexed
 * by kind, so tokenImage[LBRACE] is the quoted "{". Kinds 4-6 have no name, and entries 18 and 19
 * ("[" and "]") have no constant.
 */
package nl.cyrofen.cea.gensub.generating.grouping;

public interface GroupParserConstants {
  int     EOF = 0;
  int     FUNCTION = 7;
  int     LBRACE = 8;
  int     RBRACE = 9;
  int     EQUAL = 10;
  int     GROUPSECTION = 11;
  int     ASPECTSECTION = 12;
  int     IDENTIFIER = 13;
  int     LETTER = 14;
  int     DIGIT = 15;
  int     STRING_LITERAL = 16;
  int     NEW_LINE = 17;

  /**
   * The only lexical state.
   */
  int     DEFAULT = 0;

  /**
   * Used to render tokens in messages; its order must match the kind numbers above.
   */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\r\"",
    "<token of kind 4>",
    "<token of kind 5>",
    "<token of kind 6>",
    "<FUNCTION>",
    "\"{\"",
    "\"}\"",
    "\"=\"",
    "<GROUPSECTION>",
    "<ASPECTSECTION>",
    "<IDENTIFIER>",
    "<LETTER>",
    "<DIGIT>",
    "<STRING_LITERAL>",
    "\"\\n\"",
    "\"[\"",
    "\"]\"",
  };

}
