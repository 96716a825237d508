/*
 * Describes a table column by its name, type and optional short alias, plus an optional
 * foreign-key reference to another table's column. Aliases are limited to
 * GemDb.INT_MAX_ALIAS_LENGTH characters, checked when the column is built and when a reference is
 * set. Two flags, referenced and part of a where clause, are only stored here for other code to
 * read and set.
 */
package nl.cyrofen.cea.gem;

/////////////////////////////////////////
/////////  GemColumn  /////////
/////////////////////////////////////////
public class GemColumn
{
   String d_strName             = null;
   String d_strType             = null;
   String d_strAlias            = null;
   // constructor
   public GemColumn(String strName, String strAlias, String strType)
      throws GemException
   {
      d_strName = strName;
      d_strType  = strType;
      d_strAlias = strAlias;
      if (d_strAlias != null  &&  d_strAlias.length() > GemDb.INT_MAX_ALIAS_LENGTH)
         throw new GemException(
            "alias '"+d_strAlias+"' for column '"+d_strName+"' is longer than "
            + GemDb.INT_MAX_ALIAS_LENGTH + " characters");
   }
   //////////////////////////////////////
   public String getAlias()
      throws  GemException
   {
      if (d_strAlias == null)
         throw new GemException(
            "no alias defined for column '"+d_strName+"'");
      return d_strAlias;
   }
   //////////////////////////////////////
   public String getName()
   {
      return d_strName;
   }

   //////////////////////////////////////
   public String getType()
   {
      return d_strType;
   }

   //////////////////////////////////////
   String d_strRefTargetTable  = null;
   String d_strRefTargetColumn = null;
   String d_strRefTabAlias     = null;
   String d_strRefColAlias     = null;
   boolean d_bCascadeDelete    = false;
   /**
    * Both alias arguments must be non-null, since length() is called on them. Both lengths are
    * checked before any field is assigned, so a rejected call leaves any earlier reference
    * unchanged.
    */
   public void setReference(String strTargetTable, String strTargetColumn,
      String strRefTabAlias, String strRefColAlias,
      boolean bCascadeDelete)
      throws GemException
   {
     if (strRefTabAlias.length() > GemDb.INT_MAX_ALIAS_LENGTH)
         throw new GemException(
            "Alias '"+strRefTabAlias+"' for table '"+strTargetTable+"' "
            + "is longer than " + GemDb.INT_MAX_ALIAS_LENGTH + " characters");
     if (strRefColAlias.length() > GemDb.INT_MAX_ALIAS_LENGTH)
         throw new GemException(
               "Alias '"+strRefColAlias+"' for column '"+strTargetTable+"."+strTargetColumn+"' "
               + "is longer than " + GemDb.INT_MAX_ALIAS_LENGTH + " characters");
     d_strRefTargetTable  = strTargetTable;
     d_strRefTargetColumn = strTargetColumn;
     d_strRefTabAlias     = strRefTabAlias;
     d_strRefColAlias     = strRefColAlias;
     d_bCascadeDelete     = bCascadeDelete;
   }

   public String getReferenceTable()
   {
      return d_strRefTargetTable;
   }

   public String getReferenceColumn()
   {
      return d_strRefTargetColumn;
   }

   public String getRefTabAlias()
   {
      return d_strRefTabAlias;
   }

   public String getRefColAlias()
   {
      return d_strRefColAlias;
   }

   public boolean isCascadeDelete()
   {
      return d_bCascadeDelete;
   }

    //////////////////////////////////////
    boolean d_bRefd = false;
    public boolean isReferenced()
    {
        return d_bRefd;
    }
    /**
     * Setter for isReferenced; GemDb.setReference marks target columns this way.
     */
    public void setReferenced(boolean bRef)
    {
        d_bRefd = bRef;
    }
    //////////////////////////////////////
    boolean d_bWhereClause = false;
    public boolean isPartOfWhereClause()
    {
        return d_bWhereClause;
    }
    public void setPartOfWhereClause(boolean bRef)
    {
        d_bWhereClause = bRef;
    }
    //////////////////////////////////////
    public void accept(Visitor v)
    throws GemException
    {
        v.visit(this);
    }
}
