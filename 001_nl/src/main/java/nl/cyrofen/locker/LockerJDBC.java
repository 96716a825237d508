/*
 * Stores named locks as rows of a system table through an Rdbms wrapper: the property column holds
 * the lock name, value holds the PID, and description holds "<millis>@<hostname>". Add, update and
 * remove build SQL text with doubled quotes, execute it and then release it by the same string.
 * Reads turn rows back into Lock objects through getLock. getOldestLock first deletes every row
 * that fails Lock.isValid against the current run's lock, then returns the first remaining row by
 * description. All public methods are synchronized, so calls on one instance never interleave.
 */
package nl.cyrofen.locker;

import java.sql.ResultSet;
import java.sql.SQLException;

import nl.cyrofen.cea.logging.LogSink;
import nl.cyrofen.rdbms.Rdbms;
import nl.cyrofen.rdbms.RdbmsException;

public class LockerJDBC extends AbstractLocker implements Locker {
    static final String LOCK_TABLE = "g2b_system";
    /**
     * Column positions 1 to 3 follow the order of every SELECT below (property, value,
     * description).
     */
    static final int POSNAME = 1;
    static final int POSPID = 2;
    static final int POSDESCRIPTION = 3;
    private Rdbms d_rdbms = null;
    
    public LockerJDBC(Rdbms rdbms, LogSink logSink) {
        // Uses a default timeout of 12*60 = 720 and an interval of 60, stored in the fields
        // inherited from AbstractLocker.
        this(rdbms, logSink, 12*60, 60);
    }

    public LockerJDBC(Rdbms rdbms, LogSink logSink, int timeout, int interval) {
        d_rdbms = rdbms;
        d_logSink = logSink;
        d_timeout = timeout;
        d_interval = interval;
    }
    
    /* description column holds "<millis>@<hostname>" */
    private String getDescription(Lock lock) {
        return new StringBuffer().append(lock.getMillis()).append("@").append(lock.getHostname()).toString();
    }

    /* doubles single quotes so the value can be used inside an SQL string literal */
    private static String escape(String value) {
        return value == null ? null : value.replace("'", "''");
    }
    
    public synchronized void addLock(Lock lock) throws LockException {
        /* write the locking into the table */
        try {
            // The INSERT has no column list, so values land in the table's own column order: name,
            // PID, then the description text.
            String strQuery = new StringBuffer()
                    .append("INSERT INTO ").append(LOCK_TABLE).append(" ").append(" VALUES ").append("('").append(escape(lock.getName())).append("',")
                    .append(lock.getPID())
                    .append(",'").append(escape(getDescription(lock))).append("')").toString();
            d_rdbms.execute(strQuery);
            d_rdbms.release(strQuery);
        } catch (RdbmsException e) {
            throw new LockException(new StringBuffer().append("Error adding new lock ").append(lock).append(": ").append(e).toString());
        }
    }
    
    public synchronized void updateLock(Lock lock) throws LockException {
        /* write the locking into the table */
        try {
            // Rows are matched on property name only, so PID and description are overwritten
            // whatever they held before.
            String strQuery = new StringBuffer()
                .append("UPDATE ").append(LOCK_TABLE).append(" ")
                .append("SET value=").append(lock.getPID()).append(" ")
                .append(",   description='").append(escape(getDescription(lock))).append("' ")
                .append("WHERE property ='").append(escape(lock.getName())).append("'").toString();
            d_rdbms.execute(strQuery);                    
            d_rdbms.release(strQuery);
        } catch (RdbmsException e) {
            throw new LockException(new StringBuffer().append("Error updating lock ").append(lock).append(": ").append(e).toString());
        }
    }

    public synchronized void removeLock(Lock lock) throws LockException {
        try {
            // The message is logged before the null check, so a null lock logs "Removing lock
            // entry null" and deletes nothing.
            d_logSink.message(new StringBuffer().append("Removing lock entry ").append(lock).toString());
            if (lock != null) {
                // Both name and description must match, so a row rewritten by updateLock with
                // other millis or host since this Lock was read is kept.
                String strQuery = new StringBuffer()
                    .append("DELETE from ").append(LOCK_TABLE).append(" ")
                    .append("WHERE property = '").append(escape(lock.getName())).append("'")
                    .append(" AND description = '").append(escape(getDescription(lock))).append("'").toString();
                d_rdbms.execute(strQuery);
                d_rdbms.release(strQuery);
            }
        } catch (RdbmsException ex) {
            throw new LockException(new StringBuffer().append("Error removing lock : ").append(ex).toString());
        }
    }

