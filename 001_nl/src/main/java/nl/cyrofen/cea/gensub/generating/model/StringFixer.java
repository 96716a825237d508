package nl.cyrofen.cea.gensub.generating.model;

/**
 * Implementations receive an item string plus context about where it is used (entity, attribute,
 * table) and whether it may be absent.
 */
public interface StringFixer {
	public String fix(String item, boolean optional, String entity, String attribute, String table);
}
