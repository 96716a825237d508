/*
 * Populates a GEM database with sample rows by building SQL insert statements and running each one
 * through ExtRdbms.execute. fill sets the order: groups, then entities, then memberships that pair
 * every entity id with every group id, then one event for each combination of entity ids, and
 * finally one stream and one chunk that list the event ids. The static counters hold the highest
 * id written per group or entity table, and later steps read them, so that order matters. Because
 * the counters are static, a second fill in the same JVM continues their numbering from the
 * earlier values.
 */
package nl.cyrofen.cea.gem;

import java.util.Calendar;
import java.util.GregorianCalendar;

import nl.cyrofen.rdbms.RdbmsException;

//////////////////////////////////////////////////////////////////////////
// Klasse om een GEM gegevensbank te vullen: groepen en entiteiten toe te voegen.
//////////////////////////////////////////////////////////////////////////

public class Fill extends Prefix
{
   /**
    * Constant switch for echoing statements and row counts to standard output; every print in this
    * class is guarded by it.
    */
   public static final boolean bShow = true;

   /**
    * Inserts one row per element of strArr, numbering the rows from intOffset+1 and returning the
    * last number used. With offset 0, no strDefault1, GRP_SOURCE and strDefault2 " 0 ", the first
    * statement is "values ( 1, 'Users', 0 )" and the method returns 4. The defaults and array
    * elements are pasted in as raw SQL text, which lets ENT_EVENTTYPE and ENT_SOURCE put several
    * quoted values into one element.
    */
   public final int insertIndexed(ExtRdbms dbs, String strTable, int intOffset, String strDefault1, String[] strArr, String strDefault2)
      throws RdbmsException
   {
      int iOffset = intOffset;
      int i  = 0;
      for (i = 0; i < strArr.length; i++)
      {
         // The row id comes first, then the optional leading value, then the quoted name, then the
         // optional trailing value; an empty strArr inserts nothing and returns intOffset
         // unchanged.
         String strQuery = "insert into " + d_strPreTableFull + strTable
                  +  " values ( " + (++iOffset)
                  +  (strDefault1 == null ? "" : "," + strDefault1)
                  +  ", '" + strArr[i] + "'"
                  +  (strDefault2 == null ? "" : "," + strDefault2)
                  +  " )";
         if (bShow)
            System.out.println("" + strQuery);
         dbs.execute(strQuery);
      }
      if (bShow)
         System.out.println("" + strTable + " : " + iOffset + " entries");
      return iOffset;
   }

   /**
    * Group names; the number of elements in each array becomes that group table's row count and so
    * sets how many membership rows are generated later.
    */
   static final String[] GRP_SOURCE       = { "Users",      "Administrators", "Guests", "Other Sources"       };
   static final String[] GRP_OBJECT       = { "Finad",      "Develop",            "Admin", "Garbage", "Other Objects" };
   static final String[] GRP_ORIGIN       = { "Inter",      "Extern",           "Trusted", "Compromised", "Other Origins"   };
   static final String[] GRP_PLATFORM     = { "Workstation", "Server",      "FileServer", "WebServer", "Other Platforms" };
   /**
    * Same array as GRP_PLATFORM, so targetgroup receives the same names and the same count as
    * platformgroup.
    */
   static final String[] GRP_TARGET       = GRP_PLATFORM; // idem
   static final String[] GRP_EVENTTYPE    = { "Audit",      "Read",             "Write",            "Remove", "Other Eventtypes"  };
   static final String[] GRP_PERIOD       = { "Weekend",    "Weekday",          "Holiday",                    "Other Periods"    };
   static final String[] TPY_OBJECT       = { "File", "Directory", "Port", "Resource", "Unknown" };
   static final String[] TPY_PLATFORM     = { "W2000", "NT", "Solaris", "AIX", "Tandem", "IIS" };
   /**
    * Each element holds three values separated by "','" so that, once insertIndexed wraps it in
    * quotes, it becomes 'User','Delete','Succes' within a single row.
    */
   static final String[] ENT_EVENTTYPE    = { "User','Delete','Succes","ShutDown','Compu','Failure" };
   static final String[] ENT_PLATFORM1    = { "crma44", "THOR"    };
   static final String[] ENT_PLATFORM2    = { "crma65" };
   /**
    * Each element expands to two quoted values in the same way, for example 'piet','Piet Bakker'.
    */
   static final String[] ENT_SOURCE       = { "piet','Piet Bakker","admin','administrator" };
   static final String[] ENT_OBJECT       = { "w", "x", "y", "z", "!" };

