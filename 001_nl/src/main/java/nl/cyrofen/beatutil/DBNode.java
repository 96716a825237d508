/*
 * Plain record for one db2 database directory entry. SetDb fills NodeName and Authentication for
 * remote entries and LocalDatabaseDirectory for local ones.
 */
package nl.cyrofen.beatutil;

class DBNode
{
  public boolean Remote = true;

  public String DatabaseAlias;
  public String DatabaseName;
  public String NodeName;
  public String LocalDatabaseDirectory;
  public String DatabaseReleaseLevel;
  public String Comment;
  public String DirectoryEntryType;
  public String Authentication;
  public String CatalogDatabasePartitionNumber;
  public String AlternateServerHostname;
  public String AlternateServerPortNumber;
}
