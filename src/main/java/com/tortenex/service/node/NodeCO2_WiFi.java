/*
 * Extends NodeCO2_Bestom, so getProductId returns 0x00A5 with both PID_FLAG_BESTOM and
 * PID_FLAG_WIFI set; createInstance keeps this subclass.
 */
package com.tortenex.service.node;

import com.tortenex.service.CoreService;

public class NodeCO2_WiFi extends NodeCO2_Bestom {
    public NodeCO2_WiFi(CoreService s, Gateway gt, String node_id) {
        super(s, gt, node_id);
    }

    @Override
    public int getProductId() {
        return PID_FLAG_WIFI | super.getProductId();
    }

    @Override
    public Node createInstance(Gateway gt, String node_id) {
        return new NodeCO2_WiFi(gt.getService(), gt, node_id);
    }
}
