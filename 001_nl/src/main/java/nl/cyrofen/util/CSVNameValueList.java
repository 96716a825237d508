/*
 * Pairs each name in a delimited name string with the value at the same position in a delimited
 * value string, and translates requests of names into the matching values. The constructor splits
 * both strings with EscapedStringTokenizer, passing a backslash and both quote characters, and
 * requires equal counts. matchNameStr then splits the request with a plain StringTokenizer, finds
 * each name's position and joins the values found there with the same delimiter.
 */
package nl.cyrofen.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Pair the values to an associated name
 */
public class CSVNameValueList
{
    
    /**
     * Constructor
     */ 
    
    public CSVNameValueList(String nameStr, String valueStr, String delimeterStr)
    {
        if((nameStr == null) || (valueStr == null))
            throw new IllegalArgumentException("Null and/or empty string arguments");
        
        // Only an empty delimiter falls back to a comma; a null delimiter is stored as given.
        if("".equals(delimeterStr))
            d_delimStr = ",";
        else
            d_delimStr = delimeterStr; 
        
        d_nameStr = nameStr;
        d_valueStr = valueStr;
        
        d_nameList = new ArrayList();
        d_valueList = new ArrayList();
        
        EscapedStringTokenizer nameTokens = new EscapedStringTokenizer(d_nameStr, d_delimStr, true, "\\", "\"'");
        EscapedStringTokenizer valueTokens = new EscapedStringTokenizer(d_valueStr, d_delimStr, true, "\\", "\"'");
        
        while(nameTokens.hasMoreTokens())
            d_nameList.add(nameTokens.nextToken());
        
        while(valueTokens.hasMoreTokens())
            d_valueList.add(valueTokens.nextToken());
        
        // Names and values are paired by position, so names "a,b" with values "1" are rejected
        // here.
        if(d_nameList.size() != d_valueList.size())  
            throw new IllegalArgumentException("Number of elements in name and value list are not equal");
    }
    
    /*
     * return a delimiter separated value according to the mapping in the list
     */
    public String matchNameStr(String requestStr)
    {
        StringTokenizer nameTokens = new StringTokenizer(requestStr, d_delimStr);
        List valueList = new ArrayList();
        
        while(nameTokens.hasMoreTokens())
        {
            String name = nameTokens.nextToken();
            
            // indexOf compares with equals, so if a name occurs twice the first position wins.
            // With names "a,b" and values "1,2", the request "b,a" gives "2,1"; a single unknown
            // name makes the whole result "".
            int index = d_nameList.indexOf(name);
            if(index == -1) //if no match found return an empty string
                return "";
            
            valueList.add(d_valueList.get(index));
        }
        
        return buildCSVString(valueList);
    }
    
    private String buildCSVString(List list)
    {
        String finalStr = "";
        String delimeterStr = "";
        
        for(Iterator i = list.iterator(); i.hasNext();)
        {
            String element = (String)i.next();
            // The delimiter is empty for the first element, so separators appear only between
            // elements, and an empty list gives "".
            finalStr += delimeterStr + element;
            delimeterStr = d_delimStr;
        }
        
        return finalStr;
    }
    
    public void print()
    {
        for(Iterator i = d_nameList.iterator(); i.hasNext();)
            System.out.println(i.next());
        for(Iterator i = d_valueList.iterator(); i.hasNext();)
            System.out.println(i.next());
    }
    
    String d_nameStr;
    List d_nameList;
    String d_valueStr;
    List d_valueList;
    String d_delimStr;  //delimeter string, default is comma
}
