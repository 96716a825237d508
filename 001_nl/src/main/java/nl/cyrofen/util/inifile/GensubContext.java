package nl.cyrofen.util.inifile;

/**
 * <p>GensubContext</p>
 */
public class GensubContext {

  /**
   * Empty until setWorkingFolder is called; LocalDatabase then builds bare relative file names
   * without a separator.
   */
  static String workFolder = "";

  /**
   * <p>Store the name of the working folder</p>
   *
   * @param folder workfolder
   */
  public static void setWorkingFolder(final String folder) {
    workFolder = folder;
  }

  /**
   * <p>Retrieve the working folder</p>
   *
   * @return workfolder
   */
  public static String getWorkingFolder() {
    return workFolder;
  }

}
