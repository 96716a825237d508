package nl.cyrofen.cea.gensub.generating.model;

/**
 * The configuration store's view of the GSL files: it may name another GSL file for a sublog of a
 * log platform instance than gensub.ini does.
 */
public interface ConfigurationStoreProxy
{
  /**
   * @return the GSL file name for sublog sublogix of instance lpiix, or null (or "") to keep the
   *         one gensub.ini names
   */
  String getGslName(int lpiix, int sublogix);
}
