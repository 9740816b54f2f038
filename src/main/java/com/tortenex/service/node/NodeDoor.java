/*
 * Models a battery-powered door sensor whose state OID is filled either by the get parser on a
 * read reply or by basic event index 0. A tamper OID is fed the same raw value by that parser, so
 * each OID can apply its own mask. The constructor registers battery and state as sensor data, and
 * the overrides give the gateway a name, an icon, product ids and fresh instances.
 */
package com.tortenex.service.node;

import com.tortenex.common.CircularBuffer;
import com.tortenex.ehomeTEK.R;
import com.tortenex.service.CoreService;
import com.tortenex.service.node.property.OID;

public class NodeDoor extends BatteryNode
{
    public OID OID_DEV_INFO_STATE = OID.reg(this, "OID_DEV_INFO_STATE", 0x202)
        .setRequestDataLength(1)
        .setLanguage("node_door_status", -1)
        .setMask(1)
        .setOptional(true, true)
        .setGetParser(new OID.DataParser() {
            @Override
            public String parse(OID oid, CircularBuffer data, int offset, int length)
            {
                // The tamper OID is set before the state OID so both hold the same reply. The
                // field is read at parse time, so a subclass that reassigns OID_DEV_INFO_TAMPER
                // receives the value instead.
                int value = data.getInt(offset);

                OID_DEV_INFO_TAMPER.setValue(value);

                return oid.setValue(value);
            }
        })
        .setToControllable("ff0b 0002 0001", "ff0b 0002 0000")
        .setHA(0x01, 0x12, 0x55, 0x21, "0", 1.0);
    public OID OID_DEV_INFO_TAMPER = OID.reg(this, "OID_DEV_INFO_TAMPER", -1)
        .setHA(0x01, 0x12, 0x55, 0x21, "0", 2.0);

    public NodeDoor(CoreService service, Gateway gateway, String key)
    {
        super(service, gateway, key, 2.125F, 3);

        addSensorDataOID(OID_DEV_INFO_BATTERY);
        // Field initializers have already run here, so both OIDs exist when they are registered.
        addSensorDataOID(OID_DEV_INFO_STATE);
    }

    @Override
    public String getName()
    {
        return _service.helper.str.get(R.string.node_door_name);
    }

    @Override
    public Node createInstance(Gateway gateway, String key)
    {
        return new NodeDoor(gateway.getService(), gateway, key);
    }

    @Override
    public String onBasicEventTrigger(int index, int value)
    {
        super.onBasicEventTrigger(index, value);

        // Only index 0 carries the door state, and this path sets state alone without touching
        // tamper; any other index returns an empty string.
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
        return R.drawable.ehome_v2_icon_door;
    }

    @Override
    public boolean isContinuePushMsgSupport()
    {
        return true;
    }

    @Override
    public int getProductId()
    {
        return 1184;
    }

    @Override
    public int getRawProductId()
    {
        return 160;
    }
}
