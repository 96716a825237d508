package nl.cyrofen.cea.gensub.scanning.regex;

/**
  * Leaf in the tree-like structure of a recognition-diagram. This implementation
  * is used to support propertysettings beneath 'item <ITEMNAME>' lines.
  * It relates to a syntax definition of one level deeper than a 'pattern <PATTERNNAME>'.
  *
  * Example:
  * <pre>
  *    [pattern: foo]
  *       zz:patt0=pff:log(:content:line, 40,1)
  *
  *       [item: msg]
  *          zz:item0=pff:log("ITEM, length="+:content:_match_length, 10, 1)
  *          -;
  * </pre>
  *
  * The {foo} pattern (node) has an {msg} item, which is the only one existent.
  * People can define additional properties. For the remainder see {Node}.
  */
public class GSL_Item extends GSL_Element
{
   //-------------------------------------------------------------------------
   //-- Construction
   //-------------------------------------------------------------------------

   /**
     * Construct an item having the given name
     */
   GSL_Item(String n)
   {
      // Items never receive children; getAllowsChildren returning false makes match() stop right
      // after property evaluation with result 0.
      super(n);
   }

   //-------------------------------------------------------------------------
   //-- Accessing data
   //-------------------------------------------------------------------------

   /**
     * Return false
     */
   public boolean getAllowsChildren()
   {
      // Makes GSL_Element.match() return 0 for an item, marking a complete match down to a leaf.
      return false;
   }

   //-------------------------------------------------------------------------
   //-- Query data
   //-------------------------------------------------------------------------

   /**
     * Return a textual representation of an item.
     */
   public String toString()
   {
      return super.toString("item");
   }

}
