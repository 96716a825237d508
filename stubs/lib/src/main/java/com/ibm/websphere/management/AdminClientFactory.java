package com.ibm.websphere.management;

import java.util.Properties;

import standin.users.UserFile;

/**
 * Stand-in for the WebSphere admin client factory
 * (com.ibm.websphere.management.AdminClientFactory). No connector is opened: the client serves
 * the users, groups and roles of the file named by the system property standin.was.registry
 * (default ../config/uis/was-registry.txt, from Server/run or Server/bin), in the format of
 * standin.users.UserFile. The user name and password must be the file's admin entry, otherwise
 * the login is refused. The realm's UserRegistry (reached over the naming service when no user is
 * found) is not served.
 */
public class AdminClientFactory
{
    public static AdminClient createAdminClient(Properties props) throws Exception
    {
        UserFile registry = new UserFile(System.getProperty("standin.was.registry", "../config/uis/was-registry.txt"));
        if (!registry.accepts(props.getProperty(AdminClient.USERNAME), props.getProperty(AdminClient.PASSWORD)))
            throw new Exception("Login failed for user " + props.getProperty(AdminClient.USERNAME) + ": wrong user name or password");
        // Ignores the type, port and security properties, which WebSphere uses to connect.
        return new AdminClient(registry, props.getProperty(AdminClient.CONNECTOR_HOST));
    }
}
