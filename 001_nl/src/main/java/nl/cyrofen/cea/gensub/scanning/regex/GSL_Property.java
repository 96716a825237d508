/*
 * Holds one named property of a scanning element as an ordered chain of operators built from the
 * values of an ini line. eval runs that chain over a scanned line, feeding each operator the
 * result of the one before, and the last result is the property's value.
 */
package nl.cyrofen.cea.gensub.scanning.regex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.scanning.ScanningException;
import nl.cyrofen.cea.gensub.scanning.ScanningInitialisationException;
import nl.cyrofen.cea.gensub.scanning.Source;
import nl.cyrofen.util.inifile.IniLine;

public class GSL_Property
{
   String name;
   List opers;

   public 
GSL_Property(String n)
   {
      name = new String(n);
      opers = new ArrayList();
   }

   public
GSL_Property(IniLine line, GSL_Element element, ScanningInitializationExceptionCollector siec)
throws ScanningInitialisationException
   {
      // Property name and an empty list of operators
      //
      this(line.name());

      // Add the operators on the right hand side, each
      // time one element ina all list of arguments
      //
      Iterator i = line.values();
      while (i.hasNext())
      {
         String value = (String)i.next();
         try
         {
            addOperator(GSL_OperatorManager.singleton().getOperator(value, element));
         }
         catch (ScanningInitialisationException sie)
         {
            // The wrapped error adds the ini line number and the offending value. With a collector
            // it is stored and the remaining values are still turned into operators. Without one,
            // the original exception is rethrown, so the first bad value ends construction.
            ScanningInitialisationException _sie = 
               new ScanningInitialisationException
               (
                  "line "
                  +line.lineno()
             +", "+sie.getMessage()
             +" ("+value+")"
               );
            if (siec != null) 
            {
               siec.collect(_sie);
            }
            else
            {
               throw sie;
            }
         }

      }
   }

   public String getName()
   {
      return name;
   }

   public
void addOperator( GSL_Operator ro)
   {
      opers.add(ro);
   }

   public
String toString()
   {
      // Produces name=op1,op2 from each operator's own toString.
      String response = name+"=";

      Iterator i = opers.iterator();
      while (i.hasNext())
      {
         GSL_Operator oper = (GSL_Operator)i.next();
         response += oper.toString();
         if (i.hasNext())
         {
            response += ",";
         }
      }

      return response;
   }
        
   public Object eval(Source log, Object line, PlatformEvent pe)
   throws ScanningException
   {
      // The first operator receives null as its previous value, and a property with no operators
      // evaluates to null.
      Object result =  null;
      for(int i = 0; i < opers.size(); i++)
      {
         GSL_Operator operator = (GSL_Operator)opers.get(i);
         result = operator.eval(log, line, pe, result);
      }
      return result;
   }
}
