package nl.cyrofen.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class TableImpl implements Table {

  /**
   * Column name to index map from key value to row; cached until a row is added or cleared.
   */
  Map d_indices = new HashMap();
  Collection d_rows = new Vector();



  /** Get the index on a column, building and caching it when missing */
  private Map findIndex(String keyColumn) {
    Map index;
    if (! d_indices.containsKey(keyColumn)) {
      index = new HashMap();
      for (Iterator i = d_rows.iterator(); i.hasNext();) {
        Map row = (Map) i.next();
        // Duplicate keys keep the last row; rows without the column are indexed under null.
        index.put(row.get(keyColumn), row);
      }
      d_indices.put(keyColumn,index);
    } else {
      index = (Map) d_indices.get(keyColumn);
    }
    return index;
  }

  /** Get all values of a certain column */
  public List getAll(String keyColumn) {
    List keys = new ArrayList();
    Map index = findIndex(keyColumn);
    // Values come from the index, so duplicates collapse and rows lacking the column are skipped.
    for (Iterator i = index.values().iterator(); i.hasNext(); ) {
      Map row = (Map) i.next();
      if (row.containsKey(keyColumn)) {
        keys.add(row.get(keyColumn));
      }
    }
    return keys;
  }


  /** Look up a value */
  public Object lookup(String keyColumn, Object keyValue,
                       String valueColumn, Object defaultValue) {
    Map index = findIndex(keyColumn);
    // A key present with a missing column returns null, not the default.
    return (index.containsKey(keyValue)
            ? ((Map) index.get(keyValue)).get(valueColumn)
            : defaultValue);
  }

  /** Look up a value, default null */

  public Object lookup(String keyColumn, Object keyValue, String valueColumn) {
    return lookup(keyColumn, keyValue, valueColumn, null);
  }

  /** look up a value, keyValue if there is no row with that key */
  public Object lookupIfExists(String keyColumn, Object keyValue,
                               String valueColumn) {
    Map index = findIndex(keyColumn);
    return (index.containsKey(keyValue)
            ? ((Map) index.get(keyValue)).get(valueColumn)
            : keyValue);
  }

  /** Clear table contents */
  public void clear() {
    d_indices.clear();
    d_rows.clear();
  }


  /** Add a row represented as a Map, column name --> value */
  public void addMap(Map map) {
    // Get a copy
    Map mapcopy = new HashMap(map);
    // A copy keeps later changes to the caller's map from getting around the cached indices.
    d_rows.add(mapcopy);
    // cached indices no longer cover all rows
    d_indices.clear();
  }



  public int size() {
    return d_rows.size();
  }


  public String toString() {
    return d_rows.toString();
  }


}
