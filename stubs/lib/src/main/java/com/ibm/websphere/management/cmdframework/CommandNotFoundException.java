package com.ibm.websphere.management.cmdframework;

/**
 * Stand-in for com.ibm.websphere.management.cmdframework.CommandNotFoundException.
 */
public class CommandNotFoundException extends Exception
{
    public CommandNotFoundException(String name)
    {
        super("Command " + name + " not found");
    }
}
