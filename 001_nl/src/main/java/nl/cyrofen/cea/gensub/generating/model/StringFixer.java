package nl.cyrofen.cea.gensub.generating.model;

/**
 * Implementations receive an item string plus a default value and where it is stored (table,
 * column); nonull says whether the column may not be empty, so an empty item takes the default.
 */
public interface StringFixer {
	public String fix(String item, boolean nonull, String defaultValue, String tableName, String columnName);
}
