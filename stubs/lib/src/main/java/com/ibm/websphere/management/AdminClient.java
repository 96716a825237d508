package com.ibm.websphere.management;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import standin.users.UserFile;

/**
 * Stand-in for the WebSphere admin client (com.ibm.websphere.management.AdminClient), with only
 * the members GetWASGroups uses. It talks to no server: AdminClientFactory gives it the users,
 * groups and roles of a stand-in file (see AdminClientFactory), which the admin command and
 * config service stand-ins serve.
 */
public class AdminClient
{
    /** Keys and a value of the properties AdminClientFactory takes; the stand-in reads host, user and password. */
    public static final String CONNECTOR_TYPE = "standin.connector";
    public static final String CONNECTOR_TYPE_SOAP = "standin.soap";
    public static final String CONNECTOR_HOST = "standin.host";
    public static final String CONNECTOR_PORT = "standin.port";
    public static final String CONNECTOR_SECURITY_ENABLED = "standin.secure";
    public static final String USERNAME = "standin.user";
    public static final String PASSWORD = "standin.password";

    private final UserFile d_registry;
    private final String d_host;

    AdminClient(UserFile registry, String host)
    {
        d_registry = registry;
        d_host = host;
    }

    /**
     * Never contacts a server or fails, unlike WebSphere, where an unreachable server throws.
     */
    public Session isAlive()
    {
        return new Session();
    }

    public ObjectName getServerMBean() throws MalformedObjectNameException
    {
        return new ObjectName("WebSphere:type=Server,mbeanIdentifier=" + d_host);
    }

    /** Stand-in only: the data the commands and the config service serve. */
    public UserFile getRegistry()
    {
        return d_registry;
    }
}