   /**
    * Highest group id written per group table; insertGroups sets these and insertMemberships reads
    * them.
    */
   static int iGrpSrc = 0;
   static int iGrpObj = 0;
   static int iGrpOrg = 0;
   static int iGrpPlf = 0;
   static int iGrpTgt = 0;
   static int iGrpEvt = 0;
   static int iGrpPer = 0;
   /**
    * Fills the seven group tables, appending " 0 " as the last column of every row and storing
    * each returned count in its counter.
    */
   public final void insertGroups(ExtRdbms dbs) throws RdbmsException
   {
      String str = " 0 ";
      iGrpSrc = insertIndexed(dbs, "sourcegroup",     iGrpSrc, null, GRP_SOURCE,    str);
      iGrpObj = insertIndexed(dbs, "objectgroup",     iGrpObj, null, GRP_OBJECT,    str);
      iGrpOrg = insertIndexed(dbs, "origingroup",     iGrpOrg, null, GRP_ORIGIN, str);
      iGrpPlf = insertIndexed(dbs, "platformgroup",   iGrpPlf, null, GRP_PLATFORM,  str);
      iGrpTgt = insertIndexed(dbs, "targetgroup",     iGrpTgt, null, GRP_TARGET,    str);
      iGrpEvt = insertIndexed(dbs, "eventtypegroup",  iGrpEvt, null, GRP_EVENTTYPE, str);
      iGrpPer = insertIndexed(dbs, "periodgroup",     iGrpPer, null, GRP_PERIOD,    str);
   }

   /**
    * Highest entity id written per entity table; insertEntities sets them, and insertMemberships
    * and insertEvents use them as loop bounds.
    */
   static int iEntSrc = 0;
   static int iEntObj = 0;
   static int iEntPlf = 0;
   static int iEntEvt = 0;
   static int iEntPer = 0;

   /**
    * Fills type and entity tables; objecttype and platformtype always start at id 0 and their
    * results are not kept.
    */
   public final void insertEntities(ExtRdbms dbs) throws RdbmsException
   {
      insertIndexed(dbs, "objecttype", 0,      null, TPY_OBJECT, null);
      insertIndexed(dbs, "platformtype", 0,    null, TPY_PLATFORM, null);
      iEntEvt = insertIndexed(dbs, "eventtype",      iEntEvt, null, ENT_EVENTTYPE, null);
      // platform is filled in two passes that share iEntPlf: crma44 and THOR get ids 1 and 2 with
      // trailing value 1, and crma65 gets id 3 with trailing value 2, leaving iEntPlf at 3.
      iEntPlf = insertIndexed(dbs, "platform",       iEntPlf, null, ENT_PLATFORM1, " 1 ");
      iEntPlf = insertIndexed(dbs, "platform",       iEntPlf, null, ENT_PLATFORM2, " 2 ");
      iEntSrc = insertIndexed(dbs, "source",         iEntSrc, null, ENT_SOURCE,    null);
      // The five object names are inserted twice, as ids 1 to 5 with leading value 1 and ids 6 to
      // 10 with leading value 2; the first statement reads "values ( 1,1, 'w','\' )".
      iEntObj = insertIndexed(dbs, "object",         iEntObj, "1",   ENT_OBJECT,    "'\\'");
      iEntObj = insertIndexed(dbs, "object",         iEntObj, "2",   ENT_OBJECT,    "'bar'");
      iEntPer = insertPeriods(dbs, "period",         iEntPer);
   }