    private Lock getLock(ResultSet data) throws SQLException {
        String gemDb = data.getString(POSNAME);
        int pid = data.getInt(POSPID);
        long millis = 0;
        String description = data.getString(POSDESCRIPTION);
        String hostname = null;
        // For "1500@srv1" millis becomes 1500 and hostname "srv1"; when the host part has another
        // "@", only the text before it is kept.
        if (description.matches("^\\d+@.+$")) {
            millis = Long.parseLong(description.split("@")[0]);
            hostname = (description.split("@")[1]);
        } else {
            millis = data.getLong(POSDESCRIPTION);
        }
        Lock lock = new Lock(gemDb, pid, millis);
        // The hostname is set only when the description had the "<millis>@<hostname>" form.
        if (hostname != null) {
            lock.hostname(hostname);
        }
        return lock;
    }
    
    public synchronized void validateLockList(Lock lockForThisRun) throws LockException {
        try {
            ResultSet resultSet = d_rdbms
                    .getResultSet(new StringBuffer().append("SELECT ").append("property , value , description ")
                            .append("FROM ").append(LOCK_TABLE).append(" ").append("WHERE ")
                            .append("property like 'lock.%'").append(" ORDER BY description asc").toString());
            Lock lock = null;
            // removeLock is called while the result set is still open; synchronized is re-entrant,
            // so the same thread can enter it.
            while (resultSet.next()) {
                lock = getLock(resultSet);
                if (!lock.isValid(lockForThisRun)) {
                    removeLock(lock);
                }
            }
            d_rdbms.release(resultSet);
            resultSet = null;
        } catch (RdbmsException seq) {
            throw new LockException(new StringBuffer().append("error validating LockList \n").append(seq).toString());
        } catch (SQLException sqlE) {
            throw new LockException(new StringBuffer().append("error validating LockList \n").append(sqlE).toString());
        }
    }
    
    public synchronized Lock getLockForGemDb(String gemDb) throws LockException {
        Lock lock = null;
        try {
            ResultSet resultSet = d_rdbms
                    .getResultSet(new StringBuffer().append("SELECT ").append("property , value , description ")
                            .append("FROM ").append(LOCK_TABLE).append(" ").append("WHERE ")
                            .append("upper(property) = upper('lock.").append(escape(gemDb)).append("')")
                            .append(" ORDER BY description asc").toString());
            // Only the first matching row is used; the name match ignores case, and null is
            // returned when no row matches.
            if (resultSet.next()) {
                lock = getLock(resultSet);
            }
            d_rdbms.release(resultSet);
            resultSet = null;
        } catch (RdbmsException seq) {
            throw new LockException(new StringBuffer().append("error getting lock for datebase ").append(gemDb).append("\n").append(seq).toString());
        } catch (SQLException sqlE) {
            throw new LockException(new StringBuffer().append("error getting lock for datebase ").append(gemDb).append("\n").append(sqlE).toString());
        }
        
        return lock;
    }

    public synchronized Lock getOldestLock(Lock lockForThisRun) throws LockException {
        Lock lock = null;
        try {
            // Purging first means the row returned below has passed Lock.isValid for this run.
            validateLockList(lockForThisRun);
            ResultSet resultSet = d_rdbms.getResultSet(new StringBuffer()
                    .append("SELECT ").append("property , value , description ")
                    .append("FROM ").append(LOCK_TABLE).append(" ")
                    .append("WHERE ")
                    .append("property like 'lock.%'")
                    .append(" ORDER BY description asc").toString());
            if (resultSet.next()) {
                lock = getLock(resultSet);
            }
            d_rdbms.release(resultSet);
            resultSet = null;
        } catch (RdbmsException seq) {
            throw new LockException(new StringBuffer().append("error getting current lock ").append("\n").append(seq).toString());
        } catch (SQLException sqlE) {
            throw new LockException(new StringBuffer().append("error getting current lock ").append("\n").append(sqlE).toString());
        }
        return lock;
    }
    
    
}
