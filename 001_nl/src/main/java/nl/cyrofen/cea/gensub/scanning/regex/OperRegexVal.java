package nl.cyrofen.cea.gensub.scanning.regex;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.scanning.ScanningInitialisationException;
import nl.cyrofen.cea.gensub.scanning.Source;

/**
 * GSL operator that performs a regular expression or string replacement on a value
 * GSL parameterlist contains:
 * 1.  name of the event property holding the regular expression
 * 2.  index : integer index of the subpattern to take; when it is not an integer,
 *     the matched areas are replaced by this expression
 * 3.  default value in case of no match
 */

public class OperRegexVal implements GSL_Operator
{
  /**
   * Reassigned on every eval and then published through globalRegex, so the last evaluated
   * instance decides what regex() returns.
   */
  Matcher regex;
  int index = -1;
  int argumentsNumber;
  String defaultValue;
  String replaceValue = null;
  /**
   * Shared by all instances of a thread, as in OperRegex; it holds the matcher of the most recent
   * successful setup, and find() has advanced its state.
   */
  static ThreadLocal globalRegex = new ThreadLocal();
   String variableName = null;

  /** returns the global regex mapping of parenthesized groups of the previous match operation */
  public static Matcher regex()
  {
    return (Matcher) globalRegex.get();
  }
  /** clears the global regex */
  public static void clear()
  {
    globalRegex.set(null);
  }

  /**
   * Constructor.
   */
  protected OperRegexVal()
  {
  }

  /**
   * Sets arguments pattern and index.
   */
  public void setArguments(String opername, java.util.List arguments, GSL_Element parent)
  {
    //Instantiate parameter variables
    // of format
    //    patternVariableName
    // or
     //    patternVariableName, indexPlusReplaceValue
    // or
    //    patternVariableName, indexPlusReplaceValue, defaultvalue
    //
    argumentsNumber = arguments.size();
    if (argumentsNumber == 0 || argumentsNumber > 3)
      throw new ScanningInitialisationException("expected 1 to 3 arguments, found " + arguments);

    // Always true after the check above; the first argument is mandatory.
    if (argumentsNumber > 0)
    {
      variableName = (String) arguments.get(0);
    }

    if (argumentsNumber > 1)
    {
      try
      {
        String arg2 = (String) arguments.get(1);
        // A numeric second argument selects a group; anything else is taken as replacement text
        // with group 1 as index.
        index = Integer.parseInt(arg2);
      }
      catch (NumberFormatException e)
      {
        replaceValue = (String) arguments.get(1);
        index = 1;
      }
    }

    if (argumentsNumber == 3)
    {
      defaultValue = (String) arguments.get(2);
    }
  }
  /**
   * Applies regular expression to input and returns result.
   */
  public Object eval(Source log, Object line, PlatformEvent pe, Object input)
  {
    Object result = null;
    if (input != null)
    {
      String pattern = "";
      // The pattern is read from the event on every call, so it is compiled anew per evaluation
      // and may differ between events.
      Object obj = pe.getProperty(variableName);
      if (obj == null)
      {
        throw new ScanningInitialisationException("variable '" + variableName + "' is not defined");
      }
      pattern = (String) obj;
      try
      {
        regex = Pattern.compile(pattern).matcher(String.valueOf(input));
        if (replaceValue != null)
        {
          String replacementpattern = replaceValue;
          // Replacement mode returns at once, so globalRegex is not updated and the default value
          // is never used.
          result = regex.replaceAll(replacementpattern);
          return result;
        }
        else
        {
          // With one argument the first group is used when the pattern has groups, otherwise the
          // whole match (index 0).
          if (argumentsNumber == 1)
            index = (regex.groupCount() > 0) ? 1 : 0;
          else if (index < 0 || index > regex.groupCount())
            throw new ScanningInitialisationException("argument '" + index + "' out of range");
        }
        // Published before find(), so callers see this matcher even when nothing matched.
        globalRegex.set(regex);
        if (regex.find())
        {
          result = (index != 0) ? regex.group(index) : regex.group();
          return result;
        }
      }
      catch (PatternSyntaxException pse)
      {
        throw new ScanningInitialisationException("not a valid regular expression: " + pattern, pse);
      }
    }
    else
    {
      // A null input resets the shared matcher so later readers do not see a stale match.
      clear();
    }

    // Without a default, an unmatched input is passed through unchanged.
    result = (defaultValue == null) ? input : defaultValue;
    return result;
  }

}
