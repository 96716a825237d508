package nl.cyrofen.util;

/**
 * Checks each key and value of an IniProperties set (see IniProperties.validate).
 */
public interface IniValidator {

    /**
     * The return type is void, so a validator can only refuse a value by throwing.
     */
    void validate(String key, String value);
}
