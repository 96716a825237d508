package nl.cyrofen.cea.gensub.scanning.regex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.scanning.LogSource;
import nl.cyrofen.cea.gensub.scanning.ScanningException;
import nl.cyrofen.cea.gensub.scanning.ScanningNoMatchFoundException;
import nl.cyrofen.cea.logging.LogSink;
import nl.cyrofen.cea.logging.SimpleLogger;
import nl.cyrofen.util.ByteUtils;

/**
  * Hierarchy:
  * <pre>
  *    GSL_Node.java
  *      extends GSL_Element
  *
  *    GSL_Item.java
  *      extends GSL_Element
  * </pre>
  *
  */
abstract public class GSL_Element
{
   // the(!) empty list
   //
   static final List EMPTY = new ArrayList();

   //-------------------------------------------------------------------------
   // References
   //-------------------------------------------------------------------------

   List d_elements = new ArrayList();    /* Child nodes or items of this node */
   final String d_name;             /* Name of this [node] or [item] element */
   List d_properties = new ArrayList();            /* (P)roperties per element */
   LogSource d_source = null;                 /* Source for log-line scanning */
   LogSink d_log = new SimpleLogger(System.out);    /* Destination for output */

   /**
    * Free slot for the scanner to keep per-element data; toString(String) appends it to the
    * header of a named element other than "root" when it is set.
    */
   private Object d_state = null;

   /**
     * The "floating" property process two siblings of the matching item/node
     * to the elder right. This makes othr (less inclusive) items/nodes match
     * first in following applications.
     */
   boolean d_floating = false;

   //-------------------------------------------------------------------------
   //-- Structural modification
   //-------------------------------------------------------------------------

   /**
     * Mark this element as floating
     */
   void setFloating()
   {
      d_floating = true;
   }

   /**
     * Specify state
     */
   void setState(Object state)
   {
      d_state = state;
   }

   /**
     * Return state or null (if not set)
     */
   Object getState()
   {
      return d_state;
   }

   //-------------------------------------------------------------------------
   //-- Accessing children
   //-------------------------------------------------------------------------

   /**
     * Set debug mode for this element and all its descendants
     */
   private boolean d_debugmode = false;
   /**
    * Propagates recursively through d_elements, so calling it on the root switches debug output
    * for the whole tree; items have no children and stop the recursion.
    */
   public void setDebugMode(boolean mode)
   {
      d_debugmode = mode;

      Iterator elements = d_elements.iterator();
      while (elements.hasNext())
      {
         GSL_Element element = (GSL_Element)elements.next();
         element.setDebugMode(mode);
      }
   }

   abstract public String toString();

   //-------------------------------------------------------------------------
   //-- Before accessing structural data one can check whether it actually IS
   //-- the structural data
   //-------------------------------------------------------------------------

   public abstract boolean getAllowsChildren();

   //-------------------------------------------------------------------------
   //-- Accessing properties
   //-------------------------------------------------------------------------

   /**
     * Add a property to this element
     */
   public void addProperty(GSL_Property prop)
   {
      d_properties.add(prop);
   }

   //-------------------------------------------------------------------------
   //-- Accessing general data
   //-------------------------------------------------------------------------

   /**
     * Return the name of the LogScanNode
     */
   public String getName()
   {
      return d_name;
   }

   //-------------------------------------------------------------------------
   /**
     * Construct LogScanNode having a name, having an empty properties-list and
     * having an empty children list.
     */
   protected GSL_Element(String name)
   {
      d_name       = name;
      // Replaces the list made by the field initializer, so properties added before construction
      // finishes are not possible anyway; d_elements keeps its initializer list.
      d_properties = new ArrayList();
      d_state      = null;
   }

   //-------------------------------------------------------------------------
   /**
     * Specify logsink
     */
   protected GSL_Element logSink(LogSink log)
   {
      d_log = log;
      return this;
   }

   /**
     * Process 'd_properties', evaluating the given syntax pieces and fill
     * the receptacle 'pe' with the resulting values.
     *
     * Faulty entities are logged and set to null.
     */
   protected void evaluateProperties
   (
      LogSource log,
      Object    line,
      PlatformEvent pe
   )
   throws ScanningException
   {
      // Properties are evaluated in insertion order, and each result is stored before the next
      // runs, so a later property may see an earlier one in 'pe'.
      if (d_properties.size() > 0)
      {
         // This node contains properties, evaluate 'm
         //
         Iterator i = d_properties.iterator();
         while (i.hasNext())
         {
            GSL_Property prop = (GSL_Property)i.next();
            String     name = prop.getName();

            Object value = null;
            try
            {
               // Evaluate property
               //
               value = prop.eval(log, line, pe);
            }
            catch (Exception e)
            {
               // A failing property is logged and recorded as null rather than aborting the match,
               // so one bad expression never stops the other properties.
               d_log.printStackTrace(e);
               d_log.warning("Unexpected exception processing ["+
                               d_name+"] "+name);
            }

            // Set value to property
            //
            pe.setProperty(name, value);

            if (d_debugmode)
            {
               // byte[] values are shown as hex because their default toString only shows the
               // array identity.
               Object value_text = value instanceof byte[]
                                 ? ByteUtils.hexString(value)
                                 : value;
               String type = value != null
                           ? value.getClass().toString()
                           : "null";

               if (value instanceof String)
               type += " len="+String.valueOf(value).length();


               d_log.message("["+d_name+"] "+name+
                           ":=<"+value_text+">"+
                           " ("+
                           type+
                           ")");
            }
         }
      }
      else
      {
         // This node contains nu properties
         //
         if (d_debugmode) d_log.message("["+d_name+"] (no actions)");
      }
   }

