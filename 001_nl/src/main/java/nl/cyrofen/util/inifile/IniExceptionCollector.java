/*
 * Callback interface with one method that is handed each IniException passed to it.
 */
package nl.cyrofen.util.inifile;

public interface IniExceptionCollector {
   public void collect(IniException iniException);
}
