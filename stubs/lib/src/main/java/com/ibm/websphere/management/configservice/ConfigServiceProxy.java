package com.ibm.websphere.management.configservice;

import java.util.ArrayList;
import java.util.List;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.Session;

import standin.users.UserFile;

/**
 * Stand-in for the WebSphere config service client
 * (com.ibm.websphere.management.configservice.ConfigServiceProxy). It serves the security role
 * assignments of the stand-in file's role entries (standin.users.UserFile): RoleAssignmentExt
 * objects, each with its role (a SecurityRoleExt with roleName) and its UserExt and GroupExt
 * objects (with name). Every other type resolves to nothing.
 */
public class ConfigServiceProxy implements ConfigService
{
    private final UserFile d_registry;

    public ConfigServiceProxy(AdminClient client)
    {
        d_registry = client.getRegistry();
    }

    public ObjectName[] resolve(Session session, String containmentPath)
    {
        List<ObjectName> found = new ArrayList<>();
        if (containmentPath.equals("RoleAssignmentExt"))
            for (String role : d_registry.names("role"))
                found.add(config(containmentPath, role));
        return found.toArray(new ObjectName[0]);
    }

    /** The UserExt or GroupExt objects of a role assignment. */
    public ObjectName[] resolve(Session session, ObjectName parent, String containmentPath)
    {
        List<ObjectName> found = new ArrayList<>();
        for (String m : d_registry.get("role", parent.getKeyProperty("name")))
            if (containmentPath.equals(d_registry.get("user", m) != null ? "UserExt" : "GroupExt"))
                found.add(config(containmentPath, m));
        return found.toArray(new ObjectName[0]);
    }

    /** A role assignment's "role" is its SecurityRoleExt; any other attribute is the object's name. */
    public Object getAttribute(Session session, ObjectName configObject, String attrName, boolean applyDefault)
    {
        // applyDefault is ignored; WebSphere uses it to fill unset attributes with defaults.
        if (attrName.equals("role"))
            return config("SecurityRoleExt", configObject.getKeyProperty("name"));
        return configObject.getKeyProperty("name");
    }

    private static ObjectName config(String type, String name)
    {
        try
        {
            return new ObjectName("WebSphere:type=" + type + ",name=" + name);
        }
        catch (MalformedObjectNameException e)
        {
            throw new IllegalArgumentException(e.getMessage());
        }
    }
}
