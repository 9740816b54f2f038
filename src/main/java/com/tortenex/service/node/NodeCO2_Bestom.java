/*
 * The same CO2 node with PID_FLAG_BESTOM ORed into getProductId; getRawProductId stays inherited,
 * and createInstance builds this subclass so new instances keep the flag.
 */
package com.tortenex.service.node;

import com.tortenex.service.CoreService;

public class NodeCO2_Bestom extends NodeCO2 {
    public NodeCO2_Bestom(CoreService s, Gateway gt, String node_id) {
        super(s, gt, node_id);
    }

    @Override
    public int getProductId() {
        return super.getProductId() | PID_FLAG_BESTOM;
    }

    @Override
    public Node createInstance(Gateway gt, String node_id) {
        return new NodeCO2_Bestom(gt.getService(), gt, node_id);
    }
}
