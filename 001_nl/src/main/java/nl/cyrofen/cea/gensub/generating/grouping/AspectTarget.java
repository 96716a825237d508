/*
 * A Target whose properties are aspect values: when an item satisfies its rule sets, those
 * properties are copied into the item's aspect map, where AspectValue later reads them by name.
 */
package nl.cyrofen.cea.gensub.generating.grouping;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import nl.cyrofen.cea.gensub.generating.model.GemDimension;
import nl.cyrofen.cea.gensub.generating.model.GemItem;

public class AspectTarget extends Target {
    public AspectTarget(Map aspects, List rulesets) {
        super(aspects, rulesets);
        // The name is the map's string form, for example "{site=north}".
        d_name = String.valueOf(aspects);
    }

    public void accept(GroupingVisitor v) { v.visit(this); }

    /**
     * The item is cast to GemDimension only on a successful match; later matches overwrite earlier
     * values for the same key.
     */
    public boolean match(GemItem item, Collection groups) {
        boolean ismatch = super.match(item, groups);
        if (ismatch) {
            ((GemDimension) item).getAspects().putAll(d_properties);
        }
        return ismatch;
    }

    /**
     * True as soon as one child rule set is dependent; every child is assumed to be a RuleSet.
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
