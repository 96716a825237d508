package nl.cyrofen.util;

import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

/**
 * Parses the timestamps of a log; the chunk's start and end let a parser judge the result.
 */
public interface CRMDateParser {

    Date parse(String text, Date chunkStart, Date chunkEnd) throws ParseException;

    /**
     * CRMDateFormat meets this through DateFormat.setTimeZone; its native "c" form reads epoch
     * seconds and ignores the zone.
     */
    void setTimeZone(TimeZone zone);
}
