package nl.cyrofen.cea.gensub.scanning;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.logging.LogSink;

/**
 * Scanner that ignores its configuration and never matches a line.
 */
public class NullScanner extends AbstractScanner {

    /**
     * Configuration is ignored so this scanner can stand in anywhere a scanner is needed.
     */
    public void setScanningType(String scanningType, int lpiix) throws ScanningInitialisationException {
    }

    public void setLogSink(LogSink logSink) {
    }

    /**
     * Always NOMATCH, so sources using it never yield events.
     */
    public int matchLine(Source source, Object line, PlatformEvent pe) {
        return LogSource.NOMATCH;
    }

}
