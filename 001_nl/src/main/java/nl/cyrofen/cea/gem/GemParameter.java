/*
 * Pairs a name with a type string, both stored without checks. Visitors reach it through accept,
 * which calls the visitor's GemParameter overload.
 */
package nl.cyrofen.cea.gem;

/////////////////////////////////////////
/////////  GemParameter  /////////
/////////////////////////////////////////
public class GemParameter
{
    String d_strName = null;
    String d_strType = null;

    public GemParameter(String strName, String strType)
        throws GemException
    {
        d_strName = strName ;
        d_strType = strType;
    }

    public String getName()
    {
        return d_strName;
    }

    public String getType()
    {
        return d_strType;
    }

    public void accept(Visitor v)
        throws GemException
    {
        v.visit(this);
    }
}
