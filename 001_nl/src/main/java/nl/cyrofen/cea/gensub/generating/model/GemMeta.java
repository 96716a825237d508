/*
 * Defines the metadata rows: name/value properties, attention rules with seven dimension groups,
 * policy variants of those rules, and cases that link an event to a rule. Each row passes its own
 * table name up to GemTable. Rule rows wrap each GemGroup they are given in a Reference and keep
 * them in constructor order. They read the groups back by the *_GROUP indices, so those constants
 * and the order of the groups array must agree. Every class hands itself to a GemItemService
 * through accept, and dependsOn returns the prototype tables a row refers to, with ATTENTIONRULE
 * standing for the rule table.
 */
package nl.cyrofen.cea.gensub.generating.model;

public abstract class GemMeta extends GemTable {

    /**
     * Read only while the static initialisers below run, and they run top to bottom, so this must
     * stay above the constants. Each post-increment hands out the next number, giving the
     * constants 0 to 6 in declaration order (EVENT_GROUP 0, TARGET_GROUP 6).
     */
    private static int s_groupcounter = 0;
    public static final int EVENT_GROUP = s_groupcounter++;
    public static final int PERIOD_GROUP = s_groupcounter++;
    public static final int SOURCE_GROUP = s_groupcounter++;
    public static final int OBJECT_GROUP = s_groupcounter++;
    public static final int PLATFORM_GROUP = s_groupcounter++;
    public static final int ORIGIN_GROUP = s_groupcounter++;
    public static final int TARGET_GROUP = s_groupcounter++;

    /**
     * Prototype rule for the gem_auditattention table, returned by AttentionCase.dependsOn. Its
     * groups follow the *_GROUP order, so GemGroup.EVENTTYPE lands at index EVENT_GROUP (0) and
     * GemGroup.TARGET at TARGET_GROUP (6).
     */
    public static final AttentionRule ATTENTIONRULE = new AttentionRule(
            "id", 0,
            "description", false,
            new GemGroup[]{
                    GemGroup.EVENTTYPE,
                    GemGroup.PERIOD,
                    GemGroup.SOURCE,
                    GemGroup.OBJECT,
                    GemGroup.PLATFORM,
                    GemGroup.ORIGIN,
                    GemGroup.TARGET
            });

    /**
     * Package-private, so only classes in this package can subclass; each nested type supplies its
     * own table name here.
     */
    GemMeta(String tablename) {
        super(tablename);
    }

    // ------------------------------------------------------------------
    // Property(name,value)
    // ------------------------------------------------------------------
    public static class Property extends GemMeta {
        String d_name;
        String d_value;

        public Property(String name, String value) {
            this("gem_property", name, value);
        }

        /**
         * Private, so outside callers can only create rows for gem_property.
         */
        private Property(String tablename, String name, String value) {
            super(tablename);
            d_name = name;
            d_value = value;
        }

        public String name() {
            return d_name;
        }

        public String value() {
            return d_value;
        }

        public void accept(GemItemService service) {
            service.handle(this);
        }

        /**
         * Each value is followed by a comma, so name "a" and value "b" print as "a,b,".
         */
        public String toString() {
            return new StringBuffer()
                    .append(d_name).append(",")
                    .append(d_value).append(",")
                    .toString();
        }
    }

    // ------------------------------------------------------------------
    // AttentionRule(id,severity,description,hidden,groups)
    // ------------------------------------------------------------------
    public static class AttentionRule extends GemMeta {
        String d_id;
        String d_description;
        boolean d_hidden;
        /**
         * No constructor here assigns this field; ruleindex() reads the GemTable index instead.
         */
        long d_ruleindex;
        int d_severity;
        Reference[] d_groups;

        public AttentionRule(String id,
                             int severity,
                             String description,
                             boolean hidden,
                             GemGroup[] groups) {
            this("gem_auditattention", id, severity, description, hidden, groups);
        }

        /**
         * Private, yet reachable from the nested PolicyRule, which uses it to store rules under
         * gem_auditpolicy.
         */
        private AttentionRule(String tablename,
                              String id,
                              int severity,
                              String description,
                              boolean hidden,
                              GemGroup[] groups) {
            super(tablename);
            d_id = id;
            d_description = description;
            d_severity = severity;
            d_hidden = hidden;
            // Each group is wrapped in a new Reference at the same position, so positions keep
            // their *_GROUP meaning; a null groups array throws NullPointerException here.
            d_groups = new Reference[groups.length];
            for (int index = 0; index < groups.length; index++) {
                d_groups[index] = new Reference(groups[index]);
            }
        }

        public String id() {
            return d_id;
        }

