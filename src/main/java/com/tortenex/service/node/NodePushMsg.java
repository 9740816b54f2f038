/*
 * Describes a push-message node with two OIDs. The info OID at 0x0201 reads no data bytes. The
 * control OID at 0x0301 is linked to the info OID, and both its set rule and its save rule produce
 * a fixed single zero byte, whatever value is passed. The node can be built from a service and
 * gateway, or from a MAC string alone.
 */
package com.tortenex.service.node;

import com.tortenex.ehomeTEK.R;
import com.tortenex.service.CoreService;
import com.tortenex.service.node.property.OID;

public class NodePushMsg extends NormalNode {
    public NodePushMsg(CoreService service, Gateway gateway, String addr) {
        super(service, gateway, addr);
    }

    /**
     * Passes a null service and gateway to the parent and keeps only the address.
     */
    public NodePushMsg(String mac) {
        super(null, null, mac);
    }

    @Override
    public String getName() {
        return _service.helper.str.get(R.string.node_push_msg_name);
    }

    @Override
    public Node createInstance(Gateway gateway, String addr) {
        // Builds the copy with the MAC-only constructor, so the gateway argument is not used.
        return new NodePushMsg(addr);
    }

    @Override
    public void destroyInstance() {
    }

    @Override
    public int getIconResId() {
        return R.drawable.ehome_v2_icon_node_pushmsg;
    }

    @Override
    public int getProductId() {
        return 2303;
    }

    @Override
    public int getRawProductId() {
        return 255;
    }

    public OID OID_DEV_INFO_PUSH_MSG = OID.reg(this, "OID_DEV_INFO_PUSH_MSG", 0x0201)
            .setRequestDataLength(0)
            .setLanguage("node_push_msg_name_func", -1)
            .setOptional(true, false)
    ;

    public OID OID_DEV_CTRL_PUSH_MSG = OID.reg(this, "OID_DEV_CTRL_PUSH_MSG", 0x0301)
            .setCommand(true, true, OID.CommandType.ActionNoSubItem, false, OID_DEV_INFO_PUSH_MSG)
            .setOptional(true, true)
            .setSetProvider(new OID.DataProvider() {
                @Override
                public byte[] get(OID oid, String value) {
                    // The value is ignored; every set sends the single byte 0.
                    return new byte[] {0};
                }
            })
            .setToControllable(1, new OID.RuleProvider() {
                @Override
                public byte[] getSavePayload(OID oid, String value) {
                    return new byte[] {0};
                }

                @Override
                public String parseFromFilePayload(OID oid, byte[] payload) {
                    // Returns the first saved byte as signed decimal text, so the stored {0} reads
                    // back as "0".
                    return String.valueOf(payload[0]);
                }
            })
    ;
}
