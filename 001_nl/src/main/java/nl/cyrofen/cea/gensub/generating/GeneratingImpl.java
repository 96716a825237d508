package nl.cyrofen.cea.gensub.generating;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import nl.cyrofen.cea.gensub.database.DatabaseIF;
import nl.cyrofen.cea.gensub.generating.grouping.GroupingIF;
import nl.cyrofen.cea.gensub.generating.model.AbstractGemItemService;
import nl.cyrofen.cea.gensub.generating.model.GemDbStateIF;
import nl.cyrofen.cea.gensub.generating.model.GemDimension;
import nl.cyrofen.cea.gensub.generating.model.GemGroup;
import nl.cyrofen.cea.gensub.generating.model.GemItem;
import nl.cyrofen.cea.gensub.generating.model.GemTable;
import nl.cyrofen.cea.gensub.generating.model.Reference;

/**
 * Looks each item up in the GEM state; a new one is recorded there and written to the database,
 * a dimension with its groups (from the grouping) and aspects, an event after the analyzers have
 * seen it, with its details.
 */
public class GeneratingImpl implements GeneratingIF {

    private GemDbStateIF d_state;

    private DatabaseIF d_database;

    private GroupingIF d_grouping;

    public void setState(GemDbStateIF state) {
        d_state = state;
    }

    public void setDatabase(DatabaseIF database) {
        d_database = database;
    }

    public void setGrouping(GroupingIF grouping) {
        d_grouping = grouping;
    }

    /**
     * @return the reference the state holds for an equal item, else the new item's reference
     *         (null for an item without a key, such as a chunk member, which is still written)
     */
    public Reference create(GemItem item) {
        // Equal items share one row: the known reference is returned and nothing is written.
        Reference reference = d_state.getReference(item);
        if (reference != null) {
            return reference;
        }
        // Recorded before writing, so nested creates see it. A keyless item gets null here and is
        // still written.
        reference = d_state.create(item);
        // accept calls the Writer's handle method for the item's kind; every method not overridden
        // ends in handleTable.
        item.accept(new Writer(reference));
        return reference;
    }

    public Reference getNextEvent() {
        return d_state.getNextEvent();
    }

    /**
     * Writes a new item and the rows that come with it.
     */
    private class Writer extends AbstractGemItemService {

        private final Reference d_reference;

        private Writer(Reference reference) {
            d_reference = reference;
        }

        public void handleTable(GemTable item) {
            d_database.create(item);
        }

        /**
         * The grouping may change the item (a source's person, aspects), so it runs first.
         */
        public void handleDimension(GemDimension dimension) {
            Iterator groups = d_grouping.group(dimension).iterator();
            d_database.create(dimension);
            while (groups.hasNext()) {
                GemGroup group = (GemGroup) groups.next();
                Reference groupreference = d_state.getReference(group);
                if (groupreference == null) {
                    groupreference = d_state.create(group);
                    d_database.create(group);
                }
                // Continues with the group the state holds for the reference, not the one the
                // grouping made.
                group = groupreference.asGroup();
                dimension.getGroups().add(group);
                // The dimension ends with the highest significance of its own and its groups'.
                if (group.getSignificance() > dimension.getSignificance()) {
                    dimension.setSignificance(group.getSignificance());
                }
                d_database.create(group.newMember(groupreference, d_reference));
            }
            Iterator aspects = dimension.getAspects().entrySet().iterator();
            while (aspects.hasNext()) {
                Map.Entry aspect = (Map.Entry) aspects.next();
                // Aspect values are stored as text. An equal aspect seen before is reused through
                // create.
                Reference aspectreference = create(new GemTable.Aspect(
                    (String) aspect.getKey(), String.valueOf(aspect.getValue())));
                d_database.create(dimension.newAspectMember(d_reference, aspectreference));
            }
        }

        /**
         * The analyzers set the event's significance and exception before it is written.
         */
        public void handle(GemTable.Event event) {
            d_state.finishEvent(event);
            d_database.create(event);
            Map details = event.getDetails();
            // Without details, only the event row is written.
            Iterator entries = details == null ? null : details.entrySet().iterator();
            while (entries != null && entries.hasNext()) {
                Map.Entry detail = (Map.Entry) entries.next();
                String name = (String) detail.getKey();
                // Date values go to the time detail tables. Everything else is written as text; a
                // null value becomes "null".
                if (detail.getValue() instanceof Date) {
                    Reference value = create(new GemTable.TimeDetail(name, (Date) detail.getValue()));
                    d_database.create(new GemTable.TimeDetailMember(d_reference, value));
                } else {
                    Reference value = create(new GemTable.EventDetail(name, String.valueOf(detail.getValue())));
                    d_database.create(new GemTable.EventDetailMember(d_reference, value));
                }
            }
            // Runs last, after all detail rows of the event.
            d_database.finishEvent();
        }
    }
}
