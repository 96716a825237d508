package nl.cyrofen.gem2beat;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import nl.cyrofen.beatutil.Util;
import nl.cyrofen.cea.gem.postproc.PostProcessing;
import nl.cyrofen.rdbms.Rdbms;
import nl.cyrofen.rdbms.RdbmsException;
import nl.cyrofen.rdbms.RdbmsFactory;
import nl.cyrofen.util.IniProperties;

/**
 * The aggregation run that gem2beat.sh starts after a load into a GEM database, from Server/run
 * (servers in gem2beat.ini, as for the load's post-processing). It counts the
 * events of the chunks not yet processed into the hourly facts of the server's aggregation (g2b)
 * database, by the combo of groups of each dimension, and then marks those chunks processed.
 * Status property: 1 during the run, 0 after it (ready for consolidation), 3 when it fails. Facts
 * that a consolidation run has taken (status 9) are flushed first. The offset property holds the
 * time zone of the facts, as seconds to add to get UTC.
 */
public class Engine
{
    /**
     * Args: server user password eprise gemdb minutes (the load's start, in minutes since 1970).
     * Exits 0, or 1 on failure.
     */
    public static void main(String[] args)
    {
        if (args.length != 6) {
            System.err.println("Call as: java nl.cyrofen.gem2beat.Engine <server> <user> <password> <eprise> <gemdb> <minutes>");
            System.exit(1);
        }
        GemStorage storage = null;
        try {
            IniProperties.setFilename("gem2beat.ini");
            Rdbms rdbms = RdbmsFactory.getRdbms(args[0]);
            rdbms.openConnection(args[1], args[2]);
            String g2bDb = PostProcessing.findAggregationDatabase(rdbms);
            log("Aggregating " + args[4] + " (" + args[3] + ", load of "
                + new Date(Long.parseLong(args[5]) * Util.minuteToMillis(1)) + ") into " + g2bDb);
            storage = new GemJDBCStorage(rdbms, args[4], g2bDb, null);

            // The old status is read before the run is marked started, so a 9 left by
            // consolidation is still seen.
            int status = storage.getProperty("status");
            storage.setProperty("status", 1);
            // Consolidation has taken these facts, so the fact tables are emptied before new
            // counts are added.
            if (status == 9) {
                storage.flushFacts();
            }
            // getOffset is the milliseconds local time is ahead of UTC. Negated, it is what to add
            // to get UTC, e.g. UTC+1 gives -3600 seconds.
            storage.setProperty("offset",
                Util.millisToSecs(-TimeZone.getDefault().getOffset(System.currentTimeMillis())));
            log("Stored " + aggregate(storage) + " facts");

            // Chunks are marked processed only after all facts are stored. NOT EXISTS leaves out
            // chunks that are already listed.
            String processed = g2bDb + "." + rdbms.getTablePrefix("g2b") + "processedchunks";
            rdbms.execute("INSERT INTO " + processed + " (chunkname) SELECT chnk.chunkname FROM "
                + args[4] + "." + rdbms.getTablePrefix("gem") + "chunk chnk WHERE NOT EXISTS"
                + " (SELECT 1 FROM " + processed + " prch WHERE prch.chunkname = chnk.chunkname)");
            // Status 0 is set only after the chunks are recorded, which makes the facts ready for
            // consolidation.
            storage.setProperty("status", 0);
            storage.close();
            System.exit(0);
        } catch (BeatException e) {
            fail(storage, e);
        } catch (RdbmsException e) {
            fail(storage, e);
        }
    }

    /**
     * Sets status 3 only if storage was opened. If that fails too, it is logged and the exit code
     * is still 1.
     */
    private static void fail(GemStorage storage, Exception e)
    {
        log("Aggregation failed: " + e);
        try {
            if (storage != null) storage.setProperty("status", 3);
        } catch (BeatException e2) {
            log("Status not set: " + e2);
        }
        System.exit(1);
    }

    static void log(String msg)
    {
        System.out.println(new Date() + "::gem2beat::" + msg);
    }

