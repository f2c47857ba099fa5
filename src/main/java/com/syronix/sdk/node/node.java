/*
 * Owns one endpoint manager, created with the node, and passes start and close through to it.
 */
package com.syronix.sdk.node;

import com.syronix.sdk.node.endpoint.endpoint_mgr;

public class node {
    private endpoint_mgr endp_mgr;
    public node(){
        endp_mgr = new endpoint_mgr();
    }

    public void start(){
        endp_mgr.start();
    }

    public void close(){
        endp_mgr.close();
    }
}
