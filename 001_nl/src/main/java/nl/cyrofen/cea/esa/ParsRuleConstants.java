/*
 * Numbers for the token kinds of the rule-file grammar, plus DEFAULT, the lexical state.
 * tokenImage is indexed by token kind and gives the text used to show a token. Kinds 1 to 4 and
 * the last entry have no named constant.
 */
package nl.cyrofen.cea.esa;

public interface ParsRuleConstants {

  int EOF = 0;
  int INTEGER_LITERAL = 5;
  int STRING_LITERAL = 6;
  int NEW_LINE = 7;
  int LBRACE = 8;
  int RBRACE = 9;
  int ATTENTION_SECTION_HEADER = 10;
  int POLICY_SECTION_HEADER = 11;
  int SIGNIFICANCE_SECTION_HEADER = 12;
  int IN = 13;
  int ID = 14;
  int DESCRIPTION = 15;
  int HIDDEN = 16;
  int SEVERITY = 17;
  int OBJ_GROUP = 18;
  int SRC_GROUP = 19;
  int PLATFORM_GROUP = 20;
  int ORIGIN_GROUP = 21;
  int TARGET_GROUP = 22;
  int EVENT_GROUP = 23;
  int PERIOD_GROUP = 24;

  int DEFAULT = 0;

  /**
   * Indexed by token kind, so entry 8 is "{" and entry 10 is the attention section header.
   */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\r\"",
    "<token of kind 4>",
    "<INTEGER_LITERAL>",
    "<STRING_LITERAL>",
    "\"\\n\"",
    "\"{\"",
    "\"}\"",
    "\"[Audit Attention]\"",
    "\"[Audit Policy]\"",
    "<SIGNIFICANCE_SECTION_HEADER>",
    "\"in\"",
    "\"id\"",
    "\"description\"",
    "\"hidden\"",
    "\"severity\"",
    "\"obj_group\"",
    "\"src_group\"",
    "\"platform_group\"",
    "\"origin_group\"",
    "\"target_group\"",
    "\"event_group\"",
    "\"period_group\"",
    "\"=\"",
  };

}
