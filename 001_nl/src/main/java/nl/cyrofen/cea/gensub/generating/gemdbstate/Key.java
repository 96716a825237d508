/*
 * Builds composite lookup keys from an array of serializable parts plus an optional table name.
 * Keys come only from the static factories or restoredKey, each an anonymous subclass that turns
 * exactly one of four flags to true. Equality and hashing ignore those flags, so a swappable key
 * and a permanent key with the same parts and table are equal. tablename changes the key in place
 * and returns it for chaining.
 */
package nl.cyrofen.cea.gensub.generating.gemdbstate;

import java.io.Serializable;
import java.util.Arrays;

public class Key {
    private Serializable[] d_keylets;
    private String         d_tablename = null;

    private Key(Serializable[] keylets) {
        d_keylets = keylets;
    }

    public boolean swappable() {
        return false;
    }

    public boolean cachable() {
        return false;
    }

    public boolean permanent() {
        return false;
    }

    public boolean restored() {
        return false;
    }

    public boolean equals(Object o) {
        if (o == null || !(o instanceof Key)) {
            return false;
        }
        Key other = (Key) o;
        // Together with the next check, table names count as equal only when both are null or both
        // are equal strings.
        if (d_tablename != null && !d_tablename.equals(other.d_tablename)) {
            return false;
        }
        if (d_tablename == null && other.d_tablename != null) {
            return false;
        }
        // Parts are compared element by element and in order, so {a, b} and {b, a} differ.
        return Arrays.equals(d_keylets, other.d_keylets);
    }

    /**
     * Sums the table-name hash with index plus hash for each part, treating a null part as an
     * empty string; for example, parts {a, b} with no table give (0 + h(a)) + (1 + h(b)). Keys
     * that are equal under equals therefore get equal sums.
     */
    public int hashCode() {
        int result = d_tablename != null ? d_tablename.hashCode() : 0;
        for (int index = 0; index < d_keylets.length; index++) {
            Object keylet = d_keylets[index];
            if (keylet == null) {
                keylet = "";
            }
            result += (index + keylet.hashCode());
        }
        return result;
    }

    public static Key swappable(Serializable[] keylets) {
        return new Key(keylets) {
            public boolean swappable() {
                return true;
            }
        };
    }

    public static Key cachable(Serializable[] keylets) {
        return new Key(keylets) {
            public boolean cachable() {
                return true;
            }
        };
    }

    public static Key permanent(Serializable[] keylets) {
        return new Key(keylets) {
            public boolean permanent() {
                return true;
            }
        };
    }

    public Key tablename(String tablename) {
        d_tablename = tablename;
        return this;
    }

    /**
     * Writes the table name, or "null" when it is unset, followed by each part with a colon before
     * it.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append(d_tablename);
        for (int index = 0; index < d_keylets.length; index++) {
            sb.append(':').append(d_keylets[index]);
        }
        return sb.toString();
    }

    /**
     * The result shares this key's part array rather than a clone and carries over the table name;
     * only restored() differs.
     */
    public Key restoredKey() {
        Key result = new Key(d_keylets) {
            public boolean restored() {
                return true;
            }
        };
        return result.tablename(d_tablename);
    }
}
