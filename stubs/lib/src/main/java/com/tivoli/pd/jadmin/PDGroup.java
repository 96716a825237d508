package com.tivoli.pd.jadmin;

import java.util.ArrayList;
import java.util.List;

import com.tivoli.pd.jutil.PDContext;
import com.tivoli.pd.jutil.PDException;
import com.tivoli.pd.jutil.PDMessages;

import standin.users.UserFile;

/**
 * Stand-in for an Access Manager group (com.tivoli.pd.jadmin.PDGroup), read from the group entries
 * of the context's stand-in file (see PDContext).
 */
public class PDGroup
{
    private final List<String> d_members;

    public PDGroup(PDContext ctx, String groupName, PDMessages messages) throws PDException
    {
        d_members = ctx.getRegistry().get("group", groupName);
        if (d_members == null)
            throw new PDException("No group " + groupName);
    }

    /** The names matching pattern ("*" or an exact name); maxReturn and byDN are not looked at. */
    public static List listGroups(PDContext ctx, String pattern, int maxReturn, boolean byDN, PDMessages messages)
    {
        List<String> found = new ArrayList<>();
        for (String name : ctx.getRegistry().names("group"))
            if (UserFile.matches(name, pattern))
                found.add(name);
        return found;
    }

    public List getMembers()
    {
        return d_members;
    }
}
