package nl.cyrofen.beat;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import nl.cyrofen.gem2beat.TranslGroup;

/**
 * The groups and combos of one dimension known during a consolidation run. Groups are found by
 * name, combos by the names of their groups in any order (the combo name).
 */
public class Cache
{
    /**
     * A put with a name already present replaces the earlier group, so putGroup and updateGroup
     * behave the same.
     */
    private final Map d_groups = new HashMap();
    /**
     * Keyed by combo name, so two combos of the same groups in a different order share one entry.
     */
    private final Map d_combos = new HashMap();

    /**
     * @param dimensionName Name of the dimension; it only names the cache for the caller.
     */
    public Cache(String dimensionName)
    {
    }

    public void putGroup(TranslGroup group)
    {
        d_groups.put(group.getName(), group);
    }

    /**
     * Replaces the group of the same name.
     */
    public void updateGroup(TranslGroup group)
    {
        d_groups.put(group.getName(), group);
    }

    /**
     * @return The group of that name, or null.
     */
    public TranslGroup getGroup(String name)
    {
        return (TranslGroup) d_groups.get(name);
    }

    public void putCombo(TranslCombo combo)
    {
        d_combos.put(combo.getName(), combo);
    }

    /**
     * Replaces the combo of the same groups.
     */
    public void updateCombo(TranslCombo combo)
    {
        d_combos.put(combo.getName(), combo);
    }

    /**
     * @return The combo of exactly these groups, in any order, or null.
     */
    public TranslCombo getCombo(TranslGroup[] groups)
    {
        // A temporary combo is built only for its name, so the key is made the same way as in
        // putCombo.
        return (TranslCombo) d_combos.get(new TranslCombo(groups).getName());
    }

    public Collection getCombos()
    {
        // A live view of the map values: later puts and updates show through it.
        return d_combos.values();
    }
}