        public String description() {
            return d_description;
        }

        public boolean hidden() {
            return d_hidden;
        }

        /**
         * Returns the index kept by GemTable and set through setIndex, not the d_ruleindex field.
         */
        public long ruleindex() {
            return getIndex();
        }

        public int severity() {
            return d_severity;
        }

        public Reference[] groups() {
            return d_groups;
        }

        public void accept(GemItemService service) {
            service.handle(this);
        }

        /**
         * Returns the same seven GemGroup prototypes that ATTENTIONRULE is built with, whatever
         * groups this rule holds.
         */
        public GemTable[] dependsOn() {
            return new GemTable[]{
                    GemGroup.EVENTTYPE,
                    GemGroup.PERIOD,
                    GemGroup.SOURCE,
                    GemGroup.OBJECT,
                    GemGroup.PLATFORM,
                    GemGroup.ORIGIN,
                    GemGroup.TARGET
            };
        }

        /**
         * Indexes d_groups up to TARGET_GROUP (6), so a rule built with fewer than seven groups
         * throws ArrayIndexOutOfBoundsException here. Groups print target first, not in stored
         * order.
         */
        public String toString() {
            return new StringBuffer()
                    .append(d_id).append(",")
                    .append(d_severity).append(",")
                    .append(d_description).append(",")
                    .append(d_ruleindex).append(",")
                    .append(d_hidden).append(",")
                    .append(d_groups[TARGET_GROUP]).append(",")
                    .append(d_groups[ORIGIN_GROUP]).append(",")
                    .append(d_groups[PLATFORM_GROUP]).append(",")
                    .append(d_groups[PERIOD_GROUP]).append(",")
                    .append(d_groups[EVENT_GROUP]).append(",")
                    .append(d_groups[SOURCE_GROUP]).append(",")
                    .append(d_groups[OBJECT_GROUP])
                    .toString();
        }
    }

    // ------------------------------------------------------------------
    // AttentionCase(event,ruleindex)
    // ------------------------------------------------------------------
    public static class AttentionCase extends GemMeta {
        final Reference d_event;
        final Reference d_ruleindex;

        /**
         * Wraps the event in a new Reference and delegates to the constructor below.
         */
        public AttentionCase(GemTable.Event event, Reference ruleindex) {
            this(new Reference(event), ruleindex);
        }

        public AttentionCase(Reference event, Reference ruleindex) {
            super("gem_attention");
            d_event = event;
            d_ruleindex = ruleindex;
        }

        public final Reference event() {
            return d_event;
        }

        public final Reference ruleindex() {
            return d_ruleindex;
        }

        public final void accept(GemItemService service) {
            service.handle(this);
        }

        public String toString() {
            return new StringBuffer()
                    .append(d_event).append(",")
                    .append(d_ruleindex)
                    .toString();
        }

        /**
         * Returns the EVENT and ATTENTIONRULE prototypes, the tables that d_event and d_ruleindex
         * point into.
         */
        public GemTable[] dependsOn() {
            return new GemTable[]{
                    GemTable.EVENT,
                    ATTENTIONRULE
            };
        }
    }

    // ------------------------------------------------------------------
    // AttentionRule policies
    // ------------------------------------------------------------------
    public static class PolicyRule extends GemMeta.AttentionRule {
        public PolicyRule(String id,
                          String description,
                          boolean hidden,
                          GemGroup[] groups) {
            // Fixes the inherited severity slot at 0.
            super("gem_auditpolicy", id, 0, description, hidden, groups);
        }

        /**
         * Reads the inherited severity slot, which this constructor sets to 0.
         */
        public int significance() {
            return d_severity;
        }

        /**
         * Overridden so that handle(this) binds at compile time against the PolicyRule type
         * instead of the call inherited from AttentionRule.
         */
        public final void accept(GemItemService service) {
            service.handle(this);
        }

        /**
         * Same column order as AttentionRule.toString without severity, and equally needs seven
         * groups.
         */
        public String toString() {
            return new StringBuffer()
                    .append(d_id).append(",")
                    .append(d_description).append(",")
                    .append(d_ruleindex).append(",")
                    .append(d_hidden).append(",")
                    .append(d_groups[TARGET_GROUP]).append(",")
                    .append(d_groups[ORIGIN_GROUP]).append(",")
                    .append(d_groups[PLATFORM_GROUP]).append(",")
                    .append(d_groups[PERIOD_GROUP]).append(",")
                    .append(d_groups[EVENT_GROUP]).append(",")
                    .append(d_groups[SOURCE_GROUP]).append(",")
                    .append(d_groups[OBJECT_GROUP])
                    .toString();
        }
    }
}
