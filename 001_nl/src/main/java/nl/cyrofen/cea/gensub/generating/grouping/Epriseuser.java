/*
 * A Target standing for one person, identified by first name, last name and employee number. The
 * three fields mirror the "fname", "lname" and "empno" properties. Every setter keeps field and
 * property in step and replaces an empty string with a default. Instances sort by last name, then
 * first name, then employee number.
 */
package nl.cyrofen.cea.gensub.generating.grouping;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class Epriseuser extends Target implements Comparable, EpriseuserIF {
    public static final String DEFAULT_FIRSTNAME = "Firstname";
    public static final String DEFAULT_LASTNAME  = "Lastname";
    public static final String DEFAULT_EMPNO     = "Employeeid";

    /**
     * Copies of the matching properties, filled by setNames and kept in step by the setters.
     */
    String d_firstname;
    String d_lastname;
    String d_empno;

    /**
     * Map keys that are absent leave the fields null, and the setters and compareTo then fail on
     * them.
     */
    private void setNames(Map group) {
        d_firstname  = (String) group.get("fname");
        d_lastname   = (String) group.get("lname");
        d_empno      = (String) group.get("empno");
    }

    /**
     * Compares last name first and uses the later keys only on ties: ("Ann","Bos","7") sorts
     * before ("Ann","Bos","9") because only the employee numbers differ.
     */
    private static int compareEpriseuserIF(EpriseuserIF me, EpriseuserIF other) {
        int result = me.getLastname().compareTo(other.getLastname());
        if (result == 0) {
            result = me.getFirstname().compareTo(other.getFirstname());
        }
        if (result == 0) {
            result = me.getEmpno().compareTo(other.getEmpno());
        }
        return result;
    }

    /**
     * Target consumes the map; the name fields are then read back from the same map.
     */
    public Epriseuser(Map group, List rulesets) {
        super(group, rulesets);
        setNames(group);
    }

    /**
     * Builds the same state by hand; the name is "first last empno", for example "Ann Bos 7".
     */
    public Epriseuser(String firstname, String lastname, String empno, Collection rulesets) {
        d_name = firstname+" "+lastname+" "+empno;
        d_properties.put("name", d_name);
        d_properties.put("fname", firstname);
        d_properties.put("lname", lastname);
        d_properties.put("empno", empno);
        d_children.addAll(rulesets);
        setNames(d_properties);
    }

    public void accept(GroupingVisitor v) { v.visit(this); }

    public String getFirstname() {
        return d_firstname;
    }
    /**
     * Unlike Group and AspectTarget, rule sets here are never reported as dependent.
     */
    public boolean hasDependent() {return false;}

    public void setFirstname(String firstname) {
        // An empty string becomes the default, and an unchanged value returns early without
        // touching the properties.
        if ( firstname.equals("") )
            firstname = DEFAULT_FIRSTNAME;
        if ( d_firstname.equals(firstname) )
            return;
        d_firstname = firstname;
        d_properties.put("fname", firstname);
    }

    public String getLastname() {
        return d_lastname;
    }

    public void setLastname(String lastname) {
        if ( lastname.equals("") )
            lastname = DEFAULT_LASTNAME;
        if ( d_lastname.equals(lastname) )
            return;
        d_lastname = lastname;
        d_properties.put("lname", lastname);
    }

    public String getEmpno() {
        return d_empno;
    }

    public void setEmpno(String empno) {
        if ( empno.equals("") )
            empno = DEFAULT_EMPNO;
        if ( d_empno.equals(empno) )
            return;
        d_empno = empno;
        d_properties.put("empno", empno);
    }

    /**
     * Throws ClassCastException when o is not an EpriseuserIF.
     */
    public int compareTo(Object o) {
        return compareEpriseuserIF(this, (EpriseuserIF) o);
    }

}
