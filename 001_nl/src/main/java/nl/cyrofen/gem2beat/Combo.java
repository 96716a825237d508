package nl.cyrofen.gem2beat;

import java.util.Arrays;

/**
 * A combination of groups of one dimension, with its index in the combo table. Its name is the
 * sorted group names joined by commas, so the same groups in any order give the same name.
 */
public class Combo
{
    private final Group[] d_groups;
    /**
     * Stays -1 until setIx; Engine sets it from a known or newly stored combo before the fact is
     * written.
     */
    private int d_ix = -1;

    public Combo(Group[] groups)
    {
        d_groups = groups;
    }

    public Group[] getGroups()
    {
        return d_groups;
    }

    public int getIx()
    {
        return d_ix;
    }

    public void setIx(int ix)
    {
        d_ix = ix;
    }

    public String getName()
    {
        String[] names = new String[d_groups.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = d_groups[i].getName();
        }
        // Sorting gives one name per set of groups: b, a and a, b both give "a,b".
        Arrays.sort(names);
        return String.join(",", names);
    }
}
