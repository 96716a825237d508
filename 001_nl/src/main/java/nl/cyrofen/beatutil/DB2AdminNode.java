/*
 * Plain record for one db2 node directory entry, filled by position in DB2Catalog.SetNode from the
 * command's key/value lines.
 */
package nl.cyrofen.beatutil;

class DB2AdminNode
{
  public boolean Remote = true;

  public String NodeName;
  public String Comment;
  public String DirectoryEntryType;
  public String Protocol;
  public String HostName; 
  public String InstanceName;
  public String ServiceName;
  public String RemoteInstanceName;
  public String Systemname;
  public String OperatingSystemType;

}
