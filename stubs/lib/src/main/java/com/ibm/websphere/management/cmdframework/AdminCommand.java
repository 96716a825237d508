package com.ibm.websphere.management.cmdframework;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.ibm.websphere.management.Session;

import standin.users.UserFile;

/**
 * Stand-in for a WebSphere admin command (com.ibm.websphere.management.cmdframework.AdminCommand)
 * of the user and group manager, served from the stand-in file (standin.users.UserFile). Users
 * are "uid=&lt;id&gt;,o=userfile" (attributes uid, cn = first and last name, sn =
 * last name, uniqueName), groups "cn=&lt;name&gt;,o=userfile" (cn, uniqueName).
 * Each command takes one parameter; getResult gives:
 * <ul>
 * <li>searchUsers / searchGroups (attribute, pattern "*" or an exact value): one element, the list
 * of matching unique names;</li>
 * <li>getMembersOfGroup (uniqueName): one element, the list of "PersonAccount, &lt;uniqueName&gt;" or
 * "Group, &lt;uniqueName&gt;";</li>
 * <li>getUser / getGroup (uniqueName): one element, the map of its attributes.</li>
 * </ul>
 */
public class AdminCommand
{
    static final List<String> NAMES = Arrays.asList("searchUsers", "getUser", "searchGroups", "getMembersOfGroup", "getGroup");
    private static final String REALM = ",o=userfile";

    private final String d_name;
    private final UserFile d_registry;
    private String d_param;
    private Object d_value;
    private List<Object> d_result = new ArrayList<>();

    AdminCommand(String name, UserFile registry)
    {
        d_name = name;
        d_registry = registry;
    }

    /**
     * Session and locale are ignored here.
     */
    public void setConfigSession(Session session)
    {
    }

    public void setLocale(Locale locale)
    {
    }

    /**
     * Keeps only the last parameter and accepts any name, unlike WebSphere, which keeps each named
     * parameter and rejects unknown ones.
     */
    public void setParameter(String name, Object value)
    {
        d_param = name;
        d_value = value;
    }

    public void execute()
    {
        d_result = new ArrayList<>();
        if (d_name.startsWith("search"))
        {
            String kind = d_name.equals("searchUsers") ? "user" : "group";
            List<String> found = new ArrayList<>();
            for (String name : d_registry.names(kind))
            {
                Map<String, String> entity = entity(uniqueName(kind, name));
                if (entity.get(d_param) != null && UserFile.matches(entity.get(d_param), (String) d_value))
                    found.add(entity.get("uniqueName"));
            }
            d_result.add(found);
        }
        else if (d_name.equals("getMembersOfGroup"))
        {
            List<String> members = new ArrayList<>();
            for (String m : d_registry.get("group", entity((String) d_value).get("cn")))
                members.add(d_registry.get("user", m) != null ? "PersonAccount, " + uniqueName("user", m) : "Group, " + uniqueName("group", m));
            d_result.add(members);
        }
        else
            d_result.add(entity((String) d_value));
    }

    public Collection getResult()
    {
        return d_result;
    }

    private static String uniqueName(String kind, String name)
    {
        return (kind.equals("user") ? "uid=" : "cn=") + name + REALM;
    }

    private Map<String, String> entity(String uniqueName)
    {
        String rdn = uniqueName.substring(0, uniqueName.indexOf(','));
        String name = rdn.substring(rdn.indexOf('=') + 1);
        Map<String, String> entity = new HashMap<>();
        entity.put("uniqueName", uniqueName);
        if (rdn.startsWith("uid="))
        {
            List<String> user = d_registry.get("user", name);
            entity.put("uid", name);
            entity.put("cn", user.get(0) + " " + user.get(1));
            entity.put("sn", user.get(1));
        }
        else
            entity.put("cn", name);
        return entity;
    }
}
