package com.tivoli.pd.jutil;

/**
 * Stand-in for the Access Manager PD API message list (com.tivoli.pd.jutil.PDMessages); the
 * stand-ins add no messages to it.
 */
public class PDMessages
{
}
