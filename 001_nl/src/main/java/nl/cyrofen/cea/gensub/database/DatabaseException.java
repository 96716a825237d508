/*
 * Unchecked exception for database failures whose toString gives only the stored message text.
 */
package nl.cyrofen.cea.gensub.database;

public class DatabaseException extends RuntimeException {
   private String	message;
   
   public DatabaseException() {
   }

   public DatabaseException(String s) {
      super(s);
      message = new String(s);
   }

   public String toString() {
      return message;
   }
}
