/*
 * Interpreter function that builds a fact-table Event from the variables of the current
 * Incarnation and registers it with the generator. Along the way it creates the Period and
 * EventType dimension rows, a SuccessClass and, when needed, a TimeZone. A detail key is required,
 * and up to two optional aspect keys fill the aspect maps of the event type and the period. Each
 * comma-separated chunk name that resolves to an event with a chunk header also produces a Chunk
 * row and a ChunkMember row linking it to the new event.
 */
package nl.cyrofen.cea.gensub.matching.functions;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

import nl.cyrofen.cea.chunk.ChunkHeader;
import nl.cyrofen.cea.gensub.generating.GeneratingIF;
import nl.cyrofen.cea.gensub.generating.model.GemDimension;
import nl.cyrofen.cea.gensub.generating.model.GemTable;
import nl.cyrofen.cea.gensub.generating.model.Reference;
import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.gensub.matching.interpreter.Incarnation;
import nl.cyrofen.cea.gensub.matching.interpreter.Interpreter;
import nl.cyrofen.cea.gensub.matching.interpreter.InterpreterFunction;
import nl.cyrofen.cea.gensub.matching.syntax.SyntaxFunction;
import nl.cyrofen.util.MainCallException;

public class GetEvent extends FunctionBase implements InterpreterFunction, SyntaxFunction {

    /**
     * Length of one reporting period in milliseconds (900000).
     */
    final int d_fifteenMinutes = 15 * 60 * 1000;

    /**
     * Uses only the first comma-separated event name. Without a header "timezone" property, the
     * JVM default zone is used. Otherwise the header's timezone, timezone_dst, timezone_offset,
     * dst_switch and daylight_saving properties are read.
     */
    public GemTable.TimeZone getTimeZoneFromChunk(Incarnation incarnation, String eventnames, Date eventtime) {
        GemTable.TimeZone result = null;
        String eventname = new StringTokenizer(eventnames, ",").nextToken();
        PlatformEvent event = incarnation.getEvent(eventname);
        ChunkHeader ch = (event == null) ? null : event.getChunkHeader();
        if (ch == null || ch.getProperty("timezone") == null) {
            TimeZone here = TimeZone.getDefault();
            String name = here.getDisplayName(false, TimeZone.SHORT);
            String dstname = here.getDisplayName(true, TimeZone.SHORT);
            // The raw offset is negated and converted to seconds, so a zone one hour ahead of UTC
            // (3600000 ms) gives -3600.
            int offset = -(here.getRawOffset() / 1000);
            // Without a chunk header, the daylight-saving state is taken at the epoch rather than
            // at the event time.
            Date time = ((ch == null) ? new Date(0) : ch.getEndTime());
            boolean daylightsaving = here.inDaylightTime(time);
            result = new GemTable.TimeZone(name, dstname, offset, daylightsaving);
        }
        else {
            String name = ch.getProperty("timezone");
            String dstname = ch.getProperty("timezone_dst");
            int offset = asInt(ch.getProperty("timezone_offset"));
            long dst_switch = asLong(ch.getProperty("dst_switch"));
            boolean daylightsaving = asInt(ch.getProperty("daylight_saving")) != 0;
            // dst_switch is in seconds; events before the switch have the opposite daylight saving state
            if (dst_switch != 0 && dst_switch != -1)
                daylightsaving = (eventtime.getTime() < (dst_switch * 1000)) ? !daylightsaving : daylightsaving;
            result = new GemTable.TimeZone(name, dstname, offset, daylightsaving);
        }
        return result;
    }

    public boolean checkParameterCount(int count) {
        return count >= 1 && count <= 3;
    }

