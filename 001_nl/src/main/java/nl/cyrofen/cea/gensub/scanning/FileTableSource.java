/*
 * Reads a text file or stream line by line and turns it into a table in which each line the
 * scanner reports as MATCHED becomes one row of event properties. One of the setSource variants
 * must run first: it opens the reader, preloads the first line into d_nextline and counts it.
 * getTable then consumes the rest of the input on its first call and caches the result, so later
 * calls return the same table without reading.
 */
package nl.cyrofen.cea.gensub.scanning;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import nl.cyrofen.cea.gensub.matching.PlatformEvent;
import nl.cyrofen.cea.logging.MainLogger;
import nl.cyrofen.util.Table;
import nl.cyrofen.util.TableImpl;

public class FileTableSource extends AbstractSource implements TableSource {

    BufferedReader d_reader;
    
    /**
     * Stays null until the first getTable call builds it.
     */
    Table d_table = null;
    
    /**
     * Kept only to name the input in read error messages.
     */
    private Object d_source = null;

    public void setSource(String source) {
        setSource(source, "US-ASCII");
    }
    
    public void setSource(String source, String encoding) throws ScanningInitialisationException {
        try {
            d_reader = new BufferedReader(new InputStreamReader(new FileInputStream(source), encoding));
            // Preloading matters because getTable matches d_nextline before it reads the line
            // after it.
            d_nextline = d_reader.readLine();
            d_linecount++;
            d_source = source;
        } catch (IOException e) {
            d_log.printStackTrace(e);
            throw new ScanningInitialisationException("can not open "+source);
        }
    }

    public void setSource(InputStream source) {
        setSource(source, "US-ASCII");
    }

    public void setSource(InputStream source, String encoding) throws ScanningInitialisationException {
        try {
            d_reader = new BufferedReader(new InputStreamReader(source, encoding));
            d_nextline = d_reader.readLine();
            d_linecount++;
            d_source = source;
        } catch (IOException e) {
            d_log.printStackTrace(e);
            throw new ScanningInitialisationException("can not open "+source);
        }
    }

    public void close() {
        try {
            d_reader.close();
        } catch (IOException ioe) {
            MainLogger.error("Could not close FileTableSource:"+ioe);
        }
    }

    protected Object fetchLine() {
        try {
            return d_reader.readLine();
        } catch (IOException e) {
            d_log.printStackTrace(e);
            throw new ScanningException("could not read"+d_source);
        }
    }

    public Table getTable() {
        if (d_table == null) {
            d_table = new TableImpl();
            PlatformEvent pe = new PlatformEvent(d_linecount);
            int res = -1;

            while (hasNext()) {
                // When a line is not MATCHED, pe is kept, so the next line is matched into the
                // same event object.
                res = d_scanner.matchLine(this, d_nextline, pe);
                d_nextline = fetchLine();
                d_linecount++;
                if (res == LogSource.MATCHED) {
                    d_table.addMap(pe.getProperties());
                    // as we don't reuse pe
                    pe = new PlatformEvent(d_linecount);
                }
            }
        }
        
        return d_table;
    }

 
}
