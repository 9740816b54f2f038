/*
 * A NodeSmoke with product id 1698 instead of 1186. The raw id 162 and all OIDs are inherited, and
 * createInstance is overridden so copies keep this class.
 */
package com.tortenex.service.node;

import com.tortenex.service.CoreService;

public class NodeSmoke_Bestom extends NodeSmoke {

    public NodeSmoke_Bestom(CoreService service, Gateway gateway, String addr) {
        super(service, gateway, addr);
    }

    @Override
    public Node createInstance(Gateway gateway, String addr) {
        return new NodeSmoke_Bestom(gateway.getService(), gateway, addr);
    }

    @Override
    public void destroyInstance() {
    }

    @Override
    public int getProductId() {
        return 1698;
    }
}
