/*
 * Carries one input parameter for a statement: either a value with a type object, or an int or
 * String array tagged as Types.ARRAY, each with an optional descriptor. isNull is true only when
 * the value and both arrays are null.
 */
package nl.cyrofen.rdbms;

import java.sql.Types;
import java.util.List;

public class InParam
{
    private Object d_value=null;
    private int[] d_intArray=null;
    private String[] d_strArray=null;
    private Object d_type;
    private String d_descriptor="";

    public InParam (Object value, Object type, String descriptor)
        throws RdbmsException
    {
        this(value, type);
        d_descriptor=descriptor;
    }
    
    public InParam (int[] intArray, String descriptor) throws RdbmsException
    {
        d_intArray=intArray;
        // Here the type is an Integer whose number is Types.ARRAY, whereas the two-argument
        // constructor takes a sample object classified by getSQLType.
        d_type=new Integer(Types.ARRAY);
        d_descriptor=descriptor;
    }

    public InParam (String[] strArray, String descriptor) throws RdbmsException
    {
        d_strArray=strArray;
        d_type=new Integer(Types.ARRAY);
        d_descriptor=descriptor;
    }

    public InParam (Object value, Object type) throws RdbmsException
    {
        // The type is classified by its class, so only a List type triggers this check; an Integer
        // type, even one holding Types.ARRAY, maps to INTEGER.
        if (getSQLType(type) == Types.ARRAY && !(value instanceof List))
        {
            throw new RdbmsException("Parameters of type 'Types.ARRAY' should be instance of java.util.List");
        }
        d_value=value;
        d_type=type;
    }

    static int getSQLType(Object object)
    {
        if (object instanceof String)
        {
            return Types.VARCHAR;
        }
        else if (object instanceof Integer)
        {
            return Types.INTEGER;
        }
        else if (object instanceof java.sql.Date)
        {
            return Types.DATE;
        }
        else if (object instanceof java.util.Date)
        {
            // java.sql.Date extends java.util.Date, so both date kinds map to DATE.
            return Types.DATE;
        }
        else if (object instanceof List)
        {
            return Types.ARRAY;
        }
        else
        {
            // Any other class maps to OTHER, and so does null, because instanceof is false for
            // null.
            return Types.OTHER;
        }
    }
    
    public Object getValue()
    {
        return d_value;
    }

    public int[] getIntArray()
    {
        return d_intArray;
    }

    public String[] getStrArray()
    {
        return d_strArray;
    }

    public Object getType()
    {
        return d_type;
    }

    public String getDescriptor()
    {
        return d_descriptor;
    }
    
    public boolean isNull()
    {
        return getValue()==null && getIntArray()==null && getStrArray()==null;
    }
} /* public class InParam */
