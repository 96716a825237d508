/*
 * A named Target that holds rule sets, orders by name and reports whether any of its rule sets is
 * dependent.
 */
package nl.cyrofen.cea.gensub.generating.grouping;

import java.util.List;
import java.util.Map;

public class Group extends Target implements Comparable {
    public Group(Map group, List rulesets) { super(group, rulesets); }

    /**
     * Unlike the map constructor, this one also records the name as the "name" property.
     */
    public Group(String name, List rulesets) {
        super(name, rulesets);
        d_properties.put("name", name);

    }

    /**
     * Changes only d_name; the "name" property keeps its earlier value.
     */
    public void setName(String name) {
        d_name = name;
    }

    public void accept(GroupingVisitor v) { v.visit(this); }

    /**
     * Any non-Group counts as smaller, so a Group always sorts after other objects.
     */
    public int compareTo(Object o) {
        if (o instanceof Group) {
            return d_name.compareTo(((Group) o).d_name);
        } else {
            return 1;
        }
    }

    /**
     * True once any child rule set is dependent; every child is assumed to be a RuleSet.
     */
    public boolean hasDependent() {
        for(int i=0; i<getChildCount(); i++) {
            RuleSet rs = (RuleSet) getChildAt(i);
            if (rs.isDependent()) {
                return true;
            }
        }
        return false;
    }

}
