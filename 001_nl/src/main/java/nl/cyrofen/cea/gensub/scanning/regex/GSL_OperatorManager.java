/*
 * Turns the textual operator definitions of a property into GSL_Operator instances. One shared
 * instance loads a name-to-class table from the "RegexOperators" properties a single time.
 * getOperator splits a definition of the form name+arg+"quoted arg" into tokens, looks the name up
 * in that table, creates the class by reflection and hands it the name and arguments. Each failure
 * along the way surfaces as a ScanningInitialisationException, mostly naming the element being
 * built.
 */
package nl.cyrofen.cea.gensub.scanning.regex;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import nl.cyrofen.cea.gensub.scanning.ScanningInitialisationException;
import nl.cyrofen.util.IniProperties;

/**
  * Creates operators from their textual definition; operator names are
  * mapped to implementing classes by the "RegexOperators" properties.
  */
public class GSL_OperatorManager
{
   private static GSL_OperatorManager singleton;
   
   /**
     * Singleton
     */
   public static GSL_OperatorManager singleton() 
   throws ScanningInitialisationException
   {
      // Created on the first call; later calls return the same instance, so the operator table is
      // read only once.
      if (singleton == null)
      {
         singleton = new GSL_OperatorManager
                         ( 
                            "RegexOperators", 
                            "nl.cyrofen.cea.gensub.scanning.regex.GSL_OperatorManager"
                         );
      }
      return singleton;
   } 
   
   
   //------------------------------------------------------------------------
   // Representation
   //------------------------------------------------------------------------
   
   private Properties operators=null;
   
   //-------------------------------------------------------------------------
   // Construction
   //-------------------------------------------------------------------------
   
   private 
GSL_OperatorManager(String type, String classname) 
throws ScanningInitialisationException 
   {
      try
      {
         operators = new IniProperties(type, classname);
      }
      catch (Exception e)
      {
         // Any failure while loading the table is rethrown as a ScanningInitialisationException
         // that carries the original exception's text.
         throw new ScanningInitialisationException( 
                      "failed to create GSL_OperatorManager"
                      +": "+e
                   );
      }      
   }
   
   //-------------------------------------------------------------------------
   // Accessing data 
   //-------------------------------------------------------------------------
   
     public GSL_Operator 
   getOperator(String oper, GSL_Element element) 
   throws ScanningInitialisationException
   {   
      StreamTokenizer st = new StreamTokenizer(new StringReader(oper));
      
      st.slashSlashComments(false);
      st.slashStarComments(false);
      
      st.ordinaryChar('/');
      st.ordinaryChar('+');
      // Digits are cleared here and then made word characters again by the ',' to '~' range below,
      // so an argument such as 40 comes back as the word "40" rather than as a number token.
      st.ordinaryChars('0', '9');
      st.wordChars('!', '*');
      // Both ranges leave '+' out, so it stays an ordinary character and separates the name from
      // each argument, while '/' ends up as a word character.
      st.wordChars(',', '~');
      // A double-quoted span becomes one token whose sval has no quotes, so "a b" yields the
      // argument a b with its space kept.
      st.quoteChar('"');
      st.whitespaceChars(0, 32);
      
      String name = "none";
      List args = new ArrayList();
      
      try
      {
         // Get operator name
         //
         if (st.nextToken() != StreamTokenizer.TT_WORD)
         {
            throw new ScanningInitialisationException( 
                         "internal error"
                         +" in "+element.getName()
                       );
         }
         name = st.sval;
         
         // Get operator arguments
         //
         while (st.nextToken() == '+')
         {
            // Each '+' must be followed by a word or quoted string. For foo+bar+"x y" the name is
            // foo and args are [bar, x y]. Reading stops at the first token that is not '+',
            // including end of input.
            switch (st.nextToken())
            {
            case StreamTokenizer.TT_WORD:
            case '"':
               args.add(st.sval);
               break;
            default:
               throw new ScanningInitialisationException( 
                            "missing parameter"
                            +" in: "+element.getName()
                          );
            }
         }
      }
      catch (IOException ioe)
      {
         throw new ScanningInitialisationException( 
                      "error tokenizing"
                      +" in: "+element.getName()
                    );
      }
      
      String classname = operators.getProperty(name);
      // An absent or empty mapping means no operator class is configured under that name.
      if ((classname == null) || ("".equals(classname)))
      {
         throw new ScanningInitialisationException( 
                      "nonexistent operand"
                      +" in: "+element.getName()
                    );
      }
      
      GSL_Operator o;
      try 
      {
         // This needs an accessible no-argument constructor. A missing class, a failed
         // construction or a class that is not a GSL_Operator are all reported as "nonexistent
         // class".
         o = (GSL_Operator)(Class.forName(classname).newInstance());
      }
      catch (Exception e)
      {
         throw new ScanningInitialisationException
                      ("nonexistent class: "+classname); 
      }
      // Arguments are passed only after construction, and setArguments may still reject them using
      // the element as context.
      o.setArguments(name, args, element);
      return o;
   }
}
