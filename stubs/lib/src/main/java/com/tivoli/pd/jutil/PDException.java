package com.tivoli.pd.jutil;

/**
 * Stand-in for the Access Manager PD API exception (com.tivoli.pd.jutil.PDException).
 */
public class PDException extends Exception
{
    public PDException(String message)
    {
        super(message);
    }
}