   /**
    * Each row is passed to Calendar.set in the order year, month, day of month, hour, minute.
    */
   static final int[][] ENT_PERIOD = { { 1975,  6,     1,    14,    15 },
                                       { 2001,  9,    19,    11,    45 } };

   /**
    * Inserts one row per ENT_PERIOD entry, holding an id counted from intOffset and the date text
    * produced by dbs.toDate, and returns the last id.
    */
   public final int insertPeriods(ExtRdbms dbs, String strTable, int intOffset)
      throws RdbmsException
   {
      int iOffset = intOffset;
      int i  = 0;
      Calendar cal  = new GregorianCalendar();
      for (i = 0; i < ENT_PERIOD.length; i++)
      {
         // Calendar.set with five arguments leaves seconds and milliseconds at the current time
         // taken when cal was created.
         cal.set(ENT_PERIOD[i][0],ENT_PERIOD[i][1],ENT_PERIOD[i][2],ENT_PERIOD[i][3],ENT_PERIOD[i][4]);
         String strQuery = "insert into " + d_strPreTableFull + strTable
                  +  " values ( " + (++iOffset)
                  +  ", " + dbs.toDate(cal)
                  +  " )";
         if (bShow)
            System.out.println("" + strQuery);
         dbs.execute(strQuery);
      }
      if (bShow)
         System.out.println("" + strTable + " : " + iOffset + " entries");
      return iOffset;
   }

   /**
    * Writes the full cross product of entity ids 1..iEnt and group ids 1..iGrp as (entity, group)
    * rows. With 2 sources and 4 source groups this gives 8 rows, and a count of 0 on either side
    * gives none.
    */
   public final void insertMemberships(ExtRdbms dbs, String strTable, int iEnt, int iGrp)
      throws RdbmsException
   {
      int iCount = 0;
      for     (int iE = 1; iE <= iEnt; iE++)
         for  (int iG = 1; iG <= iGrp; iG++)
         {
            String strQuery = "insert into " + d_strPreTableFull + strTable
                     +  " values ( " + ""
                     +  iE +","+ iG
                     +  " )";
            dbs.execute(strQuery);
            iCount++;
         }
      if (bShow)
         System.out.println("" + strTable + " : " + iCount + " memberships");
   }

   /**
    * Reads the counters set by insertGroups and insertEntities, so it must run after both. The
    * origin, platform and target memberships all use the platform entity count.
    */
   public final void insertMemberships(ExtRdbms dbs) throws RdbmsException
   {
      insertMemberships(dbs, "sourcemember",     iEntSrc, iGrpSrc);
      insertMemberships(dbs, "objectmember",     iEntObj, iGrpObj);
      insertMemberships(dbs, "originmember",     iEntPlf, iGrpOrg);
      insertMemberships(dbs, "platformmember",   iEntPlf, iGrpPlf);
      insertMemberships(dbs, "targetmember",     iEntPlf, iGrpTgt);
      insertMemberships(dbs, "eventtypemember",  iEntEvt, iGrpEvt);
      insertMemberships(dbs, "periodmember",     iEntPer, iGrpPer);
   }

