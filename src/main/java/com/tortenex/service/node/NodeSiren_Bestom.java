/*
 * A NodeSiren with product id 682 instead of 170. The raw product id and all OIDs come unchanged
 * from the parent, and createInstance is overridden so copies keep this class.
 */
package com.tortenex.service.node;

import com.tortenex.service.CoreService;

public class NodeSiren_Bestom extends NodeSiren {
    public NodeSiren_Bestom(CoreService service, Gateway gateway, String addr) {
        super(service, gateway, addr);
    }

    @Override
    public Node createInstance(Gateway gateway, String addr) {
        return new NodeSiren_Bestom(gateway.getService(), gateway, addr);
    }

    @Override
    public int getProductId() {
        return 682;
    }

}
