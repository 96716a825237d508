package com.ibm.websphere.management.cmdframework;

import com.ibm.websphere.management.AdminClient;

/**
 * Stand-in for the WebSphere admin command manager
 * (com.ibm.websphere.management.cmdframework.CommandMgr): it makes the commands AdminCommand
 * serves and refuses any other name.
 */
public class CommandMgr
{
    private final AdminClient d_client;

    private CommandMgr(AdminClient client)
    {
        d_client = client;
    }

    public static CommandMgr getClientCommandMgr(AdminClient client)
    {
        return new CommandMgr(client);
    }

    public AdminCommand createCommand(String name) throws CommandNotFoundException
    {
        if (!AdminCommand.NAMES.contains(name))
            throw new CommandNotFoundException(name);
        return new AdminCommand(name, d_client.getRegistry());
    }
}
