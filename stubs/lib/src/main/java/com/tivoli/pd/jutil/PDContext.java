package com.tivoli.pd.jutil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Locale;

import standin.users.UserFile;

/**
 * Stand-in for the Access Manager PD API context (com.tivoli.pd.jutil.PDContext). It talks to no
 * policy server: it reads the users and groups of pd-registry.txt in the folder of the
 * configuration file the URL names, in the format of standin.users.UserFile. The user and password
 * must be that file's admin entry, otherwise the context is refused.
 */
public class PDContext
{
    private final UserFile d_registry;

    public PDContext(Locale locale, String user, char[] password, URL configURL) throws PDException
    {
        File file = new File(new File(configURL.getPath()).getParentFile(), "pd-registry.txt");
        try
        {
            d_registry = new UserFile(file.getPath());
        }
        catch (IOException e)
        {
            throw new PDException("Cannot read " + file + ": " + e);
        }
        if (!d_registry.accepts(user, new String(password)))
            throw new PDException("Authentication failed for " + user + ": wrong user name or password");
    }

    /** Stand-in only: the users and groups the PD admin calls serve. */
    public UserFile getRegistry()
    {
        return d_registry;
    }
}
