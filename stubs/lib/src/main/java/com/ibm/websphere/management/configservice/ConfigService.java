package com.ibm.websphere.management.configservice;

import javax.management.ObjectName;

import com.ibm.websphere.management.Session;

/**
 * Stand-in for the WebSphere config service interface
 * (com.ibm.websphere.management.configservice.ConfigService): the calls GetWASGroups makes.
 */
public interface ConfigService
{
    /**
     * Declares no checked exceptions, unlike WebSphere's.
     */
    ObjectName[] resolve(Session session, String containmentPath);

    ObjectName[] resolve(Session session, ObjectName parent, String containmentPath);

    Object getAttribute(Session session, ObjectName configObject, String attrName, boolean applyDefault);
}