   /**
    * Inserts one event for each combination of source, object, origin, platform, target, event
    * type and period id, so the total is the product of the counts. After fill's inserts that is 2
    * × 10 × 3 × 3 × 3 × 2 × 2 = 2160. The count doubles as the event id and is returned.
    */
   public final int insertEvents(ExtRdbms dbs)
      throws RdbmsException
   {
      if (bShow)
         System.out.println("" + "("
                  + iEntPer +","+ iEntObj +","+ iEntEvt +","+ iEntSrc +","
                  + iEntPlf +","+ iEntPlf +","+ iEntPlf
                  +")");
      // The timestamp starts at the current time and moves forward one second per event, so events
      // get distinct, increasing times.
      Calendar cal  = new GregorianCalendar();
      int iCount = 0;
      for      (int iSrc = 1; iSrc <= iEntSrc; iSrc++)
         for   (int iObj = 1; iObj <= iEntObj; iObj++)
            for (int iOrg = 1; iOrg <= iEntPlf; iOrg++)
                for (int iPlf = 1; iPlf <= iEntPlf; iPlf++)
                   for (int iTgt = 1; iTgt <= iEntPlf; iTgt++)
                      for (int iEvt = 1; iEvt <= iEntEvt; iEvt++)
                         for (int iPer = 1; iPer <= iEntPer; iPer++)
                         {
                            iCount++;
                            // The column order here is id, time, period, object, event type,
                            // source, platform, target, origin, which differs from the loop
                            // nesting order.
                            String strQuery = "insert into " + d_strPreTableFull + "event values ( "
                                     +  iCount
                                     +  ", " + dbs.toDate(cal)
                                     +  "," + iPer
                                     +  "," + iObj
                                     +  "," + iEvt
                                     +  "," + iSrc
                                     +  "," + iPlf
                                     +  "," + iTgt
                                     +  "," + iOrg
                                     +  " )";
                            if (iCount % 1000 == 0)
                               if (bShow) System.out.println("" + strQuery);
                            dbs.execute(strQuery);
                            cal.add(Calendar.SECOND, +1);
                         }
      if (bShow)  System.out.println("#events=" + iCount);
      return iCount;
   }

   /**
    * Creates stream 1, storing iFirst with it, then adds a streammember row (1, i) for each id
    * from iFirst to iLast. If iLast is below iFirst, only the stream row is written.
    */
   public final void insertStream(ExtRdbms dbs, int iFirst, int iLast)
      throws RdbmsException
   {
      int iStream = 1;
      String strQuery = "insert into "
               + d_strPreTableFull + "stream"
               +  " values"
               +  " ( "
               +  iStream
               +  ", "
               +  iFirst
               +  " )";
      dbs.execute(strQuery);

      for (int i = iFirst; i <= iLast; i++)
      {
         strQuery = "insert into "
                  + d_strPreTableFull + "streammember"
                  +  " values ("
                  +  (iStream)
                  +  ","
                  +  i
                  +  ")";
         if (i % 1000 == 0)
            if (bShow)     System.out.println("" + strQuery);
         dbs.execute(strQuery);
      }
      // Prints iLast as the member count, which matches the rows written when iFirst is 1, as fill
      // passes it.
      if (bShow)  System.out.println("#streammembers=" + iLast);
   }

   /**
    * Creates chunk 1 labelled 'none', then adds a chunkmember row (i, 1, '?') for each id from
    * iFirst to iLast. Here the event id comes before the chunk id, the reverse of streammember.
    */
   public final void insertChunks(ExtRdbms dbs, int iFirst, int iLast)
      throws RdbmsException
   {
      int iChunk = 1;
      String strQuery = "insert into "
               + d_strPreTableFull + "chunk"
               +  " values ( "
               + iChunk
               +  ", 'none' )";
      dbs.execute(strQuery);

      for (int i = iFirst; i <= iLast; i++)
      {
         strQuery = "insert into "
                  + d_strPreTableFull + "chunkmember"
                  +  " values ("
                  +  i
                  +  ","
                  +  (iChunk)
                  +  ",'?')";
         if (i % 1000 == 0)
            if (bShow)     System.out.println("" + strQuery);
         dbs.execute(strQuery);
      }
      if (bShow)  System.out.println("#chunkmembers=" + iLast);
   }

  /**
   * Beginmethode van deze klasse.
   *
   * @param dbs   de te vullen gegevensbank
   */
   public static final void fill(ExtRdbms dbs)
      throws RdbmsException, GemException
   {
      // setPrefixes runs before any insert because every statement starts with d_strPreTableFull.
      // The event count then sets the id range for the stream and the chunk.
      Fill f = new Fill();
      f.setPrefixes(dbs);
      f.insertGroups(dbs); 
      f.insertEntities(dbs);
      f.insertMemberships(dbs);
      int iEvents = f.insertEvents(dbs);
      f.insertStream(dbs, 1, iEvents);
      f.insertChunks(dbs, 1, iEvents);
   }
}
