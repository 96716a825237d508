package com.ibm.websphere.security;

import java.util.List;

/**
 * Stand-in for the WebSphere realm user registry (com.ibm.websphere.security.UserRegistry): the
 * calls GetWASGroups makes when it reads users over the naming service. Declared only; nothing
 * serves it (see AdminClientFactory).
 */
public interface UserRegistry
{
    String getRealm();

    Result getUsers(String pattern, int limit);

    List getGroupsForUser(String userName);
}
