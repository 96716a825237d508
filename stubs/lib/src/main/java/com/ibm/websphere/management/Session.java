package com.ibm.websphere.management;

/**
 * Stand-in for the WebSphere config session (com.ibm.websphere.management.Session); the
 * stand-ins keep no session state.
 */
public class Session
{
}
