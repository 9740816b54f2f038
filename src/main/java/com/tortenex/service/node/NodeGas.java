/*
 * Models a gas sensor with one state OID, updated from read replies through its parser or from
 * basic event index 0. It has no battery OID and no tamper mirroring, and the overrides supply
 * name, icon, product ids and new instances.
 */
package com.tortenex.service.node;

import com.tortenex.common.CircularBuffer;
import com.tortenex.ehomeTEK.R;
import com.tortenex.service.CoreService;
import com.tortenex.service.node.property.OID;

public class NodeGas extends NormalNode
{
    public OID OID_DEV_INFO_STATE = OID.reg(this, "OID_DEV_INFO_STATE", 0x202)
        .setRequestDataLength(1)
        .setLanguage("node_gas_status", -1)
        .setOptional(true, true)
        .setGetParser(new OID.DataParser() {
            @Override
            public String parse(OID oid, CircularBuffer data, int offset, int length)
            {
                // The parser stores the integer at offset directly, with no mask and no side copy
                // into another OID.
                return oid.setValue(data.getInt(offset));
            }
        })
        .setToControllable("ff0b 0002 0001", "ff0b 0002 0000");

    public NodeGas(CoreService service, Gateway gateway, String key)
    {
        super(service, gateway, key);

        // The state OID is the only sensor data this node registers.
        addSensorDataOID(OID_DEV_INFO_STATE);
    }

    @Override
    public String getName()
    {
        return _service.helper.str.get(R.string.node_gas_name);
    }

    @Override
    public Node createInstance(Gateway gateway, String key)
    {
        return new NodeGas(gateway.getService(), gateway, key);
    }

    @Override
    public String onBasicEventTrigger(int index, int value)
    {
        super.onBasicEventTrigger(index, value);

        // The value passes straight into the state OID for index 0; other indexes only reach the
        // superclass and then yield an empty string.
        if (index == 0)
        {
            return OID_DEV_INFO_STATE.setValue(value);
        }

        return "";
    }

    @Override
    public void destroyInstance()
    {
    }

    @Override
    public int getIconResId()
    {
        return R.drawable.ehome_v2_icon_gas;
    }

    @Override
    public int getProductId()
    {
        // 0x02DC is 732; its low byte 0xDC is the 220 returned by getRawProductId.
        return 0x02DC;
    }

    @Override
    public int getRawProductId()
    {
        return 220;
    }
}
