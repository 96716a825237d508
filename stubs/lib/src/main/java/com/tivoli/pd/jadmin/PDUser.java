package com.tivoli.pd.jadmin;

import java.util.ArrayList;
import java.util.List;

import com.tivoli.pd.jutil.PDContext;
import com.tivoli.pd.jutil.PDException;
import com.tivoli.pd.jutil.PDMessages;

import standin.users.UserFile;

/**
 * Stand-in for an Access Manager user (com.tivoli.pd.jadmin.PDUser), read from the user entries of
 * the context's stand-in file (see PDContext).
 */
public class PDUser
{
    private final List<String> d_names;

    public PDUser(PDContext ctx, String userId, PDMessages messages) throws PDException
    {
        d_names = ctx.getRegistry().get("user", userId);
        if (d_names == null)
            throw new PDException("No user " + userId);
    }

    /** The ids matching pattern ("*" or an exact id); maxReturn and byDN are not looked at. */
    public static List listUsers(PDContext ctx, String pattern, int maxReturn, boolean byDN, PDMessages messages)
    {
        List<String> found = new ArrayList<>();
        for (String id : ctx.getRegistry().names("user"))
            if (UserFile.matches(id, pattern))
                found.add(id);
        return found;
    }

    public String getFirstName()
    {
        return d_names.get(0);
    }

    public String getLastName()
    {
        return d_names.get(1);
    }
}
