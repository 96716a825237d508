package com.ibm.websphere.security;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the WebSphere registry search result (com.ibm.websphere.security.Result).
 */
public class Result
{
    private final List d_list = new ArrayList();

    public List getList()
    {
        return d_list;
    }
}
