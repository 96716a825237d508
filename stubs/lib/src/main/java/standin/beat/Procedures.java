package standin.beat;

/**
 * Stands in for the stored procedures of the consolidation database that copy and delete the GEM
 * data of the aggregation databases (InsertAggregation, DeleteAggregation), and for the CLMDB
 * procedures that register an aggregation server for replication (DataSync_*). The beat Engine
 * calls them around the consolidation of facts, passing only names, numbers and table prefixes.
 * Their work would outgrow all their callers: the copy means merging every GEM and g2b table of an
 * aggregation database into the consolidation database, the registration a replication service
 * between servers, and with no copy DeleteAggregation finds nothing of it to delete. So each accepts
 * the call and does nothing. Bound on the database stand-in by Server/config/beat/schemas.sql.
 */
public class Procedures
{
    /** &lt;cons&gt;.InsertAggregation_main_procedure(aggr, cons, beatix, nodeid, gem prefix, g2b prefix, options, atfirstrun) */
    public static void insertAggregation(String aggr, String cons, int beatix, int nodeid,
        String gemPrefix, String g2bPrefix, int options, int atFirstRun)
    {
    }

    /** &lt;cons&gt;.DeleteAggregation_main_procedure(cons, days to keep, gem prefix, g2b prefix) */
    public static void deleteAggregation(String cons, int days, String gemPrefix, String g2bPrefix)
    {
    }

    /** CLMDB.DataSync_AddInstance(alias, user, password) */
    public static void addInstance(String alias, String user, String password)
    {
    }

    /** CLMDB.DataSync_RemoveInstance(alias) */
    public static void removeInstance(String alias)
    {
    }
}
