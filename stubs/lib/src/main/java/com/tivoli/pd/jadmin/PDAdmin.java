package com.tivoli.pd.jadmin;

import com.tivoli.pd.jutil.PDMessages;

/**
 * Stand-in for the Access Manager PD admin API set-up (com.tivoli.pd.jadmin.PDAdmin); there is
 * nothing to set up or shut down.
 */
public class PDAdmin
{
    public static void initialize(String programName, PDMessages messages)
    {
    }

    public static void shutdown(PDMessages messages)
    {
    }
}
