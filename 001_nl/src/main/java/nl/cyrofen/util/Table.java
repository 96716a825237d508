package nl.cyrofen.util;

import java.util.List;
import java.util.Map;

/**
 * A table of rows (maps from column name to value) that can be looked up by any column.
 */
public interface Table {

    List getAll(String keyColumn);

    Object lookup(String keyColumn, Object keyValue, String valueColumn, Object defaultValue);

    Object lookup(String keyColumn, Object keyValue, String valueColumn);

    Object lookupIfExists(String keyColumn, Object keyValue, String valueColumn);

    void clear();

    /**
     * Rows are raw Maps keyed by column name; any column can serve as keyColumn in the lookups.
     */
    void addMap(Map map);

    int size();
}
