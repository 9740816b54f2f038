/*
 * IP camera node that keeps a user name and a password as node properties, both starting empty. It
 * registers no OIDs here.
 */
package com.tortenex.service.node;

import com.tortenex.ehomeTEK.R;
import com.tortenex.service.CoreService;
import com.tortenex.service.node.property.Property;

public class NodeVStarCamera extends NormalNode {
    public Property PARAM_USER;
    public Property PARAM_PASSWORD;

    public NodeVStarCamera(
            CoreService service,
            Gateway gateway,
            String id
    ) {
        super(service, gateway, id);
        PARAM_USER = new Property(this, "User", "");
        PARAM_PASSWORD = new Property(this, "Password", "");
    }

    @Override
    public String getName() {
        return _service.helper.str.get(R.string.node_camera);
    }

    @Override
    public int getIconResId() {
        return R.drawable.ehome_v2_icon_ipcam;
    }

    @Override
    public int getProductId() {
        return Product.IpCamera.getId();
    }

    @Override
    public int getRawProductId() {
        // The raw id is SPEC_PID_BASE rather than Product.IpCamera.getRawId(), which would equal
        // 0x08F1.
        return SPEC_PID_BASE;
    }

    @Override
    public Node createInstance(Gateway gateway, String nodeId) {
        // Takes the service from the CoreService singleton rather than from the gateway, as the
        // other nodes here do.
        return new NodeVStarCamera(CoreService.getInstance(), gateway, nodeId);
    }

    @Override
    public void destroyInstance() {

    }


}
