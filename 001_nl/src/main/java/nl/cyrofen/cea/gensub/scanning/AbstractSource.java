package nl.cyrofen.cea.gensub.scanning;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Date;

import nl.cyrofen.cea.gensub.generating.model.GensubIniPlatforms;
import nl.cyrofen.cea.gensub.generating.model.GensubPlatformException;
import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.logging.LogSink;
import nl.cyrofen.cea.logging.MainLogger;
import nl.cyrofen.cea.logging.SimpleLogger;

/**
 * Abstract implementation of {@link Source}.
 * This abstract implementation implements all methods,
 * except fetchLine().
 */
public abstract class AbstractSource implements Source, LogSource {

    protected Scanner d_scanner;
    
    String d_scanningType;
    
    Date d_starttime;
    
    ScanningService d_ss;

    /**
     * A one-line lookahead: null means the source is used up, and hasNext, matchNext and skipNext
     * all rely on that.
     */
    protected Object d_nextline;
    
    /**
     * Counts lines consumed so far; it goes up for skipped lines as well, so it stays in step with
     * the position in the input.
     */
    protected int d_linecount = 0;

    protected int d_sublogtype = 1;

    /*
     * (non-Javadoc)
     * 
     * @see nl.cyrofen.cea.gensub.scanning.Source#setSubLogType(int)
     */
    public void setSubLogType(int t) {
        d_sublogtype = t;
    }

    /*
     * (non-Javadoc)
     * 
     * @see nl.cyrofen.cea.gensub.scanning.Source#getSubLogType()
     */
    public int getSubLogType() {
        return d_sublogtype;
    }
    
    /**
     * convenience method for getting the name of LogSource
     * to be used as nondigit part of PlatformEvent identification
     * @return the name of this LogSource
     */
    public String subLogName() {
        String name;
        try {
            // If the platform lookup fails, the scanning type itself is used as the name, so this
            // never throws for that reason.
            name = GensubIniPlatforms.sublogname(getScanningType());
        } catch (GensubPlatformException e) {
            MainLogger.printStackTrace(e);
            name = getScanningType();
        }
        return name;
    }

    /*
     * (non-Javadoc)
     * 
     * @see nl.cyrofen.cea.gensub.scanning.Source#setScanningType(java.lang.String)
     */
    public void setScanningType(String type) {
        d_scanningType = type;
    }

    /*
     * (non-Javadoc)
     * 
     * @see nl.cyrofen.cea.gensub.scanning.Source#getScanningType()
     */
    public String getScanningType() {
        return d_scanningType;
    }

    /*
     * (non-Javadoc)
     * 
     * @see nl.cyrofen.cea.gensub.scanning.Source#getScanner()
     */
    public Scanner getScanner() {
        return d_scanner;
    }

    /*
     * (non-Javadoc)
     * 
     * @see nl.cyrofen.cea.gensub.scanning.Source#setScanner(nl.cyrofen.cea.gensub.scanning.Scanner)
     */
    public void setScanner(Scanner scanner) {
        d_scanner = scanner;
    }

    /*
     * (non-Javadoc)
     * 
     * @see nl.cyrofen.cea.gensub.scanning.Source#getStartTime()
     */
    public Date getStartTime() {
        return d_starttime;
    }

    /*
     * (non-Javadoc)
     * 
     * @see nl.cyrofen.cea.gensub.scanning.Source#setStartTime(java.util.Date)
     */
    public void setStartTime(Date d) {
        d_starttime = d;
    }

    // Logging implementation
    LogSink d_log = new SimpleLogger(System.out);

    /*
     * (non-Javadoc)
     * 
     * @see nl.cyrofen.cea.gensub.scanning.Source#setScanningService(nl.cyrofen.cea.gensub.scanning.ScanningService)
     */
    public void setScanningService(ScanningService ss) {
        d_ss = ss;
        // Cached here, whereas message asks the service each time, so a sink changed on the
        // service later reaches message but not d_log.
        d_log = ss.getLogSink(); // to minimize repeated access to ScanningService
    }

    /*
     * (non-Javadoc)
     * 
     * @see nl.cyrofen.cea.gensub.scanning.Source#message(java.lang.String)
     */
    public void message(String message) {
        d_ss.getLogSink().message(message);
    }

    /*
     * (non-Javadoc)
     * 
     * @see nl.cyrofen.cea.gensub.scanning.Source#hasNext()
     */
    public boolean hasNext() {
        return d_nextline != null;
    }

    /**
     * Fetch line.
     * 
     * @return an Object which represents the line as seen by the Scanner.
     */
    protected abstract Object fetchLine();

    /* (non-Javadoc)
     * @see nl.cyrofen.cea.gensub.scanning.Source#matchNext(nl.cyrofen.cea.gensub.matching.PlatformEvent)
     */
    public int matchNext(PlatformEvent pe) {

        if (d_nextline == null) {
            return -1;
        }

        // The event gets the count from before the increment, so the first line is reported as
        // line 0.
        int res = d_scanner.matchLine(this, d_nextline, pe);

        pe.setLineCount(d_linecount);
        pe.setSubLogNumber(d_sublogtype);

        // The next line is read ahead only after matching, so the scanner always sees the line
        // that hasNext reported.
        d_nextline = fetchLine();
        d_linecount++;

        return res;
    }

    // skip the next line without matching it
    public int skipNext(PlatformEvent pe) {

        if (d_nextline == null) {
            return -1;
        }

        d_nextline = fetchLine();
        d_linecount++;

        return 1; // no details
    }

    /*
     * (non-Javadoc)
     * 
     * @see nl.cyrofen.cea.gensub.scanning.Source#matchNextGreedy(nl.cyrofen.cea.gensub.matching.PlatformEvent)
     */
    public int matchNextGreedy(PlatformEvent pe) {

        // A result of 0 stops the loop; with no lines left the loop does not run and -1 is
        // returned untouched.
        int res = -1; // no match

        while (res != 0 && hasNext()) {

            res = d_scanner.matchLine(this, d_nextline, pe);

            pe.setLineCount(d_linecount);
            // set type before doing next fetch
            pe.setSubLogNumber(d_sublogtype);

            // The event keeps the line count and sublog number of the last line matched, not of
            // the line read ahead.
            d_nextline = fetchLine();
            d_linecount++;
        }
        return res;
    }

    /* (non-Javadoc)
     * @see nl.cyrofen.cea.gensub.scanning.Source#getLineCount()
     */
    public int getLineCount() {
        return d_linecount;
    }

    /**
     * Sets the source as a file.
     * 
     * @param source the new source
     */
    public void setSource(String source) {
        try {
            // The file name is opened as a reader and handed to setSource(Reader), which
            // subclasses must override.
            setSource(new FileReader(source));
        } catch (IOException ioe) {
            d_log.printStackTrace(ioe);
            // A missing file turns into an unchecked initialisation error after the trace is
            // logged.
            throw new ScanningInitialisationException("can not open " + source);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see nl.cyrofen.cea.gensub.scanning.Source#setSource(java.io.InputStream)
     */
    public void setSource(InputStream source) {
        setSource(new InputStreamReader(source));
    }

    /*
     * (non-Javadoc)
     * 
     * @see nl.cyrofen.cea.gensub.scanning.Source#setSource(java.io.Reader)
     */
    public void setSource(Reader source) {
        // This base version always throws, so every concrete source must override it.
        throw new ScanningInitialisationException("Source must provide setSource for Reader");
    }

}
