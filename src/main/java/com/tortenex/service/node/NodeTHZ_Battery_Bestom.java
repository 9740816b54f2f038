/*
 * A variant of NodeTHZ_Battery that keeps all its OIDs and its raw id but sets PID_FLAG_BESTOM in
 * the product id. It overrides createInstance so that new instances keep that flag.
 */
package com.tortenex.service.node;

import com.tortenex.service.CoreService;

public class NodeTHZ_Battery_Bestom extends NodeTHZ_Battery {
    public NodeTHZ_Battery_Bestom(CoreService service, Gateway gateway, String nodeId) {
        super(service, gateway, nodeId);
    }

    @Override
    public int getProductId() {
        return super.getProductId() | PID_FLAG_BESTOM;
    }

    @Override
    public Node createInstance(Gateway gateway, String nodeId) {
        return new NodeTHZ_Battery_Bestom(gateway.getService(), gateway, nodeId);
    }
}
