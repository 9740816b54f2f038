/*
 * Same sensor as NodeCH2O; only the product id, which ORs PID_FLAG_WIFI onto the base id, and the
 * class of new instances differ.
 */
package com.tortenex.service.node;

import com.tortenex.service.CoreService;

public class NodeCH2O_WiFi extends NodeCH2O {
    public NodeCH2O_WiFi(CoreService service, Gateway parent, String id) { super(service, parent, id); }
    @Override public int getProductId()                             { return super.getProductId() | PID_FLAG_WIFI; }
    @Override public Node createInstance(Gateway p, String id)		{ return new NodeCH2O_WiFi(p.getService(), p, id); }
}
