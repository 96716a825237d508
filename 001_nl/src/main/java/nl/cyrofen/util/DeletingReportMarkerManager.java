package nl.cyrofen.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.Set;

/**
* Storing list of report that isDeleteAfterPrint is enabled.
*
*/
public class DeletingReportMarkerManager {

    //singleton
    protected static DeletingReportMarkerManager single;
    /**
     * Without setBase the path is File.separator plus the file name, which is in the filesystem
     * root.
     */
    protected static String base = "";
    protected static boolean isInit = false;

    /**
    * You should call this method before call createInstance.
    * @param pathBase application base for storing cache file.
    */
    public static void setBase(String pathBase) {
        base = pathBase;
        isInit = true;
    }

    /**
    * Retrive instance of manager, basedon setBase method.
    * @return Manager for deleting report.
    */
    public synchronized static DeletingReportMarkerManager createInstance() {
        // The path is fixed at first creation; a later setBase does not move an existing instance.
        if (single == null) {
            single = new DeletingReportMarkerManager(base + File.separator + CACHE_FILE_NAME);
        }
        return single;
    }

    //implementation
    protected DeletingReportMarkerManager(String path) {
        cacheFile = new File(path);
        if (!isFileExist(cacheFile)) {
            // A new cache file is seeded with an empty set so loadCache can always deserialize
            // one.
            createEmptyCache();
        }
    }

    /**
    * Unmark report reportName e.g. If reportName was marked as deleted_after_print,
    * after unmark reportName isn't marked as deleted_after_print.
    * @param reportName a report to unmark.
    */
    public synchronized void unmarkReport(String reportName) {
        // Until setBase runs every operation does nothing and queries report nothing marked.
        if (!isInit) {
            return;
        }
        // Each change reads the whole set from the file and writes it back; the synchronized
        // methods keep this consistent only within one instance.
        Set cache = loadCache();
        cache.remove(reportName);
        writeCache(cache);
    }

    /**
    * Mark report reportName as deleted one (deleted_after_print).
    * @param reportName a report to mark.
    */
    public synchronized void markReport(String reportName) {
        if (!isInit) {
            return;
        }

        Set cache = loadCache();
        cache.add(reportName);
        writeCache(cache);
    }

    /**
    * Check if report is marked as deleted_after_print
    * @param reportName report to check.
    * @return check result.
    */
    public synchronized boolean isReportMarked(String reportName) {
        if (!isInit) {
            return false;
        }

        Set cache = loadCache();
        return cache.contains(reportName);
    }

    /**
    * Returns all marked as deleted_after_print reports.
    * @return reports.
    */
    public synchronized String[] getMarkedReports() {
        if (!isInit) {
            return new String[0];
        }

        Set cache = loadCache();
        String[] names = new String[cache.size()];
        Object[] objects = cache.toArray();
        System.arraycopy(objects, 0, names, 0, objects.length);
        return names;
    }

    /**
    * Clear manager's state.
    */
    public synchronized void clean() {
        if (!isInit) {
            return;
        }
        writeCache(new HashSet());
    }

    protected Set loadCache() {
        ObjectInputStream in = null;
        Set result = null;

        try {
            in = createIn();
            result = (Set) in.readObject();

            in.close();
        }
        catch (IOException ioe) {
            // I/O and class errors are rethrown unchecked, so callers see no checked exceptions.
            throw new RuntimeException("I/O error occur: " + ioe.getMessage(), ioe);
        }
        catch (ClassNotFoundException nfe) {
            throw new RuntimeException("Unexpected error: " + nfe.getMessage(), nfe);
        }
        return result;
    }

    protected void writeCache(Set data) {
        ObjectOutputStream out = null;
        try {
            out = createOut();
            out.writeObject(data);
            out.close();
        }
        catch (IOException ioe) {
            throw new RuntimeException("I/O error occur: " + ioe.getMessage(), ioe);
        }
    }

    protected ObjectOutputStream createOut() throws IOException {
        return new ObjectOutputStream(new FileOutputStream(cacheFile));
    }

    protected ObjectInputStream createIn() throws IOException {
        return new ObjectInputStream(new FileInputStream(cacheFile));
    }

    protected static boolean isFileExist(File f) {
        return f.exists();
    }

    protected void createEmptyCache() {
        createCache();
        // clean writes the empty set only after setBase has run; otherwise the file stays zero
        // length and the first load throws.
        clean();
    }

    protected void createCache() {
        try {
            cacheFile.createNewFile();
        }
        catch (IOException exc) {
            throw new RuntimeException("I/O error occur: " + exc.getMessage(), exc);
        }
    }

    protected File cacheFile;
    protected final static String CACHE_FILE_NAME = "cache.data";
}