   /**
     * Promote sibling 'd_elements[i]' one item higher in line
     */
   public void promoteChild(int index)
   {
      // Index 0 has no elder sibling and out-of-range indices are ignored. The swap only happens
      // when both neighbours are floating, so non-floating children keep their configured order; a
      // floating child moves at most one place per match.
      if (index > 0 && index < d_elements.size())
      {
         GSL_Element child   = (GSL_Element)d_elements.get(index-1);
         GSL_Element promotee = (GSL_Element)d_elements.get(index);

         if (child.d_floating && promotee.d_floating)
         {
            d_elements.set(index-1, promotee);
            d_elements.set(index  , child);
         }
      }
   }

   /**
     * Match 'logline' against this element; on a match the properties of
     * this item or node are evaluated into 'pe' and the children are tried
     * in order.
     *
     * @return -1   this element does not match
     * @return 0    item matched
     * @return 1    childless node matched (record filtered)
     * @return 2    node matched, but none of its children (record dropped)
     * otherwise the result of the first matching child
     */
   public int match
   (
      LogSource log,
      Object    logline,
      PlatformEvent pe
   )
   throws ScanningNoMatchFoundException
   {
      // Try match this node with the given logrecord
      //
      GSL_Scanner scanner = (GSL_Scanner)log.getScanner();
      // -1 tells the parent to try its next child; nothing is evaluated into 'pe' for a
      // non-matching element.
      if (scanner.match(this, logline, pe) == false) return -1;

scanner.clearLine();

      // Exit with 'leaf'
      //
      evaluateProperties(log, logline, pe);
      // Properties are evaluated before the leaf check, so items and nodes alike fill 'pe' on a
      // match, and a node's properties are set even if all its children later fail.
      if (getAllowsChildren() == false) return 0;

      // Exit with 'childless node'
      //
      if (d_elements.size() == 0)
      {
         if (scanner.getShowEachFiltered())
         {
            d_log.message("Log record #"+log.getLineCount()+
                          " is filtered by node \""+d_name+"\""+
                          "\n   line=("+logline+")"+
                          "\n   pe=("+pe+")");
         }
scanner.clearLine();
         return 1;
      }

      // Partial match, check children
      //
      Object newlogline = scanner.getNextLine(this);
      // Children match against the line handed out by the scanner for this node, or against the
      // same line when the scanner supplies none.
      if (newlogline == null) newlogline = logline;
      for (int index = 0;   index < d_elements.size();   index++)
      {
         GSL_Element elem = (GSL_Element)d_elements.get(index);
         int res = elem.match(log, newlogline, pe);

         if (res == -1)
         {
         }
         else
         {
            // The parent reorders its list while returning, but the loop already exited, so
            // iteration is not disturbed. The matched child moves ahead of a floating elder so it
            // is tried first next time.
            promoteChild(index);
            // Any non-negative child result ends the search; later siblings are never tried for
            // this record.
            return res;
         }
      }

      // Failure
      //
      if (scanner.getShowEachDropped())
      {
         d_log.message("Log record #"+log.getLineCount()+
                       " is dropped by node \""+d_name+"\""+
                       "\n   line=("+logline+")"+
                       "\n   pe=("+pe+")");
      }
      // 2 distinguishes "node matched but no child did" from 1 (childless node) and -1 (node did
      // not match).
      return 2;
   }

   public String toString(String type)
   {
      StringBuffer response = new StringBuffer("");

      // An element named "root" (in any case) prints only its children, so the top level adds no
      // header of its own.
      if (d_name.compareToIgnoreCase("root") != 0)
      {
         // Name
         //
         response.append("["+type+": "+d_name);

         // Properties
         //
         if (getState() != null) response.append(getState().toString());
         response.append("]\n");
         Iterator i = d_properties.iterator();
         while (i.hasNext())
         {
            GSL_Property prop = (GSL_Property)i.next();
            response.append(prop.toString() + "\n");
         }
      }

      // Children
      //
      Iterator i = d_elements.iterator();
      while (i.hasNext())
      {
         GSL_Element elem = (GSL_Element)i.next();
         // Each child is preceded by a blank line, and uses its own toString so items and nodes
         // label themselves.
         response.append(" \n" + elem.toString());
      }

      return response.toString();
   }

}