    /**
     * Stack order is the detail key name, then an optional event-aspect key name, then an optional
     * period-aspect key name. The returned value is the GemTable.Event itself, not the Reference
     * produced by generating.create.
     */
    public Object run(Interpreter.Stack datastack, int parametercount, Incarnation incarnation, Interpreter visitor) {
        GeneratingIF generating = visitor.getGenerator();
        Map details = new HashMap();
        Map eventaspects = new HashMap();
        Map periodaspects = new HashMap();
        String detailkeyname = datastack.pop().toString();
        Map detailkey = visitor.getKey(detailkeyname);
        // Only the detail key is checked for existence; an unknown name stops processing with
        // MainCallException code 50.
        if (detailkey == null) {
            throw new MainCallException("Key \""+detailkeyname+"\" is undefined.", 50);
        }
        incarnation.applyKey(detailkey, details);
        if (parametercount > 1) {
            String aspectkeyname = datastack.pop().toString();
            Map aspectkey = visitor.getKey(aspectkeyname);
            incarnation.applyKey(aspectkey, eventaspects);
        }
        if (parametercount > 2) {
            String aspectkeyname = datastack.pop().toString();
            Map aspectkey = visitor.getKey(aspectkeyname);
            incarnation.applyKey(aspectkey, periodaspects);
        }
        // Variables that are missing or are not References end up as null references, because
        // getValue yields "UNINIT" and asReference rejects it.
        Reference object = asReference(getValue(incarnation, "object"));
        Reference stream = asReference(getValue(incarnation, "stream"));
        Reference platform = asReference(getValue(incarnation, "platform"));
        Reference source = asReference(getValue(incarnation, "source"));
        Reference origin = asReference(getValue(incarnation, "origin"));
        Reference target = asReference(getValue(incarnation, "target"));
        String eventclass = asString(getValue(incarnation, "eventclass"));
        String mainclass = asString(getValue(incarnation, "eventmainclass"));
        String successclass = asString(getValue(incarnation, "successclass"));
        Date eventtimestamp = asDate(getValue(incarnation, "eventtimestamp"));
        // A missing or unparseable timestamp falls back to the epoch, so the period arithmetic
        // below never sees null.
        if (eventtimestamp == null)
            eventtimestamp = new Date(0);
        // Rounds down to the start of the 15-minute period: 1000000 ms / 900000 = 1, times 900000
        // gives 900000 ms.
        Date periodtimestamp = new Date((eventtimestamp.getTime() / d_fifteenMinutes) * d_fifteenMinutes);
        int eventcount = 1;
        // Read directly rather than through getValue, so only a truly absent variable keeps the
        // default of 1. A non-numeric value becomes 0 via asInt.
        Object eventcountvalue = incarnation.getValue("eventcount");
        if (eventcountvalue != null)
            eventcount = asInt(eventcountvalue);
        String eventnames = asString(getValue(incarnation, "chunk"));
        Object timezonevalue = incarnation.getValue("timezone");
        Reference timezone;
        // A timezone variable set by the script must already be a Reference; otherwise the cast
        // throws ClassCastException.
        if (timezonevalue != null)
            timezone = (Reference) timezonevalue;
        else {
            GemTable.TimeZone tz = getTimeZoneFromChunk(incarnation, eventnames, eventtimestamp);
            timezone = generating.create(tz);
        }
        GemDimension dimension = new GemDimension.Period(periodtimestamp, timezone);
        dimension.setAspects(periodaspects);
        Reference period = generating.create(dimension);
        Reference success = generating.create(new GemTable.SuccessClass(successclass));
        GemDimension.EventType eventtype = new GemDimension.EventType(mainclass, eventclass, success);
        eventtype.setAspects(eventaspects);
        Reference type = generating.create(eventtype);
        GemTable.Event event = new GemTable.Event(eventtimestamp, period, object, type, source, platform, target, origin, stream, eventcount);
        event.setDetails(details);
        // successclass comes through getValue, so it is never null and equals cannot throw; only
        // the exact text "Failure" sets the flag.
        event.setFailure(successclass.equals("Failure") ? 1 : 0);
        Reference evt = generating.create(event);
        ChunkHeader ch = null;
        PlatformEvent pe = null;
        // The same event names are walked again. Names with no event or no chunk header are
        // skipped silently.
        StringTokenizer st = new StringTokenizer(eventnames, ",");
        while (st.hasMoreTokens()) {
            String eventname = st.nextToken();
            pe = incarnation.getEvent(eventname);
            if (pe != null) {
                ch = pe.getChunkHeader();
                if (ch != null) {
                    int linecount = pe.getLineCount();
                    Reference chunk = generating.create(new GemTable.Chunk(ch.getFileName(), ch.getStartTime(), ch.getEndTime()));
                    generating.create(new GemTable.ChunkMember(evt, chunk, pe.getSubLogNumber(), linecount));
                }
            }
        }
        return event;
    }

}
