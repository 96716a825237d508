package nl.cyrofen.cea.gensub.scanning.regex;

import java.util.List;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.scanning.ScanningException;
import nl.cyrofen.cea.gensub.scanning.ScanningInitialisationException;
import nl.cyrofen.cea.gensub.scanning.Source;

/**
  * Class performs the operations on matched elements and returns some value
  * to allow chaining of this functors.
  */
interface GSL_Operator 
{
   /**
     * Specify quoted arguments
     */
   void setArguments
   (
      String  name, 
      List    arguments,
      GSL_Element etal         /** used as context for possible exceptions only */
   )
   throws ScanningInitialisationException;
   
   /**
     * Apply the operator to the log data. The expressions of the operator
     * are evaluated using the specified {line} content. The operation and
     * the optional previous result determine the return value.
     * 
     * @param line     Scanned line
     * @param pe       Platformevent to fill
     * @param previous Return-value of previous functor in chain
     * @return         Operation-dependent value
     */
   Object eval
   (
      Source     log,
      Object     line,
      PlatformEvent pe,
      Object     previous
   )
   throws ScanningException; 
}