    /**
     * Counts the new events into facts: one per hour, combo of each dimension, severity and
     * policy exception, failure and attention flags. Groups and combos not yet in the g2b database
     * are added.
     * @return The number of facts stored.
     */
    static int aggregate(GemStorage storage) throws BeatException
    {
        int dims = Dimension.getDimensionCount();
        Dimension[] dimensions = new Dimension[dims];
        Set[] groups = new Set[dims];  // group names
        Map[] combos = new Map[dims];  // combo name -> combo index
        for (int d = 0; d < dims; d++) {
            dimensions[d] = new Dimension(d, storage);
            groups[d] = new HashSet();
            // Known groups and combos are loaded first, so each new one is written to the g2b
            // database once per run.
            storage.openGroups(dimensions[d]);
            for (String name; (name = storage.getNextGroupName(dimensions[d])) != null;) {
                groups[d].add(name);
            }
            storage.closeGroups(dimensions[d]);
            combos[d] = new HashMap();
            storage.openCombos(dimensions[d]);
            for (int ix; (ix = storage.getNextComboIndex(dimensions[d])) >= 0;) {
                // Keyed by the sorted name, so a combo is found whatever order its groups come
                // back in.
                combos[d].put(new Combo(storage.getComboGroups(dimensions[d], ix)).getName(), new Integer(ix));
            }
            storage.closeCombos(dimensions[d]);
        }

        // Keeps facts in the order of their first event, so they are stored in that order.
        Map facts = new LinkedHashMap();
        storage.openNewEvents();
        for (Event event; (event = storage.getNextEvent()) != null;) {
            Combo[] eventCombos = new Combo[dims];
            StringBuffer key = new StringBuffer();
            for (int d = 0; d < dims; d++) {
                // A list holding one member index, the event's in dimension d, as
                // getGroupsForDimension expects.
                List member = new Vector();
                member.add(event.getKey(d));
                Combo combo = new Combo(storage.getGroupsForDimension(d, member));
                Integer ix = (Integer) combos[d].get(combo.getName());
                if (ix == null) {
                    for (int g = 0; g < combo.getGroups().length; g++) {
                        // Set.add returns false for a known group, so only new groups are stored,
                        // before the combo that refers to them.
                        if (groups[d].add(combo.getGroups()[g].getName())) {
                            storage.putGroup(dimensions[d], combo.getGroups()[g]);
                        }
                    }
                    ix = new Integer(storage.putCombo(dimensions[d], combo.getGroups(), combo.getName()));
                    combos[d].put(combo.getName(), ix);
                }
                combo.setIx(ix.intValue());
                eventCombos[d] = combo;
                // The key holds one combo index per dimension, then hour, severity and the three
                // flags. Events that match in all of them add to one fact.
                key.append(ix).append(',');
            }
            // Whole hours since 1970 times the millis of one hour truncates to the hour, e.g.
            // 10:45:12 becomes 10:00:00.
            Date hour = new Date(Util.hourToMillis(event.getTimestamp().getTime() / Util.hourToMillis(1)));
            boolean attention = storage.isAttention(event.getIndex());
            key.append(hour.getTime()).append(',').append(event.getSeverity()).append(',')
               .append(event.getNotPolicy()).append(event.getFailure()).append(attention);

            Fact fact = (Fact) facts.get(key.toString());
            // Severity and flags are set only when the fact is created. They are part of the key,
            // so every later event of the fact has the same ones.
            if (fact == null) {
                fact = new Fact(hour, eventCombos);
                fact.setSeverity(event.getSeverity());
                if (event.getNotPolicy() != 0) fact.setIsPolicyEx();
                if (event.getFailure() != 0) fact.setIsFailure();
                if (attention) fact.setIsAttention();
                facts.put(key.toString(), fact);
            }
            fact.increment(event.getCount());
        }

        // In UTC with weeks from Monday to Sunday, each fact's year, month and week come from its
        // UTC hour.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        // Called once, before any putFacts, so all facts of the run go through the prepared
        // session.
        storage.prepare();
        for (Iterator i = facts.values().iterator(); i.hasNext();) {
            Fact fact = (Fact) i.next();
            calendar.setTime(fact.getHour());
            fact.setTime(calendar);
            int[] ixs = new int[dims];
            for (int d = 0; d < dims; d++) {
                ixs[d] = fact.getCombo(d).getIx();
            }
            storage.putFacts(fact, ixs);
        }
        return facts.size();
    }
}
