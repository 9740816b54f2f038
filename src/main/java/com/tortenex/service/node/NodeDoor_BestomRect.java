/*
 * A NodeDoor variant that replaces the tamper OID with one masked by 2 and reports product id
 * 1749.
 */
package com.tortenex.service.node;

import com.tortenex.service.CoreService;
import com.tortenex.service.node.property.OID;

public class NodeDoor_BestomRect extends NodeDoor
{
    public NodeDoor_BestomRect(CoreService service, Gateway gateway, String key)
    {
        super(service, gateway, key);

        // Tamper state is reported in bit 1 of the state value
        OID_DEV_INFO_TAMPER = OID.reg(this, "OID_DEV_INFO_OUTPUT_2", -1)
                .setLanguage("node_door_tamper_status", -1)
                .setMask(2)
                .setOptional(true, true);
    }

    @Override
    public int getRawProductId()
    {
        // Calls NodeDoor's getProductId, not this class's 1749: 1184 is 0x4A0, and 0x4A0 & 0x8FF
        // gives 0xA0, so the raw id stays 160.
        return super.getProductId() & 0x8FF;
    }

    @Override
    public Node createInstance(Gateway gateway, String key)
    {
        return new NodeDoor_BestomRect(gateway.getService(), gateway, key);
    }

    @Override
    public int getProductId()
    {
        return 1749;
    }
}
