/*
 * Placeholder node for devices that match no known product. It has no service or gateway, so its
 * name is a fixed string rather than a resource lookup through _service, and both of its ids are
 * fixed constants rather than Product entries.
 */
package com.tortenex.service.node;

import com.tortenex.ehomeTEK.R;

public class NodeUnknown extends NormalNode {

    public NodeUnknown(String nodeId){
        super(null, null, nodeId);
    }

    @Override
    public String getName() {
        return "Unknown";
    }

    @Override
    public int getIconResId() {
        return R.drawable.ehome_dev_unknown;
    }
    @Override
    public Node createInstance(Gateway gateway, String nodeId) {
        return new NodeUnknown(nodeId);
    }

    @Override
    public void destroyInstance() {

    }

    @Override
    public int getProductId() {
        return 0xFFFFFF;
    }

    @Override
    public int getRawProductId() {
        return 0xFF;
    }
}
