package nl.cyrofen.cea.esa;

import java.util.Collection;
import java.util.Iterator;

import nl.cyrofen.cea.gensub.database.DatabaseIF;
import nl.cyrofen.cea.gensub.generating.model.EventInfo;
import nl.cyrofen.cea.gensub.generating.model.GemDbStateIF;
import nl.cyrofen.cea.gensub.generating.model.GemGroup;
import nl.cyrofen.cea.gensub.generating.model.GemItem;
import nl.cyrofen.cea.gensub.generating.model.GemMeta;
import nl.cyrofen.cea.gensub.generating.model.Reference;

/**
 * A class for holding a filter rule
 *
 * A Filter rule contains all what is allowed and not allowed in an 
 * EventInfo object.  For instance Templates which are not allowed are 
 * indicated.  Also properties which should have a fixed value can be 
 * stand in the filter.
 *
 * It handles event based rules (BB), as well as period based rules (VL).
 * The rules contains all grouping information, plus a type, but has
 * no assignments of its own; an EsaRule is not an AttentionRule.
 *
 */
public class EsaRule
{
    /** This is used to indicate that the value of a counter or period is not defined. */
    static final int UNDEFINED= -1;

    /**
     * Number indicating a field may contain DO_NOT_CARE
     */
    static final int DO_NOT_CARE = 0;

    /**
     * Standard severity
     */
    static final int DEFAULT_SEVERITY = 3;

    /**
     * Marker for the group 'ANY'
     */
    static final String ANYGROUP = "_ANY_";

    private String d_id;
    private int d_severity;
    private String d_description;
    private boolean d_hidden;
    private GemGroup[] d_groups;
    private boolean d_thisIsAPolicyRule = false;
    private GemItem d_rule = null;


    /**
     * Construct a new filterrule with id, severity, description and groups
     */
    public EsaRule(
        final String id, 
        final int severity, 
        final String description, 
        final boolean hidden,
        final String inputPlatform_group,
        final String inputOrigin_group, 
        final String inputTarget_group, 
        final String inputPeriod_group,
        final String inputEvent_group,
        final String inputSrc_group, 
        final String inputObj_group )
    {
        this.d_id = id;
        this.d_severity = severity;
        this.d_description = description;
        this.d_hidden = hidden;
        // The order of this array must match the order of event.getGroups(), because match
        // compares the two index by index.
        this.d_groups = new GemGroup[] {
            new GemGroup.EventType(substituteEmptyByAny(inputEvent_group)),
            new GemGroup.Period(substituteEmptyByAny(inputPeriod_group)),
            new GemGroup.Source(substituteEmptyByAny(inputSrc_group)),
            new GemGroup.Object(substituteEmptyByAny(inputObj_group)),
            new GemGroup.Platform(substituteEmptyByAny(inputPlatform_group)),
            new GemGroup.Origin(substituteEmptyByAny(inputOrigin_group)),
            new GemGroup.Target(substituteEmptyByAny(inputTarget_group))
            };
    }

    /**
     * Return the ANYGROUP marker if the given string is empty;
     * the string otherwise
     * @param inputStr (String)
     *    The string to be examined
     * @return (String)
     *    The resulting string
     */
    public String substituteEmptyByAny(String inputStr)
    {
        // Throws NullPointerException on a null group name; only an empty string maps to ANYGROUP.
        if (inputStr.equals(""))
        {
            return ANYGROUP;
        }
        else
        {
            return inputStr;
        }
    }
    
    /**
     * Resolve this rule from a database
     * @param database
     * @param state
     */
    void resolve( final DatabaseIF database, final GemDbStateIF state )
    {
        for ( int i = 0; i < d_groups.length; i++ )
        {
            // ANY groups get index 0 (DO_NOT_CARE), which makes match skip them.
            if ( d_groups[i].name().equals(ANYGROUP) )
            {
                d_groups[i].setIndex(DO_NOT_CARE);
            }
            else
            {
                final Reference reference = state.getReference( d_groups[i] );
                if ( reference == null )
                {
                    state.create( d_groups[i] );
                    database.create( d_groups[i] );
                }
                else
                {
                    // An existing reference replaces the freshly built group, so later code uses
                    // the stored instance and its index.
                    d_groups[i] = reference.asGroup();
                }
            }
        }
        
        // markAsPolicyRule must be called before resolve, or the rule is built as an
        // AttentionRule.
        if ( isAPolicyRule() )
        {
            d_rule = new GemMeta.PolicyRule( d_id, d_description, d_hidden, d_groups );
        }
        else
        {
            d_rule = new GemMeta.AttentionRule( d_id, d_severity, d_description, d_hidden, d_groups );
        }
        
        // Each rule is created only once in state and database; when it already exists, the stored
        // item is used.
        Reference rule = state.getReference( d_rule );
        if ( rule == null )
        {
            state.create( d_rule );
            database.create( d_rule );
        }
        else
        {
            d_rule = rule.getItem();
        }
    }

    /**
     * Returns the severity of the rule
     */
    public int getSeverity()
    {
        return d_severity;
    }

    /**
     * Assign the rule as a policy rule.
     * The main use of this approach is in avoiding direct downcast.
     */
    void markAsPolicyRule()
    {
        d_thisIsAPolicyRule = true;
    }

    /**
     * Determines if this rule instance is assigned as a policy rule
     * @return (boolean):
     *   true if this rule is a policy rule, false otherwise
     */
    public boolean isAPolicyRule()
    {
        return d_thisIsAPolicyRule;
    }

    /**
     * Return the index in the database
     */
    long getRuleIndex()
    {
        // Casts to AttentionRule, so this only works after resolve and only for a rule that is not
        // a policy rule.
        return ((GemMeta.AttentionRule)d_rule).ruleindex();
    }

    /**
     * Return the ID of the rule. The ID is the 'name'
     */
    String getId()
    {
        return d_id;
    }

    /**
     * Contains test: compares groups by name
     */
    private boolean contains(Collection set, GemGroup candidate)
    {
        Iterator iter = set.iterator();
        while(iter.hasNext())
        {
            GemGroup group = (GemGroup)iter.next();
            // Groups are compared by name only, not by identity or index.
            if(candidate.name().equals(group.name()))
                return true;
        }
        return false;
    }

    /**
     * Checks if the given report matches this rule
     * @return (boolean):
     *   true if the report matches this rule, false otherwise
     */
    boolean match( EventInfo event )
    {
        boolean result = true;
        // Stops at the first group that does not match; with every group set to DO_NOT_CARE, any
        // event matches.
        for ( int index = 0; index < d_groups.length && result; index ++)
        {
            // Before resolve runs, group indexes may not be set yet, so call match only after
            // resolve.
            if( d_groups[index].getIndex() != DO_NOT_CARE )
            {
                result = contains( event.getGroups()[index], d_groups[index] );
            }
        }
        
        return result;
    }

    /**
     * Returns the description for this rule
     * @return (String)
     *   The description of this rule
     */
    public String getDescription()
    {
        return d_description;
    }

    // TODO should be replaced by getDatabaseName() or something  
    public String getIDString()
    {
        return d_id;
    }
    
    public GemGroup[] getGemGroup()
    {
    	return d_groups;
    }
}
