/*
 * Keeps NodeCO's behaviour but ORs PID_FLAG_BESTOM into its product id; createInstance returns
 * this subclass, so new instances carry the same flag.
 */
package com.tortenex.service.node;

import com.tortenex.service.CoreService;

public class NodeCO_Bestom extends NodeCO {
    public NodeCO_Bestom(CoreService s, Gateway gt, String node_id) {
        super(s, gt, node_id);
    }

    @Override
    public int getProductId() {
        return super.getProductId() | PID_FLAG_BESTOM;
    }

    @Override
    public Node createInstance(Gateway gt, String node_id) {
        return new NodeCO_Bestom(gt.getService(), gt, node_id);
    }
}
