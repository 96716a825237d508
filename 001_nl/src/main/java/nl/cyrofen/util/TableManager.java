/*
 * Keeps named Table objects in a HashMap and exposes a process-wide default instance, created when
 * the class loads and replaceable through setTableManager; getTable casts each fetched value to
 * Table.
 */
package nl.cyrofen.util;

import java.util.HashMap;
import java.util.Map;

public class TableManager extends HashMap{

  // Default table manager
  static TableManager s_tm;


  static {
    s_tm = new TableManager();
  }

  public TableManager() {
    super();
  }
  public TableManager(Map map) {
    super(map);
  }

  public void putTable(String name, Table table) {
    this.put(name, table);
  }

  public Table getTable(String name) {
    return ((Table)get(name));
  }

  /** Get the default TableManager. */
  public static TableManager getTableManager() {
    return s_tm;
  }

  public static void setTableManager(TableManager tableManager) {
    s_tm = tableManager;
  }


}
